/*
 * Makes sure a manga cover exists at a local path and decodes it into a bitmap for a listener.
 * execute takes the source URI first and the save path second. downloadCoverIfNeed chooses between
 * a file that is already saved, an SD-card path read in place, a content-browser copy and an HTTP
 * download, and returns the path to open or null. The decoded bitmap, possibly null, reaches the
 * listener on the UI thread.
 */
package org.belbero.android.helpers;

import android.graphics.Bitmap;

import java.io.File;
import java.net.HttpURLConnection;

import org.belbero.android.items.MangaItem;
import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.parser.ContentBrowser;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserSDCard;

public class MangaCoverLoaderAsyncTask extends AsyncTaskEx<String, Void, Bitmap> {
    static final String TAG = "MangaCoverLoaderAsyncTask";

    private ParserClass mParser;
    private MangaItem mManga;
    private OnCoverDownloadListener listener;

    public interface OnCoverDownloadListener {
        void onDownload(Bitmap bm);
    }

    public MangaCoverLoaderAsyncTask(ParserClass aParser, MangaItem aManga, OnCoverDownloadListener listener) {
        mParser = aParser;
        mManga = aManga;

        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;

        // Both arguments are required; fewer than two throws.
        String loadUri = params[0];
        String saveUri = params[1];

        if (!GlobalStringUtils.isEmpty(loadUri)) {
            final String openUri = downloadCoverIfNeed(mParser, mManga, loadUri, saveUri);
            // Decoding is skipped when there is no listener to receive the result.
            if (openUri != null && listener != null) {
                bitmap = ImageDownloader.openBitmapFromUri(openUri, 0, true);
            }
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bm) {
        super.onPostExecute(bm);
        if (listener != null)
            listener.onDownload(bm);
    }

    /**
     * An existing save file short-circuits to saveUri with no download. A non-http source with a
     * ContentBrowser parser is read in place for the SD card, or otherwise copied, where a return
     * of 0 means failure and gives null. Any other source is fetched over HTTP with the manga link
     * as Referer, and only a positive result counts as success.
     */
    public static String downloadCoverIfNeed(ParserClass aParser, final MangaItem manga, final String loadUri, final String saveUri) {
        if (!new File(saveUri).exists()) {
            final String openUri;
            if (!loadUri.startsWith("http") && aParser instanceof ContentBrowser) {
                if (aParser.parserId == ParserSDCard.ID)
                    openUri = loadUri;
                else {
                    ContentBrowser cParser = (ContentBrowser) aParser;
                    if (cParser.downloadFile(loadUri, saveUri) == 0)
                        return null;
                    openUri = saveUri;
                }
            } else {
                ImageDownloader.OnHttpHeaderSet onHttpHeaderSet = new ImageDownloader.OnHttpHeaderSet() {
                    @Override
                    public void setHttpProperty(HttpURLConnection httpConnection) {
                        if (manga != null && httpConnection != null) {
                            httpConnection.addRequestProperty("Referer", manga.getMangaLink());
                        }
                    }
                };

                if (ImageDownloader.downloadAndSaveFile(loadUri, saveUri, onHttpHeaderSet) > 0)
                    openUri = saveUri;
                else
                    openUri = null;
            }

            return openUri;
        }

        return saveUri;
    }
}
