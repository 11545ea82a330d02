/*
 * Signs the user out in the background, using the same ApiClient as app.mw7sync. Before the work
 * starts, makeSignOut notifies the listener and shows a toast. The worker thread then unregisters
 * the device with an empty id, clears sync data for a snapshot of the manga list, and clears auth
 * on the client and the three sync helpers. Success with code 0 is reported on every completion.
 */
package org.belbero.android.cloud;

import android.widget.Toast;

import java.util.ArrayList;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.items.MangaItem;
import org.welvovan.android.bitmap.AsyncTaskEx;

public class AuthAsyncHelper extends AsyncHelper {


    public AuthAsyncHelper(ApplicationEx app) {
        super(app);
        client = app.mw7sync.client;
    }

    @Override
    public void clearAuth() {

    }

    public void makeSignOut(final OnSyncProcessListener listener) {
        new AsyncTaskEx<Void, Void, Void>() {

            // The snapshot is copied when the task object is created on the caller's thread, so
            // later changes to globalData.mangas do not reach clearSync.
            ArrayList<MangaItem> mangas = new ArrayList<>(app.globalData.mangas);

            @Override
            protected void onPreExecute() {
                if (listener != null)
                    listener.onStartSync();
                Toast.makeText(app, R.string.toast_logout, Toast.LENGTH_SHORT).show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                client.registrationDevice("", false);
                app.DBAdapter.clearSync(mangas);
                client.clearAuth();
                app.authSync.clearAuth();
                app.mw7sync.clearAuth();
                app.socialSync.clearAuth();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (listener != null)
                    listener.onEndSync(true, 0);
            }
        }.execute();
    }


}
