/*
 * Abstract base for the manga reader screens. It holds the current manga, chapter and parser, the
 * chapter and page loader tasks, and an optional ad view; subclasses supply page display and
 * navigation. loadManga resolves the parser and opens the first chapter, nextChapter and
 * keepDownloadedProc walk the manga's chapter list through getNextPrevChapter, and endReadChapter
 * cancels the loaders, deletes chapter files by read kind and preferences, saves, and queues
 * downloads of the following chapters. onResume and onPause start and stop reading statistics and
 * save state, and onDestroy tears everything down.
 */
package org.belbero.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.sonyericsson.zoom.ImageZoomView;

import java.net.HttpURLConnection;

import org.belbero.android.ApplicationEx;
import org.belbero.android.DownloadService;
import org.belbero.android.activity.WatchActivity;
import org.belbero.android.helpers.AdsHelper;
import org.belbero.android.helpers.ChapterLoaderTask;
import org.belbero.android.helpers.PageLoaderTask;
import org.belbero.android.helpers.PrefsStoreHelper;
import org.belbero.android.helpers.ReadDirHelper;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.ServiceTask;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.common.android.ViewHelper;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.parser.ContentBrowser;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserSDCard;

public abstract class BaseReaderFragment extends Fragment {

    /**
     * Read modes checked by endReadChapter to decide whether a finished chapter's files are
     * deleted.
     */
    public static final int READ_KIND_AUTO = 0;
    public static final int READ_KIND_ONLINE = 1;
    public static final int READ_KIND_OFFLINE = 2;

    public enum ChangeChapterRule {byIndex, toLastPage, toFirstPage};

    public static final String TAG = "BaseReaderFragment";

    /**
     * All bitmaps made through this factory are released in onDestroy.
     */
    protected BitmapHackFactory bitmapFactory = new BitmapHackFactory(false);

    public ViewHelper.LoadingViewer loadingViewer;

    /**
     * Adds the ad only if it is not already in a container and ads are enabled. The container is
     * recorded so removeAdViewIfNeeded detaches it from the same parent.
     */
    protected void placeAdViewIfNeeded(ViewGroup layoutAds) {
        if (adViewParent == null && adView != null && AdsHelper.showAds) {
            layoutAds.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams adsParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // -1 is RelativeLayout.TRUE for this rule.
            adsParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            layoutAds.addView(adView, adsParams);
            adViewParent = layoutAds;
        }
    }

    protected void removeAdViewIfNeeded(ViewGroup layoutAds) {
        // The container is always hidden. The ad is detached and a new one requested only when
        // this container holds it.
        layoutAds.setVisibility(View.GONE);
        if (adView != null && adViewParent == layoutAds && AdsHelper.showAds) {
            adViewParent = null;
            AdsHelper.requestNewAd(adView);
            layoutAds.removeView(adView);
        }
    }

    public void onDoubleTap(View view, MotionEvent event) {}

