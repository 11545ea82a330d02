/*
 * Shows a manga chapter in a ViewPager: single pages in portrait, and in landscape pairs of pages
 * side by side, with extra entries for moving to the previous or next chapter and a loading
 * placeholder. A DualPageChapterLoader reports pages through listener callbacks. Each callback
 * posts to the main handler, updates both a single-page list and a dual-page list, and copies the
 * entry for the current orientation into `pages`. `pages` is the same list object the adapter
 * reads. Selecting an entry either switches chapter or opens the page, starting downloads for
 * image halves that are missing. Orientation changes rebuild `pages` from the matching list and
 * keep the reader on the same page index.
 */
package org.belbero.android.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.belbero.android.ApplicationEx;
import org.belbero.android.DownloadService;
import org.belbero.android.R;
import org.belbero.android.activity.WatchActivity;
import org.belbero.android.helpers.AdsHelper;
import org.belbero.android.helpers.ChapterLoaderTask;
import org.belbero.android.helpers.DualPageChapterLoader;
import org.belbero.android.helpers.PageLoaderTask;
import org.belbero.android.items.ChapterItem;
import org.welvovan.android.bitmap.ImageWorker;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.common.android.ViewHelper;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.ParserClass;

public class ReaderDualPagesFragment extends BaseReaderFragment {

    private ViewPager viewPager;
    private PageAdapter adapter;

    public ViewGroup baseViewPager;

    /**
     * The entry last passed to openPage. startLoadPageInThread uses it to decide whether a running
     * page download belongs to the shown entry and may keep going.
     */
    protected MangaPage currentPage;
    private boolean isVertical;

    View.OnTouchListener onTouchListener;

    /**
     * The adapter holds this same list instance, so every add or remove here must be followed by a
     * notify for the pager to see it.
     */
    protected ArrayList<MangaPage> pages = new ArrayList<MangaPage>();
    /**
     * Both lists are filled on every add whatever the orientation, so a rotation can swap `pages`
     * to the other layout without reloading anything.
     */
    protected ArrayList<MangaPage> dualPages = new ArrayList<MangaPage>();
    protected ArrayList<MangaPage> singlePages = new ArrayList<MangaPage>();

    /**
     * One shared placeholder entry. ArrayList.remove finds it by identity because MangaPage does
     * not override equals, so a single remove call takes it out wherever it sits.
     */
    MangaPage loadingPage = new MangaPage();

    LayoutInflater inflater;

    /**
     * While true, onPageSelected ignores selection changes that the pager reports during a
     * programmatic notify, so a rebuild cannot open pages or switch chapters.
     */
    protected boolean selfAdapterChanged = false;
    boolean hasNextChapter = false;
    boolean hasPrevChapter = false;
    boolean allowDualPages = false;

    static enum PageKind {
        singleImage,
        dualImage,
        toNextChapter,
        toPrevChapter,
        loading,
    }

    /**
     * One pager entry: one or two chapter images with their chapter indexes and per-image load
     * states, or an image-less chapter link or loading entry. `view` holds the page view while the
     * adapter has it instantiated.
     */
    public static class MangaPage {
        public final boolean isWidePage;
        public final boolean isAdPage;
        final PageKind kind;
        private final int[] indexes;
        final PageItem[] pages;
        /**
         * One load state per image, in the same order as `pages`. Only image entries allocate it;
         * it stays null for link and loading entries.
         */
        int[] states;
        /**
         * Set by the adapter's instantiateItem and cleared in destroyItem, so a null here means
         * the entry is not on screen or in the pager's offscreen range.
         */
        View view;
        public MangaPage(int index, PageItem page, boolean isWidePage, boolean isAdPage) {
            indexes = new int[] {index};
            kind = PageKind.singleImage;
            pages = new PageItem[] {page};
            states = new int[] {0};
            this.isWidePage = isWidePage;
            this.isAdPage = isAdPage;
        }
        public MangaPage(int index1, int index2, PageItem page1, PageItem page2) {
            indexes = new int[] {index1, index2};
            kind = PageKind.dualImage;
            pages = new PageItem[] {page1, page2};
            states = new int[] {0, 0};
            isWidePage = false;
            isAdPage = false;
        }
        public MangaPage(boolean onNext) {
            indexes = null;
            kind = onNext ? PageKind.toNextChapter : PageKind.toPrevChapter;
            pages = null;
            isWidePage = false;
            isAdPage = false;
        }
        public MangaPage() {
            indexes = null;
            pages = null;
            kind = PageKind.loading;
            isWidePage = false;
            isAdPage = false;
        }
        public int getPageCount() {
            return pages == null ? 0 : pages.length;
        }
        /**
         * The lower of the two indexes for a dual entry, for example 4 for an entry holding 5 and
         * 4. This is the value used to find the same spot again in the other layout. It is -1 for
         * entries without images.
         */
        public int getPageIndex() {
            return (indexes == null || pages == null) ? -1 : (indexes.length > 1 ? Math.min(indexes[0], indexes[1]) : indexes[0]);
        }
        public int getMaxPageIndex() {
            return (indexes == null || pages == null) ? -1 : (indexes.length > 1 ? Math.max(indexes[0], indexes[1]) : indexes[0]);
        }
        public boolean isMyPageIndex(int index) {
            if (indexes == null)
                return false;
            for (int idx : indexes)
                if (idx == index)
                    return true;
            return false;
        }
        /**
         * Returns the single-layout counterparts in array order: one new single entry for each
         * image, or a fresh link entry for an image-less one. addPage relies on that order when it
         * prepends them.
         */
        public MangaPage[] splitPages() {
            if (pages == null)
                return new MangaPage[] {new MangaPage(kind == PageKind.toNextChapter)};
            return (pages == null || pages.length <= 1) ? new MangaPage[] {new MangaPage(indexes[0], pages[0], false, false)}
                    : new MangaPage[] {new MangaPage(indexes[0], pages[0], false, false), new MangaPage(indexes[1], pages[1], false, false)};
        }
    }

