/*
 * Loads a manga chapter in the background. It resolves the chapter's page list through the parser,
 * downloads each missing page image into the chapter's store directory, and reports progress to a
 * listener on the UI thread. doInBackground runs simpleLoading, which fills or refreshes the page
 * list, picks the start page from the change rule, then calls preloadPage for each page in reading
 * order; preloadPage relies on the static downloadPage and loadPageBounds helpers. Background work
 * reaches the UI only through publishProgress, whose first value is a PUBLISH_ code that
 * onProgressUpdate dispatches to the listener. The static helpers also work without a task:
 * getBitmapPage fetches one page and decodes it into a single bitmap, stacking two halves when the
 * parser splits pages.
 */
package org.belbero.android.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.belbero.android.fragments.BaseReaderFragment;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.ContentBrowser;
import org.welvovan.mangawatchman.parser.ParserClass;

public class ChapterLoaderTask extends AsyncTask<ChapterItem, Object, Void> implements ImageDownloader.OnHttpHeaderSet {
    private static final String TAG = "ChapterLoaderAsyncTask";

    static class Bounds {
        public int width;
        public int height;
    }

    /**
     * Codes passed as values[0] of publishProgress; the rest of the values depend on the code.
     * ANNOUNCE carries pageIndex, width, height, file path and loaded flag; CHAPTER_LOAD carries
     * the page list string from getPages, empty on parser failure; PAGE_LOAD carries index and
     * image link; PAGE_SHOW carries bitmap and index; PAGE_STATE carries index and a
     * PAGE_LOAD_STATE value.
     */
    public static final int PUBLISH_ANNOUNCE = 1;
    public static final int PUBLISH_CHAPTER_LOAD = 2;
    public static final int PUBLISH_PAGE_LOAD = 3;
    public static final int PUBLISH_PAGE_SHOW = 4;
    public static final int PUBLISH_PAGE_STATE = 5;

    /**
     * Per-page states sent with PUBLISH_PAGE_STATE. NOT_LOADING marks pages on the far side of the
     * start page, which are skipped; SUCCESS and ERROR follow a download attempt.
     */
    public static final int PAGE_LOAD_STATE_NONE = 0;
    public static final int PAGE_LOAD_STATE_NOT_LOADING = 1;
    public static final int PAGE_LOAD_STATE_SUCCESS = 2;
    public static final int PAGE_LOAD_STATE_ERROR = 3;

    public interface OnChapterDualPagesLoadingListener {
        void addSinglePage(int pageIndex, PageItem page, boolean newLeftPage, boolean allowEnd);
        void addDualPage(int pageIndex, int pageSrcIndex, PageItem pageLeft, PageItem pageRight, boolean rightPageNext);
        void addGoToPage(boolean firstChapterPage, boolean nextLastPage);
    }

    public interface OnChapterLoadingListener {
        void loadPages(long readChapterId, BaseReaderFragment.ChangeChapterRule rule);

        void announcePageLoaded(boolean pageLoaded, int pageIndex, String linkImage, int width, int height, long readChapterId);
        void showPage(long readChapterId, Bitmap bitmap, int pageIndex);
        void somePageWasDownloaded(long readChapterId);

        void endLoadChapter();
        void endReadChapterAfterCancel(long readChapterId);
        void setPageState(long ReadChapterId, int pageIndex, int state);
    }

    /**
     * Gives empty bodies for five callbacks so subclasses override only what they need;
     * endReadChapterAfterCancel and setPageState stay abstract and must still be implemented.
     */
    public static abstract class SimpleChapterLoadingListener implements OnChapterLoadingListener {
        @Override
        public void loadPages(long readChapterId, BaseReaderFragment.ChangeChapterRule rule) {}

        @Override
        public void announcePageLoaded(boolean pageLoaded, int pageIndex, String linkImage, int width, int height, long readChapterId) {}
        @Override
        public void showPage(long readChapterId, Bitmap bitmap, int pageIndex) {}
        @Override
        public void somePageWasDownloaded(long readChapterId) {}

        @Override
        public void endLoadChapter() {}
    }

    /**
     * Store path of the page preloadPage is checking or downloading right now, null between pages;
     * being static, it is shared by every task instance.
     */
    public static String loadingPage;

    private final static Object semaphore = new Object();

