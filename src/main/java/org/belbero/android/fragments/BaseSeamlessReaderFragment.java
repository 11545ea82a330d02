/*
 * Keeps the pages of up to three chapters (previous, current and next) in one list, pages, which a
 * subclass shows in its own container through the abstract index and view methods. openChapter
 * either clears the list and loads a chapter through AppendChapterLoader, or moves to a chapter
 * that is already held; the loader's listener then appends MangaPage entries, with an ad entry
 * after each chapter when ads are on. When the container reports a new position,
 * onMangaPageChanged either opens the page (saving progress, prefetching the next chapter,
 * starting a page download) or switches chapter, dropping the previous chapter's pages.
 * getPageView binds each MangaPage to a recycled view through ViewHolder, and loadBigPage decodes
 * the stored image asynchronously. selfAdapterChanged must wrap position changes the code makes
 * itself, so they are not taken as reader moves.
 */
package org.belbero.android.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.sonyericsson.zoom.ImageZoomView;
import com.sonyericsson.zoom.LongPressZoomListener;

import java.io.File;
import java.util.ArrayList;

import org.belbero.android.DownloadService;
import org.belbero.android.R;
import org.belbero.android.activity.WatchActivity;
import org.belbero.android.helpers.AdsHelper;
import org.belbero.android.helpers.ChapterLoaderTask;
import org.belbero.android.helpers.PageLoaderTask;
import org.belbero.android.items.ChapterItem;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserSDCard;

/**
 * Seamless reader: pages of the previous, current and next chapter sit in one list, pages, so
 * scrolling crosses chapter borders. Subclasses supply the view container through the abstract
 * methods.
 */
public abstract class BaseSeamlessReaderFragment extends BaseReaderFragment {
    /**
     * Divisor for a page view's minimum height, applied in ViewHolder: with 2 and a 1200 px
     * container, each page view is at least 600 px high.
     */
    public final static int DEFAULT_PAGE_DIV = 2;

    /**
     * Kept from onCreateView so that getPageView can inflate page views later.
     */
    protected LayoutInflater inflater;
    /**
     * The container the subclass shows pages in; it may still be null when setOnTouchListener
     * runs, which that method checks.
     */
    public ViewGroup baseViewPager;
    /**
     * Entries of all held chapters in display order. A position here is the container's item
     * position, which differs from MangaPage.index once a second chapter or an ad entry is held.
     */
    protected ArrayList<MangaPage> pages = new ArrayList<MangaPage>();
    protected MangaPage currentPage;
    /**
     * prevChapter holds the chapter whose pages stay before the current one after moving forward;
     * nextChapter holds the chapter appended, or being appended, after it. A fresh open sets both
     * to null.
     */
    protected ChapterItem prevChapter;
    protected ChapterItem nextChapter;
    /**
     * True while the code itself moves the container, so that onMangaPageChanged ignores the
     * position callback this causes.
     */
    protected boolean selfAdapterChanged = false;
    protected boolean isVerticalReader = false;