    /**
     * Cached views of one recycled page layout. `uri` holds the file whose decode is in progress.
     * `leftFile` and `rightFile` hold the file each side last asked for, so late decode results
     * for an earlier request can be recognised and dropped.
     */
    public static class ViewHolder {
        String uri;
        String leftFile;
        String rightFile;
        boolean pageLeftLoaded = false;
        boolean pageRightLoaded = false;
        final ImageView leftImage;
        final ImageView rightImage;
        final TextView leftText;
        final TextView rightText;
        final ViewGroup rightLayout;
        final RelativeLayout layoutAds;

        public ViewHolder(View view) {
            leftImage = (ImageView) view.findViewById(R.id.image_left);
            rightImage = (ImageView) view.findViewById(R.id.image_right);
            leftText = (TextView) view.findViewById(R.id.page_number_left);
            rightText = (TextView) view.findViewById(R.id.page_number_right);
            rightLayout = (ViewGroup) view.findViewById(R.id.layout_right);
            layoutAds = (RelativeLayout) view.findViewById(R.id.layout_ads);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        allowDualPages = AppUtils.isTablet(getActivity());
        isVertical = isVertical();
        this.inflater = inflater;

        adView = AdsHelper.newAdView(getActivity());

        contentView = inflater.inflate(R.layout.reader_pages, null);
        assert contentView != null;

        viewPager = (ViewPager)contentView.findViewById(R.id.viewpager);
        baseViewPager = viewPager;
        // Keeps one entry on each side of the current one instantiated. announcePageLoaded and
        // refreshPage only redraw entries whose views exist.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setOnPageChangeListener(onPageChangeListener);
        adapter = createAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setOnTouchListener(onTouchListener);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    boolean isVertical() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Remembers the lowest page index of the current entry, rebuilds `pages` from the list for the
     * new orientation, and jumps to whichever entry now holds that index. For example, a landscape
     * pair 4/5 becomes the portrait single page 4.
     */
    @Override
    public void onConfigChanged() {
        super.onConfigChanged();

        isVertical = isVertical();
        if (pages.size() == 0)
            return;

        MangaPage page = pages.get(viewPager.getCurrentItem());
        int prevPageIndex = page.getPageIndex();

        pages.clear();
        if (isVertical)
            pages.addAll(singlePages);
        else
            pages.addAll(dualPages);

        // The guard stops onPageSelected from acting on pager moves caused by the rebuild. The
        // finally block clears it even if the notify throws.
        selfAdapterChanged = true;
        try {
            adapterNotifyDataSetChanged();
        } finally {
            selfAdapterChanged = false;
        }

        setCurrentItemIndex(getPageIndexToViewIndex(prevPageIndex), false);
    }

    PageAdapter createAdapter() {
        return new PageAdapter(pages, ImageWorker.onImageViewWrapper) {
            @Override
            public View getView(int position, View contentView) {
                return getPageAdapterView(position, contentView, null);
            }
        };
    }

    /**
     * Besides notifying the pager, steps off the loading placeholder when it is current: forward
     * from position 0, otherwise back one. For example, with [loading, p1, p2] at position 0 the
     * pager moves to 1.
     */
    void adapterNotifyDataSetChanged() {
        Log.d("BaseReaderFragment", "adapterNotifyDataSetChanged: " + pages.size());
        adapter.notifyDataSetChanged();

        int page = viewPager.getCurrentItem();
        if (page < adapter.getCount()) {
            MangaPage mt = adapter.getItem(page);
            boolean bigIndex = page == 0;
            boolean isCurrentHide = mt.kind == PageKind.loading;
            if (isCurrentHide)
                setCurrentItemIndex(bigIndex ? page + 1 : page - 1, false);
        }
    }

    View getCurrentView(int position) {
        return adapter.getCurrentView(position);
    }

    int getCurrentItemIndex() {
        return viewPager.getCurrentItem();
    }

    void setCurrentItemIndex(int index, boolean b) {
        viewPager.setCurrentItem(index, b);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
        if (viewPager != null)
            viewPager.setOnTouchListener(this.onTouchListener);
    }

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int i) {
            // Link entries switch chapter on selection. A next link starts the new chapter at its
            // first page, a previous link at its last page. The loading entry does nothing.
            if (selfAdapterChanged)
                return;

            unselectPage(currentPage);
            MangaPage page = pages.get(i);
            if (page.pages == null) {
                if (page.kind == PageKind.toNextChapter || page.kind == PageKind.toPrevChapter) {
                    boolean n = page.kind == PageKind.toNextChapter;
                    nextChapter(n, n ? ChangeChapterRule.toFirstPage : ChangeChapterRule.toLastPage);
                }
                return;
            }

            openPage(page);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    /**
     * All three callbacks post to the main handler, so the list edits and pager calls run on the
     * UI thread in the order the loader reported them.
     */
    ChapterLoaderTask.OnChapterDualPagesLoadingListener onChapterDualPagesLoadingListener = new ChapterLoaderTask.OnChapterDualPagesLoadingListener() {
        @Override
        public void addGoToPage(final boolean toNext, final boolean toStart) {
            ApplicationEx.handler.post(new Runnable() {
                public void run() {

                    // The placeholder is taken out and the adapter notified first, so the chapter
                    // link is inserted next to real pages rather than next to the placeholder.
                    boolean wasEmpty = pages.size() == 0;
                    pages.remove(loadingPage);
                    adapterNotifyDataSetChanged();

                    // No link is added when the manga has no chapter in that direction; loadPages
                    // works these flags out when the chapter opens.
                    if ((toNext && !hasNextChapter) || (!toNext && !hasPrevChapter))
                        return;

                    addPage(new MangaPage(toNext), isRightToLeft(), !toNext);

                    int itemIndex = 0;
                    // When the link is the first entry, the placeholder goes back on the side
                    // where pages are still expected. When that side is the end, the pager is
                    // moved to index 1, past the link, so arriving does not trigger a chapter
                    // switch.
                    if (wasEmpty) {
                        if (toStart)
                            pages.add(0, loadingPage);
                        else {
                            itemIndex = 1;
                            pages.add(loadingPage);
                        }
                    }
                    adapterNotifyDataSetChanged();

                    if (itemIndex > 0)
                        viewPager.setCurrentItem(itemIndex);
                }
            });
        }

        @Override
        public void addSinglePage(final int index, final PageItem page, final boolean toStart, final boolean isWidePage) {

            ApplicationEx.handler.post(new Runnable() {
                @Override
                public void run() {

                    pages.remove(loadingPage);
                    // The first single page added after openChapter is flagged as an ad page, then
                    // the flag is cleared so no later page of the same chapter gets it.
                    addPage(new MangaPage(index, page, isWidePage, allowAddAdForTheChapter), isRightToLeft(), toStart);
                    if (allowAddAdForTheChapter)
                        allowAddAdForTheChapter = false;

                    // The placeholder is put back only when more pages remain in the loading
                    // direction: before index 0 when loading toward the start, or past the
                    // chapter's last index when loading toward the end.
                    if (toStart && index > 0)
                        pages.add(0, loadingPage);
                    else if (!toStart && index < currentChapter.pages.size() - 1)
                        pages.add(loadingPage);

                    adapterNotifyDataSetChanged();

                    // When the page the chapter was opened at arrives, the pager jumps to it
                    // without animation.
                    if (index == currentChapter.pageIndex)
                        setCurrentItemIndex(getPageIndexToViewIndex(index), false);
                }
            });
        }

        @Override
        public void addDualPage(final int index1, final int index2, final PageItem page1, final PageItem page2, final boolean toStart) {

            ApplicationEx.handler.post(new Runnable() {
                @Override
                public void run() {

                    pages.remove(loadingPage);

                    boolean isRightToLeft = isRightToLeft();
                    // Right-to-left stores the higher index first, so it lands in the left image
                    // slot. For example, pages 4 and 5 become indexes [5, 4], showing "6" on the
                    // left and "5" on the right. Left-to-right keeps [4, 5].
                    if (isRightToLeft) {
                        if (index1 < index2)
                            addPage(new MangaPage(index2, index1, page2, page1), true, toStart);
                        else
                            addPage(new MangaPage(index1, index2, page1, page2), true, toStart);
                    } else {
                        if (index1 < index2)
                            addPage(new MangaPage(index1, index2, page1, page2), false, toStart);
                        else
                            addPage(new MangaPage(index2, index1, page2, page1), false, toStart);
                    }

                    // The placeholder is re-added only if both halves are away from the chapter
                    // edge in the loading direction.
                    if (toStart && index1 > 0 && index2 > 0)
                        pages.add(0, loadingPage);
                    else if (!toStart && index1 < currentChapter.pages.size() - 1 && index2 < currentChapter.pages.size() - 1)
                        pages.add(loadingPage);

                    adapterNotifyDataSetChanged();

                    if (index1 == currentChapter.pageIndex || index2 == currentChapter.pageIndex)
                        setCurrentItemIndex(getPageIndexToViewIndex(Math.min(index1, index2)), false);
                }
            });
        }
    };

    /**
     * Exactly one of the two flags being true means the entry goes at the front of the lists;
     * otherwise it is appended. Callers pass the reading direction and the load direction. So in
     * right-to-left mode, pages loaded toward the end are prepended, keeping later pages on the
     * left.
     */
    private void addPage(MangaPage page, boolean insertEnd1, boolean insertEnd2) {
        MangaPage[] splitPages = page.splitPages();
        if (insertEnd1 ^ insertEnd2) {
            // Walking the split entries backwards while inserting each at position 0 keeps them in
            // array order at the front. For [a, b], b is inserted first, then a, giving [a, b,
            // ...].
            for (int i = splitPages.length - 1; i >= 0; i--) {
                MangaPage p = splitPages[i];
                singlePages.add(0, p);
                if (isVertical)
                    pages.add(0, p);
            }
            dualPages.add(0, page);
            if (!isVertical)
                pages.add(0, page);
        } else {
            for (MangaPage p : splitPages) {
                singlePages.add(p);
                if (isVertical)
                    pages.add(p);
            }
            dualPages.add(page);
            if (!isVertical)
                pages.add(page);
        }
    }

    /**
     * Re-armed by openChapter and used up by the first single page added in that chapter.
     */
    boolean allowAddAdForTheChapter = true;

    ChapterLoaderTask.OnChapterLoadingListener onChapterLoadingListener = new ChapterLoaderTask.SimpleChapterLoadingListener() {
        @Override
        public void loadPages(long chapterID, ChangeChapterRule chapterRule) {
            // Callbacks for a chapter that is no longer current are ignored.
            if (chapterID != currentChapter.id)
                return;

            showLoadingView(false);
            showReadingDirPopUpIfNeeded(false);
            // clear the bitmaps of all page views
            for (MangaPage mangaPage : pages) {
                if (mangaPage.view == null)
                    continue;
                ViewHolder holder = (ViewHolder)mangaPage.view.getTag();
                ImageWorker.onImageViewWrapper.setBitmap(holder.leftImage, null);
                ImageWorker.onImageViewWrapper.setBitmap(holder.rightImage, null);
            }
            // The pager's child views are cleared as well. Resetting `uri` and the file fields
            // keeps loadBigPage from treating a reused view as already showing its old image.
            for (int i = 0; i < baseViewPager.getChildCount(); i++) {
                View v = baseViewPager.getChildAt(i);
                assert v != null;
                ViewHolder holder = (ViewHolder)v.getTag();
                ImageWorker.onImageViewWrapper.setBitmap(holder.leftImage, null);
                ImageWorker.onImageViewWrapper.setBitmap(holder.rightImage, null);
                holder.uri = null;
                holder.leftFile = holder.rightFile = null;
            }

            // After this step the pager holds only the placeholder until the loader starts adding
            // pages again.
            pages.clear();
            pages.add(loadingPage);
            adapter.notifyDataSetChanged();

            hasNextChapter = false;
            hasPrevChapter = false;
            // Link entries are allowed only when the current chapter has a neighbour in the
            // manga's chapter list. The first chapter gets no previous link and the last gets no
            // next link.
            for (int i = 0; i < currentManga.Chapters.size(); i++) {
                BaseChapterItem baseChapter = currentManga.Chapters.get(i);
                if (baseChapter.id.equals(currentChapter.id)) {
                    hasPrevChapter = i > 0;
                    hasNextChapter = i < currentManga.Chapters.size() - 1;
                    break;
                }
            }

            selfAdapterChanged = true;
            try {
                adapterNotifyDataSetChanged();
            } finally {
                selfAdapterChanged = false;
            }

            // toLastPage returns early and so keeps the last index. Otherwise a saved index on the
            // chapter's final page is reset to 0. For example, byIndex on a 20-page chapter at
            // index 19 starts again at 0.
            switch (chapterRule) {
                case byIndex:
                    // nothing to do
                    break;
                case toFirstPage:
                    currentChapter.pageIndex = 0;
                    break;
                case toLastPage:
                    currentChapter.pageIndex = currentChapter.pages.size() - 1;
                    return;
                default:
                    return;
            }

            int count = currentChapter.pages.size();
            if (count > 1 && currentChapter.pageIndex == count - 1)
                currentChapter.pageIndex = 0;
        }

        @Override
        public void endReadChapterAfterCancel(long chapterID) {
            // Bitmaps are freed before the chapter check, so a cancel for any chapter releases
            // them. Only the current chapter ends reading and announces the finish.
            bitmapFactory.freeAll();
            if (chapterID != currentChapter.id)
                return;
            endReadChapter();

            DownloadService.announceDownloadFinish(activity, 0L, 0L);
        }

        @Override
        public void somePageWasDownloaded(long chapterId) {
            if (chapterId != currentChapter.id)
                return;

            mSomePageWasDownloaded = true;
        }

        @Override
        public void announcePageLoaded(boolean successful, int pageIndex, String fileName, int w, int h, long chapterId) {
            // Maps the finished page to the first entry that contains it, then redraws that
            // entry's view if the pager has one. Entries off screen are drawn later when
            // instantiated.
            int viewIndex = getPageIndexToViewIndex(pageIndex);
            if (viewIndex < 0 || viewIndex >= pages.size())
                return;

            MangaPage currMT = pages.get(viewIndex);
            MangaPage nextMT = null;
            MangaPage prevMT = null;
            if (viewIndex + 1 < pages.size())
                nextMT = pages.get(viewIndex + 1);
            if (viewIndex - 1 >= 0)
                prevMT = pages.get(viewIndex - 1);
            if (!currMT.isMyPageIndex(pageIndex) && !(nextMT != null && nextMT.isMyPageIndex(pageIndex)) && !(prevMT != null && prevMT.isMyPageIndex(pageIndex)))
                return;

            // getCurrentView returns null for entries the pager has not instantiated, so such
            // pages are skipped here.
            View v = getCurrentView(viewIndex);
            if (v == null)
                return;
            getPageAdapterView(viewIndex, v, null);
        }

        @Override
        public void setPageState(long chapterId, int pageIndex, int state) {
            // The same page index has one entry in each layout list. The state is written into the
            // first match in each, so both layouts see it.
            for (MangaPage mp : dualPages) {
                if (!mp.isMyPageIndex(pageIndex))
                    continue;
                for (int i = 0; i < mp.indexes.length; i++)
                    if (mp.indexes[i] == pageIndex) {
                        mp.states[i] = state;
                        break;
                    }
                break;
            }
            for (MangaPage mp : singlePages) {
                if (!mp.isMyPageIndex(pageIndex))
                    continue;
                for (int i = 0; i < mp.indexes.length; i++)
                    if (mp.indexes[i] == pageIndex) {
                        mp.states[i] = state;
                        break;
                    }
                break;
            }
        }
    };

    @Override
    public void openChapter(ChapterItem chapter, ChangeChapterRule chapterRule) {
        super.openChapter(chapter, chapterRule);

        Log.d("BaseReaderFragment", "openChapter - " + chapter.title);
        currentChapter = chapter;

        // Check if chapter downloaded
        readKind = chapter.checkDownload(currentManga.parserId) ? 2 : 1;
        actionBar.setTitle(chapter.title);
        showLoadingView(true);

        // Only one chapter loader runs at a time; a still-running one for an earlier chapter is
        // cancelled.
        if (loaderChapter != null && loaderChapter.getStatus() == AsyncTask.Status.RUNNING) {
            Log.i("BaseReaderFragment", "*** Was running thread for prev Chapter ***");
            loaderChapter.cancel(true);
        }

        allowAddAdForTheChapter = true;

        // The dual-page listener is attached before execute, so no page callback can arrive
        // without it. The loader gets a copy of the chapter made by getClone.
        loaderChapter = new DualPageChapterLoader(parser, currentManga, chapter, chapterRule, onChapterLoadingListener);
        ((DualPageChapterLoader)loaderChapter).onChapterDualPagesLoadingListener = onChapterDualPagesLoadingListener;
        loaderChapter.execute((ChapterItem) chapter.getClone(currentManga));
    }

    /**
     * If the entry includes the chapter's last page, the chapter's page index is set to that last
     * index, otherwise to the entry's lower index. For a 10-page chapter, the pair 8/9 records 9
     * and marks the chapter read with a sync; the pair 6/7 records 6.
     */
    void openPage(MangaPage page) {
        int pageIndex = page.getPageIndex();
        int maxPageIndex = page.getMaxPageIndex();
        currentPage = page;

        // if last page - then page index = last page
        if (currentChapter.pages.size() - 1 == maxPageIndex)
            currentChapter.setPageIndex(maxPageIndex);
        else
            currentChapter.setPageIndex(pageIndex);

        if (maxPageIndex == (currentChapter.pages.size() - 1)) {
            app.globalData.setReadChapterAndSync(currentManga, currentChapter, true);
        }

        for (int i = 0; i < page.states.length; i++) {
            int state = page.states[i];
            // Only states 1 and 3 lead to a check. A page whose file already exists is set to 2,
            // and the loop moves on to the remaining half.
            if (state != 1 && state != 3)
                continue;

            PageItem item = page.pages[i];
            if (item.IsEmpty() || GlobalStringUtils.isEmpty(item.PageName) ||
                    !GlobalFilesUtils.existBitmap(currentChapter.storeDir + item.PageName)) {
                startLoadPageInThread(item, page.indexes[i]);

            } else {
                page.states[i] = 2;
                continue;
            }
        }
    }

    void unselectPage(MangaPage page) {
    }

    /**
     * Binds one image side of a page view to the file stored under the chapter directory. The
     * decode runs asynchronously, and a matching request already in progress in this holder is not
     * started again.
     */
    public void loadBigPage(final PageItem item, final boolean left, final View view, final ViewHolder holder, final ImageView imageView) {
        final String localFile = currentChapter.storeDir + item.PageName;

        // A match means this holder's `uri` still names this file, because `uri` is set before the
        // async decode and cleared when it finishes.
        boolean _isUsed = localFile.equals(holder.uri);

        if (left) {
            holder.pageLeftLoaded = _isUsed;
            holder.leftFile = localFile;
        } else {
            holder.pageRightLoaded = _isUsed;
            holder.rightFile = localFile;
        }

        // empty page obj, page already shown or page not downloaded
        if (item.IsEmpty() || item.PageName == null || item.PageName.length() <= 0 || _isUsed || !(new File(localFile).exists())) {
            // When the image cannot be shown yet, the view is put into its empty state, unless a
            // decode for this same file is already under way.
            if (!_isUsed)
                ViewHelper.beginSetEmptyView(view);
            return;
        }

        Log.i("BaseReaderFragment", "loadImage big:" + item.PageName);
        // Set before the load starts, so a second bind of the same file while decoding counts as
        // in use and is skipped.
        holder.uri = localFile;
        final String requestedFile = localFile;

        bitmapFactory.loadImageAsync(item.getLink(), localFile, new BitmapHackFactory.OnBitmapDecodeListener() {
            @Override
            public Bitmap getDecodeBitmap(String url, String filename) {
                String localFile2 = null;
                // Parsers that split a page into two images also need the second half's local
                // file; its path is built from the chapter directory and the derived page name.
                if (parser.useTwoHalfePage) {
                    String url2 = parser.getPageItemSecondHalf(filename);
                    localFile2 = currentChapter.storeDir + ParserClass.getPageName(url2);
                }
                return ChapterLoaderTask.loadBitmapForPage(filename, localFile2, bitmapFactory);
            }
        }, new ImageDownloader.OnImageLoadedListener() {
            @Override
            public void imageLoaded(String url, String localFile, Bitmap bitmap) {
                // The holder may have been recycled for another page by the time decoding ends. A
                // result whose file no longer matches the side's requested file is dropped.
                if (!requestedFile.equals(left ? holder.leftFile : holder.rightFile))
                    return;
                ImageWorker.onImageViewWrapper.setBitmap(imageView, bitmap);

                if (left) {
                    holder.pageLeftLoaded = (bitmap != null);
                    if (holder.pageLeftLoaded)
                        ViewHelper.endSetEmptyView(view);
                } else {
                    holder.pageRightLoaded = (bitmap != null);
                    if (holder.pageRightLoaded)
                        ViewHelper.endSetEmptyView(view);
                }

                // Clearing `uri` lets a later bind of the same file decode it again.
                holder.uri = null;
            }
        });
        ViewHelper.beginSetEmptyView(view);
    }

    @Override
    public void refreshPage() {
        if (currentChapter == null)
            return;
        int viewIndex = getPageIndexToViewIndex(currentChapter.pageIndex);
        if (viewIndex < 0 || viewIndex >= pages.size())
            return;

        View v = getCurrentView(viewIndex);
        if (v != null)
            getPageAdapterView(viewIndex, v, null);
    }

    /**
     * Binds an entry to a page view, inflating a new layout and holder when no view is given.
     * Image-less entries show a text label; one-image and two-image entries show 1-based page
     * numbers and start loading their images.
     */
    public View getPageAdapterView(int position, View contentView, ViewGroup viewGroup) {
        MangaPage page = pages.get(position);
        ViewHolder holder;
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.reader_dual, null);
            assert contentView != null;
            holder = new ViewHolder(contentView);
            contentView.setTag(holder);
        } else
            holder = (ViewHolder)contentView.getTag();

