/*
 * Receives broadcasts and, when auto-pause handling is enabled and ApplicationEx.getCanDownload
 * says downloading is allowed, clears DownloadService's static pause flag and shows a toast. It
 * only clears the flag, and only when downloads are paused with tasks still queued. It never sets
 * it.
 */
package org.belbero.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import org.belbero.android.ApplicationEx;
import org.belbero.android.DownloadService;

public class NetworkMonitorService extends BroadcastReceiver {
    public static final String TAG = "NetworkMonitorService";
    /**
     * A static switch read on every broadcast; when false, onReceive does nothing.
     */
    public static boolean PrefAllowAutoPauseDownloading = true;


    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (PrefAllowAutoPauseDownloading) {
            Log.d(TAG, "Network stat change [Abort] " + ApplicationEx.getCanDownload(context));
            final ApplicationEx application = ((ApplicationEx) context.getApplicationContext());
            if (ApplicationEx.getCanDownload(context)) {
                // Resuming needs both a paused state and at least one queued task, so an empty
                // queue stays paused and no toast appears.
                if (DownloadService.DownloadingPause && DownloadService.sizeTasks() > 0) {
                    DownloadService.DownloadingPause = false;
                    Toast.makeText(application, "BelbeRo Resume downloading!", Toast.LENGTH_LONG).show();
                }
            }

        }
    }

}
