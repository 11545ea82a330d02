/*
 * Loads a manga's characters off the main thread. characters starts a new task only when none was
 * passed or the passed one is not running; a running task is returned unchanged. A caller that
 * stores the returned task and passes it back avoids starting a second load while one is in
 * progress. A task that has finished is replaced by a new one.
 */
package org.belbero.android.cloud;

import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;

import org.belbero.android.ApplicationEx;
import org.belbero.android.fragments.CharactersFragment;
import org.belbero.android.items.MangaItem;
import org.welvovan.mangawatchman.items.CharacterItem;

public class CommonAsyncHelper extends AsyncHelper {
    public CommonAsyncHelper(ApplicationEx app) {
        super(app);
    }

    @Override
    public void clearAuth() {

    }



    public AsyncTask<Void, Void, ArrayList<CharacterItem>> characters(final MangaItem manga,
                                                                      AsyncTask<Void, Void, ArrayList<CharacterItem>> task, final OnWorkResult listener) {
        if (task == null || task.getStatus() != AsyncTask.Status.RUNNING) {
            task = new AsyncTask<Void, Void, ArrayList<CharacterItem>>() {
                @Override
                protected ArrayList<CharacterItem> doInBackground(Void... params) {
                    return CharactersFragment.getCharacterItems(app, manga);
                }

                @Override
                protected void onPostExecute(ArrayList<CharacterItem> characterItems) {
                    super.onPostExecute(characterItems);
                    // Runs on the main thread with the list from
                    // CharactersFragment.getCharacterItems. listener must not be null.
                    listener.onResult(characterItems);
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                task.execute();
        }
        return task;
    }
}