        settingsVisuals(holder);

        contentView.setOnTouchListener(onTouchListener);

        if (AdsHelper.showAds) {
            // The ad area is used only in landscape, and only for a single page that is not wide;
            // otherwise any placed ad is removed.
            if (isVertical || (page.getPageCount() != 1 || page.isWidePage))
                removeAdViewIfNeeded(holder.layoutAds);
            else
                placeAdViewIfNeeded(holder.layoutAds);
        }

        // Link and loading entries hide the right half but keep its space, so only the left label
        // shows.
        if (page.pages == null) {
            holder.rightLayout.setVisibility(View.INVISIBLE);
            switch (page.kind) {
                case toNextChapter:
                    holder.leftText.setText(R.string.to_next_chapter);
                    break;
                case toPrevChapter:
                    holder.leftText.setText(R.string.to_prev_chapter);
                    break;
                case loading:
                    ViewHelper.beginSetEmptyView(contentView);
                    holder.leftText.setText(R.string.process_loading);
                    break;
            }
            return contentView;
        }

        if (page.pages.length == 1) {
            holder.rightLayout.setVisibility(View.GONE);
            // A single page hides the right half completely, so the left image can use the full
            // width.
            holder.leftText.setText("" + (page.indexes[0] + 1));
            loadBigPage(page.pages[0], true, contentView, holder, holder.leftImage);
            return contentView;
        }

