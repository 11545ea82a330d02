/*
 * A preference page in the HelloActivity flow, built from hello_prefs. Its sync category is
 * enabled only while the sync account is authenticated, checked at creation and again each time
 * the page is selected. The language preference opens the dialog from SettingsFragment.
 * onAllowNext compares the two sync flags with the values it last saw. When either flag has been
 * switched on, it starts SyncTask, holds the page, and the task calls the callback when it ends or
 * is cancelled.
 */
package org.belbero.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;

import java.io.UnsupportedEncodingException;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.activity.HelloActivity;
import org.belbero.android.cloud.BelbeRoSync;
import org.welvovan.common.AppUtils;

public class HelloPreferencesFragment extends PreferenceFragment implements HelloActivity.OnHelloPageListener {

	
	private ApplicationEx app;
	
    private PreferenceScreen prefScreen;
    private PreferenceCategory categorySync;
	/**
	 * Snapshots of the sync flags taken when the fragment is constructed, and compared in
	 * onAllowNext.
	 */
	boolean lastReadSync = BelbeRoSync.PrefAllowReadedSync;
	boolean lastMangaSync = BelbeRoSync.PrefAllowMangasSync;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (ApplicationEx)getActivity().getApplication();
		addPreferencesFromResource(R.xml.hello_prefs);
		
	    prefScreen = getPreferenceScreen();
		categorySync = (PreferenceCategory) prefScreen.findPreference("categorySync");
        Preference prefLangs = prefScreen.findPreference("prefUsingLanguages");
		categorySync.setEnabled(app.mw7sync.isAuth());
		assert prefLangs != null;
		prefLangs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
			public boolean onPreferenceClick(Preference preference) {
            	SettingsFragment.showUsingLangsDialog(getActivity(), prefScreen.getEditor());
				return true;
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onSelect() {
		
		categorySync.setEnabled(app.mw7sync.isAuth());
		
	}
	
	
    SyncTask syncTask;
	@Override
	public boolean onAllowNext(AppUtils.OnCallback callback) {

		// Only a false-to-true change triggers a resync. Turning read sync on triggers it, while
		// turning a flag off or leaving it unchanged does not.
		boolean resync = (!lastReadSync && BelbeRoSync.PrefAllowReadedSync) || (!lastMangaSync && BelbeRoSync.PrefAllowMangasSync);
        // The snapshots are updated before the task starts, so a later onAllowNext with no further
        // change returns true at once.
        lastReadSync = BelbeRoSync.PrefAllowReadedSync;
        lastMangaSync = BelbeRoSync.PrefAllowMangasSync;

		if (resync) {
            // If a task is already running, no second task is started and this call's callback is
            // not attached, but the page is still held.
            if (syncTask == null || syncTask.getStatus() != AsyncTask.Status.RUNNING) {
                syncTask = new SyncTask(getActivity(), callback);
                if (Build.VERSION.SDK_INT >= 11) {
                    syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    syncTask.execute();
                }
            }

            // Returning false keeps the user on this page, and SyncTask calls the callback when it
            // finishes.
            return false;
        }
		return true;
	}

    public static class SyncTask extends AsyncTask<Void,Void,Void> {

        final ApplicationEx app;
		ProgressDialog progressDialog;
		final AppUtils.OnCallback callback;

        public SyncTask(Activity activity, AppUtils.OnCallback callback) {
    		this.app = (ApplicationEx) activity.getApplication();
    		this.callback = callback;
    		progressDialog = AppUtils.progressDialog(activity, activity.getString(R.string.msg_sync_proc), new DialogInterface.OnDismissListener() {

                @Override
				public void onDismiss(DialogInterface dialog) {
					progressDialog = null;
				}
			});
        }

		@Override
		protected Void doInBackground(Void... voids) {
			// A failure to read the max read date is only printed, and the import and sync steps
			// still run.
			try {
				long max = app.mw7sync.client.getReadedMaxDateLong(); 
				app.mw7sync.setMaxReadedDateLong(max);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			app.mw7sync.importMangas();

			app.mw7sync.doSyncAccount();
			app.mw7sync.doSyncStats();
			
			return null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (progressDialog != null)
				progressDialog.dismiss();
			// The cancelled path does the same reload and callback as the success path, so the
			// waiting page is always released.
			app.globalData.loadItems();
			if (callback != null)
				callback.callback();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null)
				progressDialog.dismiss();
			
			app.globalData.loadItems();
			if (callback != null)
				callback.callback();
		}
	}
	




}