    public void showReadingDirPopUpIfNeeded(boolean isVertical) {
        // The reading-direction hint is shown at most once per fragment instance and only after
        // contentView exists.
        if (contentView != null && !alreadyShowPopUp) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ReadDirHelper.makeReadDirLayout((ViewGroup)contentView, inflater, isRightToLeft(), isVertical);
            alreadyShowPopUp = true;
        }
    }

    public void onConfigChanged() {

    }

    /**
     * Starts as READ_KIND_AUTO.
     */
    protected int readKind = 0;
    /**
     * Cleared at the end of each chapter; with READ_KIND_AUTO it picks which deletion branch
     * applies.
     */
    protected boolean mSomePageWasDownloaded = false;

    public View contentView;
    public ActionBar actionBar;
    boolean alreadyShowPopUp = false;

    public abstract void setOnTouchListener(View.OnTouchListener touchListener);

    public abstract Bitmap getBitmapPage();

    public abstract void nextPage(boolean nextScroll);

    public abstract void refreshPage();

    protected ChapterLoaderTask loaderChapter;
    protected PageLoaderTask loaderPage;

    public ChapterItem currentChapter;
    public MangaItem currentManga;

    public ImageZoomView zoomView;

    protected Activity activity; //for context
    protected AdView adView;
    protected ViewGroup adViewParent;

    protected ApplicationEx app; //for application context

    protected ParserClass parser;

    /**
     * Adds the parser's cookies and a Referer of the encoded chapter directory to each page
     * request. Needs parser and currentChapter to be set.
     */
    protected ImageDownloader.OnHttpHeaderSet onHttpHeaderSet = new ImageDownloader.OnHttpHeaderSet() {
        @Override
        public void setHttpProperty(HttpURLConnection httpCon) {
            parser.setCookieContent(httpCon);
            httpCon.setRequestProperty("Referer", GlobalLinksUtils.getEncodeUrl(currentChapter.linkDir));
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.app = (ApplicationEx) activity.getApplication();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The page loader is cancelled first. A running chapter loader is told to end the read
        // itself after it finishes; otherwise the read ends here and a finished download state is
        // announced.
        if (loaderPage != null && loaderPage.getStatus() == AsyncTask.Status.RUNNING) {
            loaderPage.cancel(true);
            loaderPage = null;
        }
        if (loaderChapter != null && loaderChapter.getStatus() == AsyncTask.Status.RUNNING) {
            loaderChapter.endReadAfterFinish = true;
            loaderChapter.cancel(true);
            loaderChapter = null;
        }
        else {
            endReadChapter();
            DownloadService.announceDownloadFinish(activity, 0, 0);
        }

        bitmapFactory.freeAll();

        if (adView != null) adView.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Counting restarts only once a manga has been loaded.
        if (currentManga != null) app.statListening.startCount(currentManga);
        if (adView != null) adView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stats stop and the current manga and chapter are saved on every pause.
        app.statListening.stopCount();
        app.globalData.saveMangaIfNeed(currentManga);
        app.globalData.saveChapterIfNeed(currentChapter);
        if (adView != null) adView.pause();
    }

    /**
     * The parser is resolved before openChapter, since the chapter loaders and the HTTP headers
     * depend on it.
     */
    public void loadManga(MangaItem item, ChapterItem chapter) {
            app.statListening.startCount(item);
            parser = app.Parsers.getParserByLocalId(item.parserId);
            currentManga = item;
            openChapter(chapter, ChangeChapterRule.byIndex);
    }

    public boolean isRightToLeft() {
        // && binds tighter than ||: the per-manga flag counts only when the preference is
        // "by_manga", and then currentManga must be non-null.
        return WatchActivity.PrefReadingDir.equals("right_to_left") ||
                WatchActivity.PrefReadingDir.equals("by_manga") && currentManga.ReadIsRightToLeft;
    }

    /**
     * Right to left inverts direction. Example: at position 4, next gives 3 in right-to-left and 5
     * otherwise.
     */
    protected int getNextPageIndex(int position, boolean isNext) {
        return isRightToLeft() ?
                (isNext ? position - 1 : position + 1) :
                (isNext ?  position + 1 : position - 1);
    }

    public void openChapter(ChapterItem chapter, ChangeChapterRule rule) {
        if (chapter != null && activity instanceof WatchActivity)
            ((WatchActivity)activity).chapterId = chapter.id;
    }

    /**
     * When there is no neighbouring chapter, nothing happens and the current chapter stays open.
     */
    public void nextChapter(boolean next, ChangeChapterRule rule) {
        ChapterItem chapter;
        if (next) chapter = getNextPrevChapter(currentChapter.id, true);
        else chapter = getNextPrevChapter(currentChapter.id, false);
        if (chapter != null) {
            endReadChapter();
            app.statListening.incChapters();
            openChapter(chapter, rule);
        }
    }

    protected void endReadChapter() {
        endReadChapter(currentChapter, true);
    }

    protected void endReadChapter(ChapterItem currentChapter, boolean flag) {
        // Only when flag is true are the running loaders cancelled before files are handled.
        if (flag) {
            if (loaderPage != null && loaderPage.getStatus() == AsyncTask.Status.RUNNING) {
                loaderPage.cancel(true);
                loaderPage = null;
            }
            if (loaderChapter != null && loaderChapter.getStatus() == AsyncTask.Status.RUNNING) {
                loaderChapter.cancel(true);
                loaderChapter = null;
            }
        }
        if (currentChapter != null) {
            Log.d("BaseReaderFragment", "endReadChapter - "+currentChapter.title);

            // Offline reading, or auto mode with nothing downloaded, deletes files only if
            // delete-after-read is on and the chapter is read. SD-card manga also need
            // PrefDeleteAddFromSD.
            if (readKind == BaseReaderFragment.READ_KIND_OFFLINE || (readKind == READ_KIND_AUTO && !mSomePageWasDownloaded)) {
                //when offline only or some local (only offline) file was opened
                if (ApplicationEx.getPrefDeleteAfterReadChapter(currentManga) && currentChapter.isRead) {
                    if (currentManga.parserId != ParserSDCard.ID || ApplicationEx.PrefDeleteAddFromSD) {
                        Log.i("BaseReaderFragment", "*** Remove all files ***");
                        currentChapter.remove(currentManga.parserId);
                    }
                }
            }
            else if (readKind == READ_KIND_ONLINE || (readKind == READ_KIND_AUTO && mSomePageWasDownloaded)) {
                //when only online
                Log.i("BaseReaderFragment", "*** Remove all files ***");
                currentChapter.remove(currentManga.parserId);
            }
            mSomePageWasDownloaded = false;

            app.globalData.saveChapterIfNeed(currentChapter);
            // Runs after saving, so the read state it checks is the one just stored.
            keepDownloadedProc();
        }
    }

    public void changePage(int oldPos, int newPos) {
        if (currentChapter == null) return;

        // Only forward moves count, and never for ContentBrowser parsers. The cast assumes the
        // host is a WatchActivity.
        if (!(parser instanceof ContentBrowser) && oldPos < newPos) {
            // Social buttons show within the last three pages. Example: 20 pages gives 17, so
            // positions 17 to 19 show them; 3 pages or fewer gives at most 0, so they never show.
            int sumPage = currentChapter.pagesCount - 3;

            //send info to activity
            ((WatchActivity)activity).showSocialButtons(sumPage > 0 && newPos >= sumPage);
        }
    }

    protected void keepDownloadedProc() {
        // Nothing is queued unless the chapter is read, downloading is allowed and the preference
        // is not "none".
        if (currentManga == null || currentChapter == null || !currentChapter.isRead ||
                !ApplicationEx.getCanDownload(activity) ||
                ApplicationEx.prefKeepDownloaded.equals("none")) return;

        int numbers;
        // Preference entries 1, 2 and 3 map to 1, 3 and 5 chapters ahead; any other value means
        // 10.
        if (ApplicationEx.prefKeepDownloaded.equals(PrefsStoreHelper.KEEP_DOWNLOADED[1]))
            numbers = 1;
        else if (ApplicationEx.prefKeepDownloaded.equals(PrefsStoreHelper.KEEP_DOWNLOADED[2]))
            numbers = 3;
        else if (ApplicationEx.prefKeepDownloaded.equals(PrefsStoreHelper.KEEP_DOWNLOADED[3]))
            numbers = 5;
        else
            numbers = 10;

        ChapterItem ch = currentChapter;
        // Walks forward up to numbers chapters, stopping at the last one. Only unread chapters
        // that are neither downloaded nor already downloading are queued.
        for (int i = 0; i < numbers; i++) {
            ch = getNextPrevChapter(ch.id, true);
            if (ch == null) break;
            else if (!ch.isRead && !ch.checkDownload(currentManga.parserId) &&
                     !DownloadService.isChapterDownloading(ch.id)) {
                DownloadService.startDownloading(activity, new ServiceTask(currentManga, ch));
            }
        }
    }

    protected ChapterItem getNextPrevChapter(long currentID, boolean isNext) {
        // The Long.MAX_VALUE guard is applied to the manga and to currentChapter, not to
        // currentID.
        if (currentManga.id != Long.MAX_VALUE && currentChapter.id.longValue() != Long.MAX_VALUE) {
            int nextIndex = -1;
            for (int i=0; i< currentManga.Chapters.size(); i++) {
                BaseChapterItem ch = currentManga.Chapters.get(i);
                if (ch.id.longValue() == currentID) {
                    nextIndex = i;
                    break;
                }
            }
            // Next needs currentID to be found and not last. Previous needs an index of 1 or more;
            // an id that is not found gives -1, so -2 also returns null. Example: with 5 chapters
            // and the id at index 4, next returns null.
            if (isNext && (nextIndex < 0 || nextIndex+1>=currentManga.Chapters.size()) ||
               !isNext && nextIndex-1<0) return null;

            // The neighbour is loaded fresh from the database by its id and the manga hash, not
            // taken from the in-memory list.
            ChapterItem chapterItem = app.DBAdapter.getChapterById(currentManga.Chapters.get(isNext ? nextIndex + 1 : nextIndex - 1).id, currentManga.mhash);
            return chapterItem;
        }
        return null;
    }

    public void showLoadingView(boolean show) {
        if (loadingViewer != null) {
            if (show) loadingViewer.begin();
            else
                try {
                    // A failure while ending the loading view is printed and not propagated.
                    loadingViewer.end();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }
}