        if (page.pages.length == 2) {
            holder.rightLayout.setVisibility(View.VISIBLE);
            holder.leftText.setText("" + (page.indexes[0] + 1));
            holder.rightText.setText("" + (page.indexes[1] + 1));
            loadBigPage(page.pages[0], true, contentView, holder, holder.leftImage);
            loadBigPage(page.pages[1], false, contentView, holder, holder.rightImage);
            return contentView;
        }

        return contentView;
    }

    @Override
    public Bitmap getBitmapPage() {
        return null;
    }

    /**
     * The direction flag moves the view index up or down by one. Moves past either end of the list
     * are ignored.
     */
    @Override
    public void nextPage(boolean fromRightToLeft) {
        int current = getCurrentItemIndex();
        if (fromRightToLeft)
            current++;
        else
            current--;
        if (current >= 0 && current < pages.size())
            setCurrentItemIndex(current, true);
    }

    /**
     * A linear search returning the first entry that holds the chapter page index. It returns -1
     * when no entry has it yet, for example while that page is still behind the placeholder.
     */
    int getPageIndexToViewIndex(int index) {
        int i = 0;
        for (MangaPage page : pages) {
            if (page.isMyPageIndex(index))
                return i;
            i++;
        }
        return -1;
    }

    /**
     * Page numbers are hidden but keep their space when the setting is off. The background colour
     * is applied to the fragment's root view, not to the page view.
     */
    void settingsVisuals(ViewHolder holder) {
        holder.leftText.setVisibility(WatchActivity.PrefShowPageNum ? View.VISIBLE : View.INVISIBLE);
        holder.rightText.setVisibility(WatchActivity.PrefShowPageNum ? View.VISIBLE : View.INVISIBLE);
        contentView.setBackgroundColor(Color.parseColor(WatchActivity.PrefBackgroundColor));
    }

