/*
 * Deletes downloaded chapter files of one manga in the background and reports each removal and the
 * outcome to an optional listener on the UI thread. With deleteOnlyListened it walks the manga's
 * chapters from the database and removes only downloaded chapters already marked read, publishing
 * each removed chapter's id. Otherwise it deletes every subdirectory of the manga folder, without
 * per-chapter progress. anyRemoved records whether anything was deleted and reaches onFinish on
 * both completion and cancellation.
 */
package org.belbero.android.helpers;

import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import java.io.File;

import org.belbero.android.ApplicationEx;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.welvovan.common.GlobalFilesUtils;

public class DeleteFilesTask extends AsyncTask<Void, Long, Void> {
    public interface OnDeleteFilesListener {
        void onStart();
        void onFileRemoved(long fileId);
        void onFinish(boolean anyRemoved);
    }
    final boolean deleteOnlyListened;
    final MangaItem manga;
    final ApplicationEx app;
    final OnDeleteFilesListener listener;

    public DeleteFilesTask(boolean deleteOnlyListened, FragmentActivity activity, MangaItem manga, OnDeleteFilesListener listener) {
        this.deleteOnlyListened = deleteOnlyListened;
        this.manga = manga;
        this.app = (ApplicationEx)activity.getApplication();
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null)
            listener.onStart();
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        if (listener != null)
            listener.onFileRemoved(values[0]);
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (deleteOnlyListened) {
            Cursor c = app.DBAdapter.getAllChaptersCursor(manga.id);
            try {
                // With no chapters moveToFirst returns false and the loop is skipped; the finally
                // block closes the cursor either way.
                if (c.moveToFirst()) {
                    do {
                        ChapterItem fileItem = (ChapterItem) manga.createChapterItem();
                        fileItem.loadDb(c, false, false);

                        fileItem.checkDownload(manga.parserId);
                        // Skips chapters that are not on disk or not yet read.
                        if (!fileItem.isDownloaded || (deleteOnlyListened && !fileItem.isRead))
                            continue;

                        fileItem.remove(manga.parserId);
                        // A chapter still reported as downloaded after remove counts as not
                        // removed, so it is neither published nor counted.
                        if (fileItem.isDownloaded)
                            continue;
                        anyRemoved = true;

                        publishProgress(fileItem.id);
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        } else {
            // Only subdirectories are deleted; plain files directly in the manga folder stay.
            // listFiles returns null when the path is not a directory or cannot be listed, and
            // then nothing is deleted.
            final File dir = new File(manga.Directory);
            // Получаем список файлов в папке
            final File[] files = dir.listFiles();
            if (files != null)
                for (File f : files)
                    // если это папка
                    if (f.isDirectory()) {
                        GlobalFilesUtils.deleteDirectory(f);
                        anyRemoved = true;
                    }
        }
        System.gc();
        return null;
    }

    /**
     * Set on the background thread and read in onPostExecute or onCancelled, which run after
     * doInBackground returns.
     */
    boolean anyRemoved;

    @Override
    protected void onCancelled() {
        // The listener gets onFinish on cancellation too, with anyRemoved as doInBackground left
        // it.
        super.onCancelled();
        if (listener != null)
            listener.onFinish(anyRemoved);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (listener != null)
            listener.onFinish(anyRemoved);
    }
}
