/*
 * Stand-in for com.google.android.gcm.GCMBroadcastReceiver (the GCM client library), written from
 * the app's manifest entry: it hands each REGISTRATION or RECEIVE intent to the app's
 * <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		try {
			context.startService(intent);
		} catch (IllegalStateException e) {
			// Android 8 and later refuse to start a service from the background.
			e.printStackTrace();
		}
	}
}
