/*
 * Keeps the device awake and its Wi-Fi radio active through one process-wide wake lock and one
 * Wi-Fi lock held in static fields. lockDevice creates each lock on first use and then acquires
 * both, while unlockDevice releases both. Both locks are reference-counted, so each lockDevice
 * call needs its own unlockDevice call before the locks actually drop.
 */
package org.belbero.android.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import org.welvovan.common.AppUtils;

public class LockHelper {
	private static final String TAG = "LockHelper";
	private final static String WAKE_LOCK_TAG = "mw.WakeLock";
	private final static String WIFI_LOCK_TAG = "mw.WifiLock";

	/**
	 * Created by the first lockDevice call and reused by every later one, so it stays null until
	 * then.
	 */
	private static PowerManager.WakeLock wakeLockStatic = null;
	private static WifiManager.WifiLock wifiLockStatic = null;
	
	public static synchronized void lockDevice(Context c) {
		Log.i(TAG, "[DS] *** Lock Device ***");
		if (wakeLockStatic == null){
			wakeLockStatic = ((PowerManager)c.getSystemService(Context.POWER_SERVICE))
				.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), WAKE_LOCK_TAG);
			wakeLockStatic.setReferenceCounted(true);
		}
		wakeLockStatic.acquire();

		if (wifiLockStatic == null){
			int mode;
			WifiManager wm = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
			// Older SDK levels get the plain full Wi-Fi mode and newer ones get the
			// high-performance mode.
			if(AppUtils.VersionSDK < Build.VERSION_CODES.HONEYCOMB_MR1)
				mode = WifiManager.WIFI_MODE_FULL;
			else
				mode = getModeWifiHighPerf();
			wifiLockStatic = wm.createWifiLock(mode, WIFI_LOCK_TAG);
			wifiLockStatic.setReferenceCounted(true);
		}
		wifiLockStatic.acquire();
	}

	/**
	 * Kept in its own method so the newer constant is only reached on SDK levels that have it.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	static int getModeWifiHighPerf(){
		return WifiManager.WIFI_MODE_FULL_HIGH_PERF;
	}
	
	/**
	 * Unlike lockDevice this is not synchronized, and the null checks skip a lock that has never
	 * been created.
	 */
	public static void unlockDevice(Context c) {
		Log.d(TAG, "[DS] *** Wake UnLock Device ***");
		if (wakeLockStatic != null)
			wakeLockStatic.release();
		Log.d(TAG, "[DS] *** Wifi UnLock Device ***");
		if (wifiLockStatic != null)
			wifiLockStatic.release();
	}	
}