    public boolean startLoadPageInThread(PageItem item, int pageIndex) {
        // A running load for the same index is left alone and false is returned. A load for the
        // other half of the page being opened keeps running; any other load is cancelled first.
        if (loaderPage != null && (loaderPage.getStatus() == AsyncTask.Status.RUNNING)) {
            if (loaderPage.getPageIndex() == pageIndex)
                return false;
            if (!currentPage.isMyPageIndex(loaderPage.getPageIndex()))
                loaderPage.cancel(true);
        }

        // The `loaderPage` reference is replaced, so only the newest page download is tracked for
        // later checks and cancels.
        loaderPage = new PageLoaderTask(app, parser, currentChapter, pageIndex, onChapterLoadingListener);
        loaderPage.execute(item.getClone());
        return true;
    }

    /**
     * A pager adapter whose keys are MangaPage objects. It reads the list it was given directly,
     * and keeps views of destroyed entries in a cache for reuse by later entries.
     */
    static abstract class PageAdapter extends PagerAdapter {
        private ArrayList<MangaPage> items;
        private ArrayList<View> cached = new ArrayList<View>();
        Context context;
        ImageWorker.OnViewWrapperListener listener;

        public PageAdapter(ArrayList<MangaPage> items, ImageWorker.OnViewWrapperListener listener) {
            this.items = items;
            this.listener = listener;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * The view is detached and its bitmaps and file fields cleared before it is cached, so a
         * reused view cannot show or skip images from its previous page.
         */
        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            long time = System.currentTimeMillis();
            MangaPage page = (MangaPage)view;
            View pageView = page.view;
            collection.removeView(pageView);
            if (pageView instanceof ViewGroup) {
                ViewHolder holder = (ViewHolder)pageView.getTag();
                if (listener != null) {
                    listener.setBitmap(holder.leftImage, null);
                    listener.setBitmap(holder.rightImage, null);
                }
                holder.uri = null;
                holder.leftFile = holder.rightFile = null;
                cached.add(pageView);
            }
            page.view = null;
            Log.i("ViewAdapter", "PaperView --> destroyItem2: " + collection.getChildCount() + ", " + (System.currentTimeMillis() - time));
        }

