/*
 * Lays out a manga chapter in the background as a run of single pages and two-page spreads.
 * doInBackground passes the first chapter to dualPageLoading, which fetches the page list if
 * needed, settles the start page from the change rule, then walks outward from it through
 * preloadTwoPage. preloadTwoPage sizes images with isWidePage and reports each placement to
 * onChapterDualPagesLoadingListener, which must be assigned before the task runs. The two Bounds
 * fields are scratch space overwritten on every size check.
 */
package org.belbero.android.helpers;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.belbero.android.fragments.BaseReaderFragment;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserSDCard;

public class DualPageChapterLoader extends ChapterLoaderTask {
    public static final String TAG = "DualPageChapterLoader";
    /**
     * Not set by the constructor; every placement and addGoToPage call goes through it.
     */
    public ChapterLoaderTask.OnChapterDualPagesLoadingListener onChapterDualPagesLoadingListener;

    public DualPageChapterLoader(ParserClass parser, MangaItem manga, ChapterItem chapter, BaseReaderFragment.ChangeChapterRule rule, OnChapterLoadingListener listener) {
        super(parser, manga, chapter, rule, listener);
    }


    @Override
    protected Void doInBackground(ChapterItem... chapterItems) {
        Log.d("WatchActivity", "ChapterLoaderAsyncTask.doInBackground.BeginSize=" + String.valueOf(chapterItems[0].pages.size()));
        dualPageLoading(chapterItems[0]);
        return null;
    }

    private boolean dualPageLoading(ChapterItem ch) {
        // The page list is fetched when empty, and every time for SD card zip chapters; true marks
        // an early stop, false a finished walk.
        if (ch.pages.size() == 0 ||
                (parser.parserId == ParserSDCard.ID && ch.isZip())) {

            // The chapter is requested a second time if the first attempt fails
            if (!parser.getChapterComplete(ch, readManga.getMangaLink())
                    && !parser.getChapterComplete(ch, readManga.getMangaLink())) {
                publishProgress(2, "");
                Log.d(TAG, "Parser error " + parser);
                return true;
            }
        }

        int chSize = ch.pages.size();
        // A fetch can still yield no pages, which ends the load; a stale index past the end falls
        // back to 0.
        if (chSize == 0) {
            return true;
        } else if (chSize <= ch.pageIndex) {
            ch.pageIndex = 0;
        }

        switch (rule) {
            case byIndex:
                // byIndex keeps the stored index unless it is on the last page: with 10 pages
                // index 9 restarts at 0, index 8 is kept.
                if (ch.pages.size() != 0 && ch.pageIndex >= ch.pages.size() - 1) {
                    ch.setPageIndex(0);
                }
                break;
            case toLastPage:
                ch.setPageIndex(ch.pages.size() - 1);
                break;
            case toFirstPage:
                ch.setPageIndex(0);
                break;
        }

        publishProgress(2, ch.getPages());
        if (rule == BaseReaderFragment.ChangeChapterRule.toLastPage) {
            int pagesLoaded;
            // From the last page the first call tries to pair it with the one before; with 10
            // pages and a spread, prevIndex is 9 - 2 = 7.
            pagesLoaded = preloadTwoPage(ch, ch.pageIndex, ch.pageIndex -1, true, true);
            int prevIndex = ch.pageIndex - pagesLoaded;

            // Pages after the current one, without downloading
            for (int i = ch.pageIndex + 1; i < ch.pages.size(); i+=pagesLoaded) {
                pagesLoaded = preloadTwoPage(ch, i, i + 1, false, true);
                if (pagesLoaded == 0)
                    break;

                publishProgress(5, i, 1);
                if (pagesLoaded > 1)
                    publishProgress(5, i + 1, 1);
            }

            onChapterDualPagesLoadingListener.addGoToPage(true, false);

            // Remaining pages down to the first one
            for (int i = prevIndex; i >= 0; i-=pagesLoaded) {
                // Each step moves by the 1 or 2 pages the previous call consumed; only the
                // downloading loops check for cancellation.
                if (isCancelled())
                    return true;

                pagesLoaded = preloadTwoPage(ch, i, i -1, true, true);
                if (pagesLoaded == 0)
                    break;
            }
            onChapterDualPagesLoadingListener.addGoToPage(false, false);
        } else {
            int pagesLoaded;
            // With 10 pages, index 3 and no wide page, 3 and 4 form a spread, nextStartIndex is 5
            // and the backward loop pairs 2 with 1.
            pagesLoaded = preloadTwoPage(ch, ch.pageIndex, ch.pageIndex + 1, true, false);
            int nextStartIndex = ch.pageIndex +  pagesLoaded;

            // Pages before the current one, without downloading
            for (int i = ch.pageIndex -1; i >= 0; i-=pagesLoaded) {
                pagesLoaded = preloadTwoPage(ch, i, i -1, false, true);
                if (pagesLoaded == 0)
                    break;

                publishProgress(5, i, 1);
                if (pagesLoaded > 1)
                    publishProgress(5, i - 1, 1);
            }

            onChapterDualPagesLoadingListener.addGoToPage(false, true);

            // Remaining pages up to the last one
            for (int i = nextStartIndex; i < ch.pages.size(); i+=pagesLoaded) {
                if (isCancelled())
                    return true;

                pagesLoaded = preloadTwoPage(ch, i, i +1, true, false);
                if (pagesLoaded == 0)
                    break;
            }
            onChapterDualPagesLoadingListener.addGoToPage(true, true);
        }
        System.gc();
        return false;
    }