    /**
     * Stored so that page views created later in getPageView get the same listener.
     */
    protected View.OnTouchListener onTouchListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        adView = AdsHelper.newAdView(getActivity());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pages of the previous chapter are still held here, so its reading is ended too; this
        // call passes true, while dropping it during reading passes false.
        if (prevChapter != null)
            endReadChapter(prevChapter, true);
    }

    @Override
    public void onResume() {
        super.onResume();

        adapterNotifyDataSetChanged();
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        onTouchListener = listener;
        // The listener is kept even without a container and is handed to each new page view in
        // getPageView.
        if (baseViewPager != null)
            baseViewPager.setOnTouchListener(listener);
    }

    @Override
    public void openChapter(ChapterItem newCh, ChangeChapterRule rule) {
        Log.d("BaseReaderFragment", "openChapter - " + newCh.title);
        super.openChapter(newCh, rule);
        // The chapter on screen before this call; moveToHeldChapter needs it to undo the
        // assignment on the next line.
        ChapterItem shownChapter = currentChapter;
        currentChapter = newCh;
        // 2 when the chapter is downloaded for this manga's parser, otherwise 1.
        readKind = currentChapter.checkDownload(currentManga.parserId) ? 2 : 1;

        actionBar.setTitle(newCh.title);

        // special chapter id for parser 5376
        if (newCh.id == Long.MAX_VALUE && currentManga.parserId == ParserSDCard.ID) {
            onChapterLoadingListener.appendPages(newCh, ChangeChapterRule.byIndex);
        } else {
            // Nothing is loaded when the chapter is already held as prev or next, since its pages
            // are already in pages: the reader moves to them.
            if (prevChapter == null || !prevChapter.id.equals(currentChapter.id)) {
                if (nextChapter == null || !nextChapter.id.equals(currentChapter.id)) {
                    showLoadingView(true);

                    // The chapter is opened afresh, as on the first open: the held pages leave.
                    if (prevChapter != null)
                        endReadChapter(prevChapter, false);
                    prevChapter = null;
                    nextChapter = null;
                    pages.clear();
                    adapterNotifyDataSetChanged();

                    // Only one chapter loader is kept: a running one, such as a prefetch of the
                    // next chapter, is cancelled before the new one starts.
                    if (loaderChapter != null && loaderChapter.getStatus() == AsyncTask.Status.RUNNING) {
                        Log.i("BaseReaderFragment", "*** Was running thread for prev Chapter ***");
                        loaderChapter.cancel(true);
                    }

                    loaderChapter = new AppendChapterLoader(parser, currentManga, newCh, rule, onChapterLoadingListener);
                    // The loader works on a clone of the chapter made through currentManga, not on
                    // newCh itself.
                    loaderChapter.execute((ChapterItem) newCh.getClone(currentManga));
                } else
                    moveToHeldChapter(shownChapter, rule);
            } else
                moveToHeldChapter(shownChapter, rule);
        }
    }

    /**
     * Moves to the first page (or the last, by the rule) of the chapter held in pages and switches
     * to it from the shown chapter as a page turn does; the chapter was counted by nextChapter.
     */
    private void moveToHeldChapter(ChapterItem shownChapter, ChangeChapterRule rule) {
        // openChapter has already made the target current; it is put back to the shown chapter so
        // that switchToChapter sees a change from it and, when the target is nextChapter, shifts
        // the shown chapter into prevChapter.
        ChapterItem held = currentChapter;
        currentChapter = shownChapter;
        for (int i = 0; i < pages.size(); i++) {
            MangaPage mp = pages.get(i);
            // Matches the held chapter's first real page, or its last one for toLastPage: in a
            // 20-page chapter that is index 19. The ad entry shares that index and is skipped; if
            // nothing matches, nothing moves.
            if (mp.chapter.id.equals(held.id) && !mp.isAd && mp.index == (rule == ChangeChapterRule.toLastPage ? mp.chapter.pages.size() - 1 : 0)) {
                // The container's callback is suppressed here because switchToChapter is called
                // directly right after.
                selfAdapterChanged = true;
                try {
                    setCurrentItemIndex(i);
                } finally {
                    selfAdapterChanged = false;
                }
                switchToChapter(mp);
                break;
            }
        }
    }

    /**
     * True only while the chapter loader is running; a finished or cancelled task does not count.
     */
    protected boolean isChapterLoading() {
        return loaderChapter != null && loaderChapter.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Id of a chapter found to have no next chapter, so that openPage does not look it up again on
     * every forward turn.
     */
    Long lastChapterId;

    void openPage(MangaPage mangaPage) {
        currentChapter = mangaPage.chapter;
        // Read before setPageIndex overwrites it, so that changePage and the forward check get the
        // previous position.
        int oldIndex = currentChapter.pageIndex;
        int newIndex = mangaPage.index;
        currentPage = mangaPage;

        currentChapter.setPageIndex(newIndex);

        changePage(oldIndex, newIndex);

        // Reaching the last page marks the chapter read: with 15 pages, newIndex 14 triggers it.
        if (newIndex >= currentChapter.pages.size() - 1)
            app.globalData.setReadChapterAndSync(currentManga, currentChapter, true);

        // Prefetch happens only on forward turns, with no loader running, no next chapter held,
        // and the current chapter not already known to be the last; a null lookup records it in
        // lastChapterId.
        if (newIndex > oldIndex)
            if (!isChapterLoading() && nextChapter == null && (lastChapterId == null || !lastChapterId.equals(currentChapter.id))) {
                nextChapter = getNextPrevChapter(currentChapter.id, true);
                if (nextChapter == null) {
                    lastChapterId = currentChapter.id;
                } else {
                    // The next chapter is appended with toFirstPage; since it is not current,
                    // appendPages only refreshes the container and does not move the reader.
                    loaderChapter = new AppendChapterLoader(parser, currentManga, nextChapter, ChangeChapterRule.toFirstPage, onChapterLoadingListener);
                    loaderChapter.execute((ChapterItem) nextChapter.getClone(currentManga));
                }
            }

        // A download starts only for state 1 (not loaded) or 3 (error); if the page's file already
        // exists, the entry is marked loaded (2) without one.
        if (mangaPage.isNotLoadingLoading() || mangaPage.isErrorLoading()) {
            PageItem pageItem = currentChapter.pages.get(newIndex);
            if (!pageItem.IsEmpty() && !GlobalStringUtils.isEmpty(pageItem.PageName) && GlobalFilesUtils.existBitmap(currentChapter.storeDir + pageItem.PageName)) {
                mangaPage.state = 2;
            } else {
                startLoadPageInThread(mangaPage, newIndex);
            }
        }
    }

    @Override
    public void nextPage(boolean forward) {
        // Steps by one container position, so turns cross chapter borders and ad entries; an
        // out-of-range target, such as going back from 0, is ignored.
        int index = getCurrentItemIndex();
        if (forward)
            index += 1;
        else
            index -= 1;
        if (index >= 0 && index < pages.size())
            setCurrentItemIndex(index);
    }

    /**
     * Returns false when the running page task already loads this page index; otherwise any
     * running task is cancelled and a new one starts, so at most one page load runs.
     */
    public boolean startLoadPageInThread(final MangaPage mangaPage, int posForLoad) {
        if (loaderPage != null && loaderPage.getStatus() == AsyncTask.Status.RUNNING) {
            if (loaderPage.getPageIndex() == posForLoad)
                return false;

            loaderPage.cancel(true);
        }

        loaderPage = new PageLoaderTask(app, parser, mangaPage.chapter, posForLoad, onChapterLoadingListener);
        loaderPage.execute(mangaPage.page.getClone()); // clone page!!!

        return true;
    }

    /**
     * Callbacks from the chapter and page loader tasks; each finds entries in pages by chapter id
     * plus index within the chapter, never by position.
     */
    AppendChapterLoader.OnAppendChapterListener onChapterLoadingListener = new AppendChapterLoader.OnAppendChapterListener() {
        @Override
        public void endReadChapterAfterCancel(long chapterId) {
            // All bitmaps held by bitmapFactory are freed for any chapter; reading is ended and
            // the finish announced only when the chapter is the current one.
            bitmapFactory.freeAll();
            if (chapterId == currentChapter.id) {
                BaseSeamlessReaderFragment.this.endReadChapter();
                DownloadService.announceDownloadFinish(activity, 0, 0);
            }
        }

        @Override
        public void somePageWasDownloaded(long chapterId) {
            if (chapterId == currentChapter.id) {
                // Only downloads for the current chapter set the flag.
                mSomePageWasDownloaded = true;
            }
        }

        @Override
        public void announcePageLoaded(boolean result, int pageIndex, String storeDir, int width, int height, long chapterId) {
            // Scans for the first non-ad entry with this chapter and index; its size is recorded
            // only for a positive height, then its view is rebound through getPageView.
            for (int i = 0; i < pages.size(); i++) {
                MangaPage mangaPage = pages.get(i);
                if (mangaPage.chapter.id == chapterId && !mangaPage.isAd) {
                    if (mangaPage.index == pageIndex) {
                        if (height > 0)
                            mangaPage.pageLoaded(width, height);

                        // When this position has no view, nothing is rebound; the view binds from
                        // the entry once it is shown.
                        View view = getCurrentView(i);
                        if (view != null)
                            getPageView(i, view);
                        break;
                    }
                }
            }
        }

        @Override
        public void setPageState(long chapterId, int index, int state) {
            // Unlike announcePageLoaded, ad entries are not skipped here. appendPages adds the
            // real last page before its ad, so the first match, where the loop stops, is the real
            // page.
            for (int i = 0; i < pages.size(); i++) {
                MangaPage mangaPage = pages.get(i);
                if (mangaPage.chapter.id == chapterId) {
                    if (mangaPage.index == index) {
                        mangaPage.state = state;
                        break;
                    }
                }
            }
        }

        @Override
        public void appendPages(ChapterItem newChapter, ChangeChapterRule rule) {
            // Hides the loading view that openChapter showed before starting the loader.
            showLoadingView(false);

            showReadingDirPopUpIfNeeded(isVerticalReader);

            int added = 0;
            for (PageItem pageItem : newChapter.pages) {
                // Each entry's index is its position in the chapter's page list, counting from 0.
                addPage(new MangaPage(added++, pageItem, newChapter, false), false);
            }

            // The ad entry reuses the last page's index with a null page: with 12 pages its index
            // is 11, and with none it is -1.
            if (AdsHelper.showAds)
                addPage(new MangaPage(added - 1, null, newChapter, true), false);

            int newIndex = 0;
            switch (rule) {
                case toLastPage:
                    newIndex = getPageIndexToViewIndex(newChapter.pages.size() - 1);
                    break;

                // toFirstPage resets the saved index and then falls through into the byIndex
                // handling.
                case toFirstPage:
                    newChapter.pageIndex = 0;
                case byIndex:
                    int count = newChapter.pages.size();

                    // A saved index on the last page or past it restarts the chapter: with 10
                    // pages a saved 9 becomes 0, while a one-page chapter keeps 0.
                    if (count > 1 && newChapter.pageIndex >= count - 1)
                        newChapter.pageIndex = 0;

                    newIndex = getPageIndexToViewIndex(newChapter.pageIndex);
                    break;
            }

            // Guards against a negative position, which toLastPage produces for a chapter with no
            // pages (index -1).
            if (newIndex < 0)
                newIndex = 0;

            selfAdapterChanged = true;
            try {
                // Only the chapter being opened moves the reader; a prefetched next chapter just
                // refreshes the container.
                if (currentChapter.id.equals(newChapter.id))
                    setCurrentItemIndex(newIndex);
                else
                    adapterNotifyDataSetChanged();
            } finally {
                selfAdapterChanged = false;
            }
        }
    };

    /**
     * atFirst puts the entry before every held page; appendPages always passes false and appends
     * at the end.
     */
    protected void addPage(final MangaPage mangaPage, boolean atFirst) {
        if (atFirst)
            pages.add(0, mangaPage);
        else
            pages.add(mangaPage);
    }

    abstract protected void adapterNotifyDataSetChanged();
    abstract protected int getCurrentItemIndex();
    abstract protected View getCurrentView(int position);
    abstract protected void setCurrentItemIndex(int newIndex);

    /**
     * Maps an index within a chapter to a container position; here it is the identity, which
     * matches when the chapter's entries start at position 0.
     */
    protected int getPageIndexToViewIndex(int index) {
        return index;
    }
    abstract protected void removePagesChapter(ChapterItem chapter); //after open next

    @Override
    public Bitmap getBitmapPage() {
        Bitmap bmp = null;
        int position = getCurrentItemIndex();
        View view = getCurrentView(position);
        if (view != null) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            bmp = viewHolder.zoomView.getBitmap();
        }
        return bmp;
    }

    @Override
    public void refreshPage() {
        // Rebinds the view at the current position; before any chapter is open it does nothing.
        if (currentChapter != null) {
            int position = getCurrentItemIndex();
            View view = getCurrentView(position);
            if (view != null)
                getPageView(position, view);
        }
    }

    /**
     * Subclasses call this with the container's new position; it is ignored while
     * selfAdapterChanged is set. An entry from another chapter switches chapter and counts it in
     * statListening, without calling openPage for that entry.
     */
    public void onMangaPageChanged(int position) {
        if (!selfAdapterChanged) {
            MangaPage mp = pages.get(position);
            if (!mp.chapter.id.equals(currentChapter.id)) {
                app.statListening.incChapters();
                switchToChapter(mp);
            } else {
                openPage(mp);
            }
        }
    }

    /** Makes the page's chapter current, once the reader stands on the page. */
    private void switchToChapter(MangaPage mp) {
        // go to next chapter
        if (nextChapter != null && nextChapter.id.equals(mp.chapter.id)) {
            // Crossing into the held next chapter shifts the window: the old previous chapter is
            // ended and its pages removed, the current one becomes previous, and next is cleared
            // so that openPage can prefetch the one after. Moving back into prevChapter only
            // changes currentChapter.
            if (prevChapter != null) {
                endReadChapter(prevChapter, false);

                // from index list, from all pages
                removePagesChapter(prevChapter);
            }
            prevChapter = currentChapter;

            nextChapter = null;
        }
        currentChapter = mp.chapter;
        // WatchActivity is told which chapter is shown.
        if (currentChapter != null)
            if (activity instanceof WatchActivity)
                ((WatchActivity) activity).chapterId = currentChapter.id;
    }

    /**
     * Binds pages[position] to a view, inflating one and its ViewHolder when none is passed in,
     * otherwise reusing the holder stored as the view's tag.
     */
    protected View getPageView(int position, View view) {
        ViewHolder viewHolder;

        MangaPage page = pages.get(position);
        if (view == null) {
            view = inflater.inflate(R.layout.reader, null);
            assert view != null;
            viewHolder = new ViewHolder(view, baseViewPager, bitmapFactory, isVerticalReader) ;
            restoreMangaPageSize(page, viewHolder);
            view.setTag(viewHolder);
            // the page's zoom view takes the touch first, so the reader's tap listener goes with it
            viewHolder.zoomView.setOnTouchListenerEx(onTouchListener);
            viewHolder.settingsVisuals();

            final ViewHolder viewHolder_ = viewHolder;
            // The offset handed to the zoom view is the page view's top within its parent, read at
            // each call.
            viewHolder.zoomView.setAllowBigPageCompatibility(new ImageZoomView.OnGetBigPageOffset() {
                @Override
                public int getBigPageOffset() {
                    return viewHolder_.view.getTop();
                }
            });
        } else
            viewHolder = (ViewHolder) view.getTag();
        // The page number is set on every bind, because a recycled view may have shown another
        // page.
        page.setPageNum(viewHolder.pageNum);
        // Ad entries show the ad layout; real pages remove the ad view and load their image.
        if (page.isAd) {
            viewHolder.layoutAds.setVisibility(View.VISIBLE);
            placeAdViewIfNeeded(viewHolder.layoutAds);
            restoreMangaPageSize(page, viewHolder);
        } else {
            removeAdViewIfNeeded(viewHolder.layoutAds);
            loadBigPage(page, viewHolder);
        }

        return view;
    }

    protected void restoreMangaPageSize(MangaPage mangaPage, ViewHolder viewHolder) {

    }

    /**
     * Shows the page's stored file in the holder. An empty page or a missing file leaves the
     * loading view; a holder already placed, loading or in error for the same path is left alone,
     * so rebinding does not decode again.
     */
    public void loadBigPage(final MangaPage mangaPage, final ViewHolder holder) {
        final PageItem page = mangaPage.page;
        Log.i("BaseReaderFragment", "Load Page start place: " + mangaPage.index + ", " + page.PageName);

        final String pageURI = mangaPage.chapter.storeDir + page.PageName;
        if (page.IsEmpty()) {
            holder.setEmpty();
        } else if (!holder.getThisPagePlaced(pageURI)) {
            holder.pageUri = pageURI;

            restoreMangaPageSize(mangaPage, holder);
            File file = new File(pageURI);
            if (file.exists()) {
                Log.i("BaseReaderFragment", "loadImage big:" + page.PageName);

                holder.setLoading();
                bitmapFactory.loadImageAsync(page.getLink(), pageURI, new BitmapHackFactory.OnBitmapDecodeListener() {
                            @Override
                            public Bitmap getDecodeBitmap(String url, String fileName2) {
                                String fname2 = null;
                                // When the parser splits pages into two halves, the second half's
                                // file name is derived from the first, and loadBitmapForPage
                                // receives both.
                                if (parser.useTwoHalfePage) {
                                    String url2 = parser.getPageItemSecondHalf(fileName2);
                                    fname2 = mangaPage.chapter.storeDir + ParserClass.getPageName(url2);
                                }
                                return ChapterLoaderTask.loadBitmapForPage(fileName2, fname2, bitmapFactory);
                            }
                        },
                        new ImageDownloader.OnImageLoadedListener() {
                            @Override
                            public void imageLoaded(String url, String fileName, Bitmap bitmap) {
                                Log.d("BaseReaderFragment", "Load Page end place: " + page.PageName);
                                // The holder may have been rebound to another page while decoding;
                                // a result for the old path is dropped so it does not replace the
                                // new page.
                                if (!fileName.equals(holder.pageUri)) {
                                    Log.d("BaseReaderFragment", "Load Page switched");
                                    return;
                                }
                                // setBitmap frees the previous bitmap and, for a null result,
                                // resets the state to empty before setError marks it as an error.
                                holder.setBitmap(bitmap);

                                if (bitmap == null) {
                                    holder.setError("Can't load page!");
                                } else {
                                    mangaPage.pageLoaded(bitmap.getWidth(), bitmap.getHeight());
                                    // Saved zoom and pan are restored first; the horizontal reader
                                    // then moves the page to its top.
                                    mangaPage.applyProps(holder.zoomView);

                                    if (!isVerticalReader) {
                                        holder.zoomView.zoomControl.setPageToTop(true);
                                    }

                                    // The holder's layout height follows the zoom view's internal
                                    // height before the container is redrawn.
                                    if (holder.lp != null)
                                        holder.lp.height = holder.zoomView.getInternalHeight();
                                    redrawViewPager();
                                }
                            }
                        }
                );
            } else {
                holder.setEmpty();
            }

            // A page in state 3 shows the message at once; a decode that finishes later replaces
            // it through imageLoaded.
            if (mangaPage.isErrorLoading()) {
                holder.setError("Can't load page!");
            }
        }
    }

    /**
     * Empty here; called after a page's image is placed.
     */
    protected void redrawViewPager() {

    }

    /**
     * One entry in pages: a chapter page or an ad entry, with its load state, image size and saved
     * zoom and pan, so a page looks the same when it is rebound.
     */
    public static class MangaPage {
        /**
         * Index within the chapter's pages, not the position in pages.
         */
        final int index;
        final ChapterItem chapter;
        private final PageItem page;
        final boolean isAd;
        View view;
        // 1 - not loaded, 2 - loaded, 3 - error
        int state = 0;

        int width;
        int height;

        /**
         * Nullable: null means nothing was saved, and applyProps then keeps the zoom view's own
         * values.
         */
        Float aspectQuotient;
        Float zoom;
        /**
         * Both pans default to 0.5, which clearProps also restores.
         */
        float panX = 0.5f;
        float panY = 0.5f;

        public MangaPage(int index, PageItem page, ChapterItem chapter, boolean isAd) {
            this.index = index;
            this.page = page;
            this.chapter = chapter;
            this.isAd = isAd;
        }

        /**
         * zoom becomes 1 rather than null, so a later applyProps applies zoom 1 while the aspect
         * quotient is left as the view has it.
         */
        public void clearProps() {
            aspectQuotient = null;
            zoom = 1F;
            panX = 0.5f;
            panY = 0.5f;
        }

        public void pageLoaded(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Aspect and zoom are set before update, and pan only after it.
         */
        public void applyProps(ImageZoomView zoomView) {
            if (aspectQuotient != null) {
                zoomView.zoomControl.getAspectQuotient().set(aspectQuotient);
                zoomView.zoomControl.postFitPage = -1;
            }
            if (zoom != null) {
                zoomView.zoomControl.getZoomState().setZoom(zoom);
            }
            zoomView.zoomControl.update(null, null);
            zoomView.zoomControl.getZoomState().setPanX(panX);
            zoomView.zoomControl.getZoomState().setPanY(panY);
        }

        /**
         * Saves values only for a loaded page (state 2); otherwise the earlier values stay.
         */
        public void loadProps(ImageZoomView mZoomView) {
            if (isLoaded()) {
                aspectQuotient = mZoomView.zoomControl.getAspectQuotient().get();

                zoom = mZoomView.zoomControl.getZoomState().getZoom();
                panX = mZoomView.zoomControl.getZoomState().getPanX();
                panY = mZoomView.zoomControl.getZoomState().getPanY();
            }
        }

        public boolean isErrorLoading() {
            return state == 3;
        }

        public boolean isNotLoadingLoading() {
            return state == 1;
        }

        public boolean isLoaded() {
            return state == 2;
        }

        /**
         * Shows "ad" or a 1-based position: index 0 in a 12-page chapter gives "1/12".
         */
        public void setPageNum(TextView textView) {
            if (isAd) {
                textView.setText("ad");
            } else {
                textView.setText(String.format("%d/%d", index + 1, chapter.pages.size()));
            }
        }
    }

    /**
     * State of the image in a ViewHolder; getThisPagePlaced treats only empty differently from the
     * rest.
     */
    enum PagePlaced {
        empty,
        loading,
        placed,
        error
    }

    /**
     * Views of one inflated page layout, stored as the view's tag so a recycled view is rebound
     * without lookups; pageUri records which file it shows or is loading.
     */
    public static class ViewHolder {
        final View view;
        final BitmapHackFactory bitmapFactory;
        final ImageZoomView zoomView;
        final ImageButton prevPage, nextPage;
        final TextView pageNum;
        final View viewLoading, progressLoading;
        final TextView textLoading;
        final RelativeLayout layoutAds;

        PagePlaced pagePlacedState = PagePlaced.empty;
        String pageUri;
        boolean isVerticalReader = false;
        ViewGroup.LayoutParams lp;

        public ViewHolder(View view, ViewGroup viewPager, BitmapHackFactory bitmapFactory, boolean isVerticalReader) {
            this.view = view;
            this.bitmapFactory = bitmapFactory;
            this.isVerticalReader = isVerticalReader;

            zoomView = (ImageZoomView) view.findViewById(R.id.zoomview);
            ZoomControls zoomCtrls = (ZoomControls) view.findViewById(R.id.zoom_ctrls);
            prevPage = (ImageButton) view.findViewById(R.id.bt_page_prev);
            nextPage = (ImageButton) view.findViewById(R.id.bt_page_next);
            pageNum = (TextView) view.findViewById(R.id.tv_page_number);
            viewLoading = view.findViewById(R.id.view_loading);
            progressLoading = viewLoading.findViewById(R.id.progress);
            textLoading = (TextView) viewLoading.findViewById(R.id.text_title);
            layoutAds = (RelativeLayout) view.findViewById(R.id.layout_ads);

            // long press
            zoomView.mZoomListener = new LongPressZoomListener(view.getContext());
            zoomView.mZoomListener.setZoomControl(zoomView.zoomControl);

            // Uses the container's height at creation, so the minimum is 0 if the container has no
            // height yet.
            view.setMinimumHeight(viewPager.getHeight() / DEFAULT_PAGE_DIV);

            // Hide zoom controls
            zoomCtrls.setVisibility(View.INVISIBLE);

            // A new holder starts empty, with the loading view shown.
            setEmpty();
        }

        /**
         * True when the holder shows, is loading or failed on the same path; an empty holder never
         * counts.
         */
        public boolean getThisPagePlaced(String pageURI) {
            return pagePlacedState != PagePlaced.empty && pageURI.equals(pageUri);
        }

        /**
         * The old bitmap is handed back to the factory before the new one is set; a null bitmap
         * leaves the holder empty.
         */
        public void setBitmap(final Bitmap bm2) {
            bitmapFactory.free(zoomView.getBitmap());
            zoomView.setImage(bm2);
            pagePlacedState = bm2 != null ? PagePlaced.placed : PagePlaced.empty;

            viewLoading.setVisibility(View.GONE);
        }

        public void setEmpty() {
            pagePlacedState = PagePlaced.empty;

            viewLoading.setVisibility(View.VISIBLE);
            progressLoading.setVisibility(View.VISIBLE);
            textLoading.setText(R.string.process_loading);
        }

        /**
         * Shows the same views as setEmpty; the two differ only in state, which decides
         * getThisPagePlaced.
         */
        public void setLoading() {
            pagePlacedState = PagePlaced.loading;

            viewLoading.setVisibility(View.VISIBLE);
            progressLoading.setVisibility(View.VISIBLE);
            textLoading.setText(R.string.process_loading);
        }

        /**
         * The error hides the progress indicator but keeps the loading view and its text visible.
         */
        public void setError(String message) {
            pagePlacedState = PagePlaced.error;

            viewLoading.setVisibility(View.VISIBLE);
            textLoading.setText("Error: " + message);
            progressLoading.setVisibility(View.GONE);
        }

        /**
         * Reads display preferences from WatchActivity's statics; the vertical reader always uses
         * fit mode 3 instead of the preference.
         */
        public void settingsVisuals() {
            pageNum.setVisibility(WatchActivity.PrefShowPageNum ? View.VISIBLE : View.INVISIBLE);

            if (isVerticalReader)
                zoomView.zoomControl.setFitPage(3);
            else
                zoomView.zoomControl.setFitPage(WatchActivity.getFitPage());

            view.setBackgroundColor(Color.parseColor(WatchActivity.PrefBackgroundColor));
        }
    }
}