        /**
         * An entry that already has a view reuses it; otherwise a cached view is taken. When
         * neither exists, getView receives null and inflates a new layout.
         */
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            MangaPage page = items.get(position);
            long time = System.currentTimeMillis();

            View view = page.view;
            if (view == null)
                view = getFromCache();
            page.view = getView(position, view);

            collection.addView(page.view);
            Log.i("ViewAdapter", "PaperView --> instantiateItem2: " + collection.getChildCount() + ", " + (System.currentTimeMillis() - time));

            return page;
        }

        public abstract View getView(int position, View contentView);

        private View getFromCache() {
            return cached.size() > 0 ? cached.remove(0) : null;
        }

        public MangaPage getItem(int position) {
            return items.get(position);
        }

        /**
         * Identity search: an entry still in the list reports its current index, so the pager
         * moves it; one removed from the list reports POSITION_NONE and is destroyed.
         */
        @Override
        public int getItemPosition(Object object) {
            for (int i = 0; i < items.size(); i++) {
                MangaPage item = items.get(i);
                if (item == object)
                    return i;
            }
            return POSITION_NONE;
        }

        /**
         * Matches a pager child to its entry by comparing against the view stored on that entry.
         */
        @Override
        public boolean isViewFromObject(View view, Object o) {
            return o != null && view != null && view == ((MangaPage)o).view;
        }

        /**
         * Returns null when the entry at that position has no instantiated view.
         */
        public View getCurrentView(int position) {
            return items.get(position).view;
        }
    }
}
