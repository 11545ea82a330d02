/*
 * Hands a list of manga items to a listener when the task ends. onPostExecute passes its result on
 * and onCancelled passes null, so the listener is told in either case. A non-empty result also
 * shows a completion toast and calls DownloadService.announceDownloadFinish with two zero values.
 */
package org.belbero.android.service;

import android.widget.Toast;

import java.util.ArrayList;

import org.belbero.android.ApplicationEx;
import org.belbero.android.DownloadService;
import org.belbero.android.items.MangaItem;
import org.welvovan.android.bitmap.AsyncTaskEx;

@Deprecated
class MangaReadedGetterTask extends AsyncTaskEx<Void, Void, ArrayList<MangaItem>> {
    public interface OnReadedSyncListener {
        public void onFinish(ArrayList<MangaItem> items);
    }
    public OnReadedSyncListener listener;
    private final ApplicationEx app;

    public MangaReadedGetterTask(OnReadedSyncListener listener, ApplicationEx app) {
        this.listener = listener;
        this.app = app;
    }

    @Override
    protected ArrayList<MangaItem> doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onCancelled() {
        // The listener still gets a finish callback on cancel, with null in place of a list.
        super.onCancelled();
        if (listener != null)
            listener.onFinish(null);
    }

    @Override
    protected void onPostExecute(ArrayList<MangaItem> result) {
        super.onPostExecute(result);
        if (listener != null)
            listener.onFinish(result);
        // The toast and announcement need a non-null list with at least one item; a null or empty
        // result only reaches the listener.
        if (result != null && result.size() > 0) {
            Toast.makeText(app, "Readed sync complete!", Toast.LENGTH_LONG).show();
            DownloadService.announceDownloadFinish(app, 0L, 0L);
        }
    }
}
