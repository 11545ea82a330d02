/*
 * Loads full details for one MangaItem in the background and reports the outcome to a listener.
 * onPreExecute calls onStart, and doInBackground finds the item's parser by parserId, prepares its
 * storage directory and asks the parser to complete the item. onPostExecute shows a toast on
 * failure and passes the item and its cached cover path to onFinnish. Cancellation calls
 * onFinnish(null, ""). Listener exceptions are caught in onStart and in the post-execute
 * onFinnish, but not in onCancelled.
 */
package org.belbero.android.activity;

import android.util.Log;
import android.widget.Toast;

import org.belbero.android.ApplicationEx;
import org.belbero.android.items.MangaItem;
import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.parser.ParserClass;

/**
 * This class is responsible for the asynchronous getting a complete information about the manga.
 */

public class OpenMangaAsyncTask extends AsyncTaskEx<MangaItem, Integer, MangaItem> {

    private ApplicationEx mApp;

    OnOpenProcessListener mListener;

    /**
     * onStart runs before the background work; onFinnish runs afterwards with a null manga and an
     * empty cover on failure.
     */
    public interface OnOpenProcessListener {
        void onStart();

        void onFinnish(MangaItem manga, String sCover);
    }

    /**
     * Set to the parser's directory name during doInBackground.
     */
    String parserDirName;

    public OpenMangaAsyncTask(ApplicationEx app, OnOpenProcessListener listener) {
        super();

        parserDirName = "";

        mApp = app;
        mListener = listener;
    }

    @Override
    protected MangaItem doInBackground(MangaItem... params) {
        MangaItem result = null;

        Log.i("LoaderActivity", "doInBackground.begin");

        MangaItem manga = params[0];
        // With no parser for the item's id the result stays null, which counts as failure.
        ParserClass parser = mApp.Parsers.getParserByLocalId(manga.parserId);
        if (parser != null) {
            mApp.storageHelper.setMangaDir(parser, manga, true);
            parserDirName = parser.getDirectoryName();
            // The result is the same item that was passed in, and only when getMangaComplete
            // reports success.
            if (parser.getMangaComplete(params[0], null))
                result = params[0];
        }

        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mListener != null)
            try {
                mListener.onStart();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
    }

    @Override
    protected void onPostExecute(MangaItem result) {
        super.onPostExecute(result);

        String sCover = "";
        // An item with an empty ImageLink is also reported as a failure, but it is still passed to
        // the listener with an empty cover.
        if (result == null || GlobalStringUtils.isEmpty(result.ImageLink)) {
            Log.e("LoaderActivity", "Can't add manga");
            Toast.makeText(mApp, "Can't add manga!", Toast.LENGTH_LONG).show();
        } else
            sCover = result.getCoverFileForCache();

        if (mListener != null)
            try {
                mListener.onFinnish(result, sCover);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
    }

    @Override
    protected void onCancelled() {
        // The listener still hears a finish, with no manga, so its waiting state can end.
        if (mListener != null)
            mListener.onFinnish(null, "");
    }

}