    /**
     * Places pageIndex1 alone or with pageIndex2 and returns the pages consumed: 1 for a lone
     * first page, 2 once the second page has been read, whether it joins a spread or stands alone.
     */
    private int preloadTwoPage(ChapterItem chItem, int pageIndex1, int pageIndex2, boolean download, boolean toStart) {
        int pagesLoaded = 0;

        PageItem pageItem1;
        PageItem pageItem2;

        Log.i("WatchActivity", "Load Pages #" + pageIndex1 + "," + pageIndex2);
        pageItem1 = chItem.pages.get(pageIndex1);
        boolean p1Loaded = preloadPage(chItem, pageIndex1, download);
        pagesLoaded++;

        boolean p1isWide = isWidePage(chItem.storeDir + pageItem1.PageName, boundsPage1);
        // Page 0 is always a single; a loaded wide page or a partner outside the list also leaves
        // the first page alone.
        if (pageIndex1 == 0) {
            onChapterDualPagesLoadingListener.addSinglePage(pageIndex1, pageItem1, toStart, p1isWide);
        } else if (p1Loaded && p1isWide) {
            // Широкий - добавить как "Одиночный, преловаренный"
            onChapterDualPagesLoadingListener.addSinglePage(pageIndex1, pageItem1, toStart, true);
        } else if (pageIndex2 >= chItem.pages.size() || pageIndex2 < 0) {
            // Последняя или вне диапазона - преловаренная одиночная
            onChapterDualPagesLoadingListener.addSinglePage(pageIndex1, pageItem1, toStart, p1isWide);
        } else {
            // Preload second page
            pageItem2 = chItem.pages.get(pageIndex2);
            boolean p2Loaded = preloadPage(chItem, pageIndex2, download);
            pagesLoaded++;
            boolean p2Wide = false;
            if (p2Loaded)
                p2Wide = isWidePage(chItem.storeDir + pageItem2.PageName, boundsPage2);

            // A wide second page cannot share a spread, so both go in singly.
            if (p2Wide) {
                onChapterDualPagesLoadingListener.addSinglePage(pageIndex1, pageItem1, toStart, p1isWide);
                onChapterDualPagesLoadingListener.addSinglePage(pageIndex2, pageItem2, toStart, p2Wide);
            } else {
                onChapterDualPagesLoadingListener.addDualPage(pageIndex1, pageIndex2, pageItem1, pageItem2, toStart);
            }
        }

        return pagesLoaded;
    }

    /**
     * Reads only the image header. A page is wide unless portrait and at most three times taller
     * than wide: 800x1200 is not wide, 1200x800 is, and 500x1600 is since 1600 > 1500.
     */
    static boolean isWidePage(String uri, Bounds page) {
        final BitmapFactory.Options options = new BitmapFactory.Options();

        // decode to find W/H of the page
        options.inJustDecodeBounds = true;

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(uri);
            BitmapFactory.decodeStream(fis, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A missing file counts as not wide and leaves the Bounds unchanged.
            return false;
        } finally {
            GlobalFilesUtils.closeQuietly(fis);
        }

        page.height = options.outHeight;
        page.width = options.outWidth;

        return !(options.outWidth < options.outHeight && options.outHeight <= options.outWidth * 3);
    }

    final Bounds boundsPage1 = new Bounds();
    final Bounds boundsPage2 = new Bounds();
}