    /**
     * When set, both normal completion and cancellation end with
     * listener.endReadChapterAfterCancel, through finishLoading.
     */
    public boolean endReadAfterFinish = false;
    protected final ParserClass parser;
    protected final MangaItem readManga;
    protected final ChapterItem readChapter;
    protected final BaseReaderFragment.ChangeChapterRule rule;
    protected final ArrayList<String> notLoadingList = new ArrayList<>();
    protected final ArrayList<String> errorLoadingList = new ArrayList<>();

    final OnChapterLoadingListener listener;

    public ChapterLoaderTask(ParserClass parser, MangaItem manga, ChapterItem chapter, BaseReaderFragment.ChangeChapterRule rule, OnChapterLoadingListener listener) {
        this.parser = parser;
        this.readManga = manga;
        this.readChapter = chapter;
        this.rule = rule;

        this.listener = listener;
    }

    /**
     * From API 11 on, plain execute runs AsyncTasks one at a time on a serial executor, so the
     * thread pool executor is used to let this task run alongside other tasks.
     */
    public void execute(ChapterItem chapterItem) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chapterItem);
        else
            super.execute(chapterItem);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // Progress that arrives after cancellation is dropped, so the listener gets no updates for
        // an abandoned chapter.
        if (isCancelled())
            return;

        switch ((int) values[0]) {
            case PUBLISH_ANNOUNCE:
                // The argument order mirrors the publishProgress call at the end of preloadPage;
                // changing one requires changing the other.
                announcePageLoaded(
                        (Integer) values[1],
                        (Integer) values[2],
                        (Integer) values[3],
                        (String) values[4],
                        (Boolean) values[5]
                );
                break;
            case PUBLISH_PAGE_STATE:
                listener.setPageState(readChapter.id, (int)values[1], (int)values[2]);
                break;
            case PUBLISH_CHAPTER_LOAD:
                // The page list is filled from the published string only when the UI-side chapter
                // has none yet; after a parser failure the string is empty and loadPages is still
                // called.
                if (readChapter.pages.size() == 0)
                    readChapter.setPages((String) values[1]);

                listener.loadPages(readChapter.id, rule);
                break;
            case PUBLISH_PAGE_LOAD:
                int pageIndex = (int) values[1];
                // Indices outside the current page list are ignored instead of throwing.
                if (pageIndex >= 0 && pageIndex < readChapter.pages.size()) {
                    PageItem page = readChapter.pages.get(pageIndex);
                    page.setLink((String) values[2]);
                }

                break;
            case PUBLISH_PAGE_SHOW:
                listener.showPage(readChapter.id, (Bitmap) values[1], (int) values[2]);
                break;
        }
    }

    @Override
    protected Void doInBackground(ChapterItem... chIt) {
        Log.d("WatchActivity", "ChapterLoaderAsyncTask.doInBackground.BeginSize=" + chIt[0].pages.size());
        // Works on the chapter passed to execute; the boolean result of simpleLoading is
        // discarded.
        simpleLoading(chIt[0]);
        return null;
    }

    /**
     * Returns true when it stops early (parser failure, empty chapter or cancellation) and false
     * after every page in range has been preloaded.
     */
    private boolean simpleLoading(ChapterItem readChapter) {
        // Installs a process-wide cookie store that accepts every cookie, so cookies set by the
        // site during parsing are sent back on later HttpURLConnection requests; redirect
        // following is likewise switched on for all connections.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        HttpURLConnection.setFollowRedirects(true);

        readChapter.checkDownload(parser.parserId);

        // Zip chapters always go through the parser. A list with at most one page is restored from
        // the download folder if possible and otherwise parsed. A longer list on a chapter that is
        // not downloaded is cleared and parsed again. A downloaded chapter with more than one page
        // keeps its list.
        if (readChapter.isZip()) {
            if (!parser.getChapterComplete(readChapter, readManga.getMangaLink())) {
                // Publishing an empty page string still triggers listener.loadPages, so the UI
                // learns of the failure.
                publishProgress(PUBLISH_CHAPTER_LOAD, "");
                Log.d("ChapterLoaderAsyncTask", "Parser error " + parser);

                return true;
            }
        }
        // Если страницы не заполнены
        else if (readChapter.pages.size() <= 1) {
            // Восстанавливаем список страниц из папки
            if (readChapter.isDownloaded)
                readChapter.restoreFromFolder(parser.parserId);
            // скачиваем страницы как обычно
            if (readChapter.pages.size() <= 1)
                if (!parser.getChapterComplete(readChapter, readManga.getMangaLink())) {
                    publishProgress(PUBLISH_CHAPTER_LOAD, "");
                    Log.d("ChapterLoaderAsyncTask", "Parser error " + parser);
                    return true;
                }
        }
        else
        // Если глава не скачана
        if (!readChapter.isDownloaded) {
            // Запускаем получение ссылок на страницы сайта, очищая предварительно имеющиеся страницы

            readChapter.pages.clear();
            if (!parser.getChapterComplete(readChapter, readManga.getMangaLink())) {
                publishProgress(PUBLISH_CHAPTER_LOAD, "");
                Log.d("ChapterLoaderAsyncTask", "Parser error " + parser);
                return true;
            }
        }

        int chSize = readChapter.pages.size();


        // No pages: nothing is published and no page is loaded.
        if (chSize == 0) {
            return true;
        }

        // При переключении глав и страничном режиме, используем
        // pageIndex из $chapterItem

        if (chSize <= readChapter.pageIndex)
            readChapter.pageIndex = 0;



        // Example with 10 pages: under byIndex a pageIndex of 9 (the last page) becomes 0 while 4
        // stays 4; toFirstPage gives 0 and toLastPage gives 9.
        switch (rule) {
            case byIndex:                   // указан номер страницы
                if (readChapter.pages.size() != 0 && readChapter.pageIndex >= readChapter.pages.size() - 1)
                    readChapter.setPageIndex(0);
                break;
            case toFirstPage:      // переключение главы вперед
                readChapter.setPageIndex(0);
                break;
            case toLastPage:           // переключение главы назад
                readChapter.setPageIndex(readChapter.pages.size() - 1);
                break;
        }
        // The final page list goes out before any page work, so the UI can set up its page slots
        // first.
        publishProgress(PUBLISH_CHAPTER_LOAD, readChapter.getPages());

        // Pages before the start are only marked NOT_LOADING, then pages load from the start
        // forward. For toLastPage, pages after the start are marked and loading runs backward to
        // the first page. Example: 10 pages, pageIndex 3 forward marks 0..2 and loads 3..9.
        if (rule != BaseReaderFragment.ChangeChapterRule.toLastPage) {
            for (int i = 0; i < readChapter.pageIndex; i++)
                publishProgress(PUBLISH_PAGE_STATE, i, PAGE_LOAD_STATE_NOT_LOADING);
            // Грузим со страницы, до конца
            for (int i = readChapter.pageIndex; i < readChapter.pages.size(); i++) {
                // Cancellation is checked between pages only, so a page already being downloaded
                // finishes first.
                if (isCancelled()) {
                    return true;
                }

                preloadPage(readChapter, i, true);
            }
        } else {
            // Читаем по одному с конца
            for (int i = readChapter.pageIndex + 1; i < readChapter.pages.size(); i++)
                publishProgress(PUBLISH_PAGE_STATE, i, PAGE_LOAD_STATE_NOT_LOADING);
            for (int i = readChapter.pageIndex; i >= 0 && i < readChapter.pages.size(); i--) {
                if (isCancelled()) {
                    return true;
                }

                preloadPage(readChapter, i, true);
            }
        }

        System.gc();

        return false;
    }

    /**
     * Makes sure one page is on disk and announces its size to the listener. With asyncMode false
     * it only checks the disk. Returns true when the page bitmap already existed or a download
     * returned paths.
     */
    protected boolean preloadPage(ChapterItem chItem, int pageIndex, boolean asyncMode) {
        Log.i("WatchActivity", "Load Page #" + pageIndex);

        PageItem pItem = chItem.pages.get(pageIndex);
        boolean pageLoaded;
        String pagePath = chItem.storeDir + pItem.PageName;
        // Cleared again before the size is read, so it names a page only while that page is being
        // fetched.
        loadingPage = pagePath;

        pageLoaded = GlobalFilesUtils.existBitmap(pagePath);
        if (!pageLoaded && asyncMode) {
            boolean imgLinkWasEmpty = pItem.IsEmpty();
            // downloadPage already retries each request once, so a page gets up to two full
            // attempts here, each with its own retries.
            String[] fns = downloadPage(parser, chItem, pItem, true, listener, this);
            if (fns == null) {
                fns = downloadPage(parser, chItem, pItem, true, listener, this);
            }
            publishProgress(PUBLISH_PAGE_STATE, pageIndex, fns == null ? PAGE_LOAD_STATE_ERROR : PAGE_LOAD_STATE_SUCCESS);
            // When the image link was first resolved during this download, the link is also sent
            // to the UI thread so its page item gets it.
            if (fns != null && imgLinkWasEmpty)
                publishProgress(PUBLISH_PAGE_LOAD, pageIndex, pItem.getLink());

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            pageLoaded = fns != null;
        }

        loadingPage = null;

        if (pageLoaded) {
            // imageOptions is an instance field reused for every page; its sizes are boxed into
            // the publishProgress arguments below, so later pages do not alter values already
            // published.
            loadPageBounds(parser, chItem, pItem, imageOptions);
        } else {
            imageOptions.outWidth = 0;
            imageOptions.outHeight = 0;
        }

        publishProgress(PUBLISH_ANNOUNCE, pageIndex, imageOptions.outWidth, imageOptions.outHeight, chItem.storeDir + pItem.PageName, pageLoaded);

        return pageLoaded;
    }

    /**
     * fill options.outWidth, options.outHeight with image size
     * if page hasn't image file, outWidth, outHeight = 0
     */
    public static boolean loadPageBounds(ParserClass parser, ChapterItem readChapter, PageItem pItem, BitmapFactory.Options options) {
        String file = readChapter.storeDir + pItem.PageName;
        boolean pageLoaded;

        options.outHeight = 0;
        options.outWidth = 0;
        // inJustDecodeBounds makes decodeFile read only the dimensions without allocating pixels;
        // the flag stays set on the options the caller passed in.
        options.inJustDecodeBounds = true;
        pageLoaded = new File(file).exists();
        if (pageLoaded) {
            BitmapFactory.decodeFile(file, options);
            int w = options.outWidth;
            int h = options.outHeight;
            // For split pages the size is the first half's width and the sum of both heights:
            // halves of 800x1200 and 800x600 give 800x1800. A missing second half reports 0x0 and
            // false.
            if (parser.useTwoHalfePage) {
                String img2 = parser.getPageItemSecondHalf(pItem.getLink());
                String file2 = readChapter.storeDir + ParserClass.getPageName(img2);
                pageLoaded = new File(file2).exists();
                if (!pageLoaded) {
                    options.outWidth = 0;
                    options.outHeight = 0;
                } else {
                    BitmapFactory.decodeFile(file2, options);
                    options.outWidth = w;
                    options.outHeight += h;
                }
            }
        }

        return pageLoaded;
    }

    /**
     * Ensures the page image, plus its second half for split pages, is in the store directory, and
     * returns both destination paths; the second is empty when pages are not split. Returns null
     * when the link can't be resolved or the first image can't be downloaded. An existing first
     * file skips all downloading, second half included.
     */
    public static String[] downloadPage(ParserClass parser, ChapterItem readChapter, PageItem pItem, boolean useTempFile, OnChapterLoadingListener listener, ImageDownloader.OnHttpHeaderSet onHeaderSetListener) {
        String linkImage = "";
        String dstFile1, dstFile2 = "";
        // Content browsers write straight to the final file with no temp file. The page fails when
        // no file exists afterwards, and no second half is returned.
        if (parser instanceof ContentBrowser) {
            ContentBrowser pr = (ContentBrowser)parser;
            dstFile1 = readChapter.storeDir + pItem.PageName;
            pr.downloadFile(pItem.getLink(), dstFile1);
            if (!GlobalFilesUtils.existBitmap(dstFile1))
                return null;

            return new String[] {
                    dstFile1
                    , ""
            };
        }

        // A page with no image link yet gets one by parsing its page URL, tried twice, and the
        // resolved link is stored on the page item.
        if (pItem.IsEmpty()) {
            linkImage = parser.getChapterPageImage(pItem.LinkPage);
            if (linkImage == null)
                linkImage = parser.getChapterPageImage(pItem.LinkPage);
            if (linkImage == null)
                return null;

            pItem.setLink(linkImage);
        }

        // Also catches a link that was resolved but is still empty.
        if (pItem.IsEmpty())
            return null;

        boolean download;
        String img1 = pItem.getLink();
        String img2 = "";
        dstFile1 = readChapter.storeDir + pItem.PageName;
        if (parser.useTwoHalfePage) {
            img2 = parser.getPageItemSecondHalf(img1);
            dstFile2 = readChapter.storeDir + ParserClass.getPageName(img2);
        }

        if (!GlobalFilesUtils.existBitmap(dstFile1)) {
            download = true;
        } else {
            download = false;
        }
        if (download) {
            Log.v(TAG, "download and open Link=" + img1);
            boolean result;

            // With useTempFile the data goes to a .p1 file that is moved into place only after
            // success, so a broken download leaves no partial file under the final name for later
            // existence checks to find.
            String text1 = dstFile1;
            if (useTempFile)
                text1 += ".p1";
            // The first half counts as downloaded only when downloadAndSaveFile returns more than
            // 1, the second half when it returns more than 0; each gets one retry.
            result = ImageDownloader.downloadAndSaveFile(img1, text1, onHeaderSetListener) > 1;
            if (!result)
                result = ImageDownloader.downloadAndSaveFile(img1, text1, onHeaderSetListener) > 1;
            if (!result)
                return null;

            // Called directly on the downloading thread, not through publishProgress.
            listener.somePageWasDownloaded(readChapter.id);

            if (useTempFile)
                restoreFileFromTemp(dstFile1, text1);

            if (parser.useTwoHalfePage) {
                String text2 = dstFile2;
                if (useTempFile)
                    text2 += ".p1";
                // A failed second half does not fail the page: both paths are still returned, and
                // loadPageBounds then reports the page as 0x0.
                result = ImageDownloader.downloadAndSaveFile(img2, text2, onHeaderSetListener) > 0;
                if (!result)
                    result = ImageDownloader.downloadAndSaveFile(img2, text2, onHeaderSetListener) > 0;
                // переносим временный файл на место итогового
                if (result && useTempFile)
                    restoreFileFromTemp(dstFile2, text2);
            }
        }
        return new String[] {
                dstFile1
                , dstFile2
        };
    }

    @Override
    public void setHttpProperty(HttpURLConnection httpConnection) {
        parser.setCookieContent(httpConnection);
        httpConnection.setRequestProperty("Referer", GlobalLinksUtils.getEncodeUrl(readChapter.linkDir));
    }

    /**
     * Moves the temp file to the final name unless a file already sits there, in which case the
     * temp copy is deleted.
     */
    static void restoreFileFromTemp(String dstFile, String text) {
        File fileWeb = new File(text);
        File file = new File(dstFile);
        if (file.exists())
            fileWeb.delete();
        else
            fileWeb.renameTo(file);
    }

    /**
     * Downloads one page without temp files and returns it as a single bitmap, or null when the
     * download fails.
     */
    public static Bitmap getBitmapPage(ParserClass parser, ChapterItem chItem, PageItem pItem, BitmapHackFactory bitmapFactory, OnChapterLoadingListener listener, ImageDownloader.OnHttpHeaderSet onHttpHeaderSet) {

        // скачиваем страницу и узнаем файлы, где они лежат
        String[] fns = downloadPage(parser, chItem, pItem, false, listener, onHttpHeaderSet);
        if (fns == null)
            return null;
        Log.d("ChapterLoaderAsyncTask", "ChapterLoaderAsyncTask.doInBackground.EndSize=" + chItem.pages.size());
        return loadBitmapForPage(fns[0], fns[1], bitmapFactory);
    }

    /**
     * Decodes the first file and, if a second path is given, the second, then stacks them into a
     * new RGB_565 bitmap as wide as the first and as tall as both, freeing both sources. If only
     * the first decodes it is returned alone; if the first fails the result is null.
     */
    public static Bitmap loadBitmapForPage(String dstFile1, String dstFile2, BitmapHackFactory bitmapFactory) {
        Bitmap bmp1, bmp2, bmp;
        int h;

        bmp1 = bitmapFactory.createBitmapFromUri(dstFile1);
        bmp2 = null;
        if (dstFile2 != null && !dstFile2.equals("")) {
            bmp2 = bitmapFactory.createBitmapFromUri(dstFile2);
        }
        if (bmp1 != null && bmp2 != null) {
            Log.v(TAG, "Merge Bitmaps");
            h = bmp1.getHeight();
            int w1 = bmp1.getWidth();

            bmp = bitmapFactory.createBitmap(w1, h + bmp2.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmp);
            canvas.drawBitmap(bmp1, 0, 0, null);

            bitmapFactory.free(bmp1);

            canvas.drawBitmap(bmp2, 0, h, null);

            bitmapFactory.free(bmp2);

            bmp1 = bmp;
        }

        return bmp1;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        finishLoading();

        listener.endLoadChapter();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        finishLoading();
    }

    void finishLoading() {
        if (endReadAfterFinish) {
            listener.endReadChapterAfterCancel(readChapter.id);
        }
    }

    protected void announcePageLoaded(int pageIndex, int width, int height, String file, boolean pageLoaded) {
        listener.announcePageLoaded(pageLoaded, pageIndex, file, width, height, readChapter.id);
    }

    BitmapFactory.Options imageOptions = new BitmapFactory.Options();
}
