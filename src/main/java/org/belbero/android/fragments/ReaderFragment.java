/*
 * Shows one manga page at a time in a zoomable image view, with a page counter, arrow buttons and
 * zoom buttons whose visibility follows WatchActivity preferences. openChapter either opens the
 * page directly for folder chapters or starts a ChapterLoaderTask. The task reports back through
 * onChapterLoadingListener, which opens a page only if it still belongs to the current chapter and
 * page. openPage is the central path: it moves to another chapter when the index is out of range,
 * frees the shown bitmap, then decodes the stored file or starts a PageLoaderTask. At most one
 * chapter loader and one page loader run at a time.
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
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.sonyericsson.zoom.DynamicZoomControl;
import com.sonyericsson.zoom.ImageZoomView;
import com.sonyericsson.zoom.LongPressZoomListener;

import org.belbero.android.DownloadService;
import org.belbero.android.R;
import org.belbero.android.activity.WatchActivity;
import org.belbero.android.helpers.ChapterLoaderTask;
import org.belbero.android.helpers.PageLoaderTask;
import org.belbero.android.items.ChapterItem;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.ParserSDCard;

public class ReaderFragment extends BaseReaderFragment {

	public static final String TAG = "ReaderFragment";

	private ImageButton nextPageButton;
	private ImageButton prevPageButton;
	private ZoomControls zoomCtrls;

	private TextView pageNumText;

	int loadedPageIndex = -1;
	String waitLoadingPage;

	private ChapterLoaderTask.OnChapterLoadingListener onChapterLoadingListener = new ChapterLoaderTask.SimpleChapterLoadingListener() {
		@Override
		public void setPageState(long chapterId, int page, int state) {
		}

		@Override
		public void showPage(long chapterId, Bitmap bitmap, int page) {
			// Results for a chapter or page that is no longer current are ignored, so a late
			// bitmap never replaces the page on screen.
			if(chapterId == currentChapter.id && currentChapter.pageIndex == page) {
				showLoadingView(false);
				endLoadPage(page, bitmap);
				updatePageNum(page);
			}
		}

		@Override
		public void endReadChapterAfterCancel(long chapterId) {
			// All bitmaps are freed for any cancelled chapter; the end-of-read handling runs only
			// for the current one.
			bitmapFactory.freeAll();
			if(chapterId == currentChapter.id) {
				endReadChapter();
				DownloadService.announceDownloadFinish(activity, 0, 0);
			}
		}

		@Override
		public void somePageWasDownloaded(long chapterId) {
			if(chapterId == currentChapter.id) mSomePageWasDownloaded = true;
		}

		@Override
		public void loadPages(long chapterId, ChangeChapterRule rule) {
			// toFirstPage has no break and falls into byIndex. byIndex resets a saved position on
			// the last page to the start: with 10 pages and index 9, reading resumes at 0. A
			// one-page chapter keeps index 0. toLastPage on an empty list gives -1.
			switch (rule) {
				case toFirstPage:
					currentChapter.pageIndex = 0;
				case byIndex:
					int count = currentChapter.pages.size();
					if (count > 1 && currentChapter.pageIndex == count - 1) {
						currentChapter.pageIndex = 0;
					}
					break;
				case toLastPage:
					currentChapter.pageIndex = currentChapter.pages.size() - 1;
					break;
			}
		}

		@Override
		public void announcePageLoaded(boolean success, int page, String file, int width, int height, long chapterId) {
			// Only the page the user is waiting for is acted on. A failure shows a toast with the
			// zero-based index.
			if (page == currentChapter.pageIndex) {
				showLoadingView(false);
				showReadingDirPopUpIfNeeded(false);

				if (success)
					openPage(page);
				else {
					Toast.makeText(app.getApplicationContext(), "Can't load page " + page, Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.reader, null);

		initCtrls(contentView);
		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		settingsVisuals();
	}

	/**
	 * Kept so the listener can be applied even if setOnTouchListener is called before initCtrls
	 * has created zoomView.
	 */
	View.OnTouchListener onTouchListener;
	private void initCtrls(View v) {
		zoomView = (ImageZoomView)v.findViewById(R.id.zoomview);

		// The zoom listener and the view both use the same control; the view takes the control's
		// state and gives it its aspect quotient.
		zoomView.zoomControl = new DynamicZoomControl();
		zoomView.mZoomListener = new LongPressZoomListener(activity);
		zoomView.mZoomListener.setZoomControl(zoomView.zoomControl);

		zoomView.setZoomState(zoomView.zoomControl.getZoomState());
		zoomView.setOnTouchListenerEx(onTouchListener);
		zoomView.zoomControl.setAspectQuotient(zoomView.getAspectQuotient());
		zoomView.setAllowBigPageCompatibility(new ImageZoomView.OnGetBigPageOffset() {
			@Override
			public int getBigPageOffset() {
				return 0;
			}
		});

		zoomCtrls = (ZoomControls)v.findViewById(R.id.zoom_ctrls);

		pageNumText = (TextView)v.findViewById(R.id.tv_page_number);
		nextPageButton = (ImageButton)v.findViewById(R.id.bt_page_next);
		prevPageButton = (ImageButton)v.findViewById(R.id.bt_page_prev);

		prevPageButton.setOnClickListener(onNextPrevPageClick);
		nextPageButton.setOnClickListener(onNextPrevPageClick);

		zoomCtrls.setOnZoomInClickListener(onZoomInClick);
		zoomCtrls.setOnZoomOutClickListener(onZoomOutClick);
	}

	public void settingsVisuals() {
		pageNumText.setVisibility(WatchActivity.PrefShowPageNum ? View.VISIBLE : View.INVISIBLE);
		zoomCtrls.setVisibility(WatchActivity.PrefZoomCtrls ? View.VISIBLE : View.INVISIBLE);
		nextPageButton.setVisibility(WatchActivity.PrefUseArrowsButtons ? View.VISIBLE : View.INVISIBLE);
		prevPageButton.setVisibility(WatchActivity.PrefUseArrowsButtons ? View.VISIBLE : View.INVISIBLE);

		zoomView.zoomControl.fitPage = WatchActivity.getFitPage();
		contentView.setBackgroundColor(Color.parseColor(WatchActivity.PrefBackgroundColor));
	}

	@Override
	public void openChapter(ChapterItem chapter, BaseReaderFragment.ChangeChapterRule rule) {
		super.openChapter(chapter, rule);

		currentChapter = chapter;
		// readKind is 2 for a chapter already downloaded for this parser and 1 otherwise.
		readKind = chapter.checkDownload(currentManga.parserId) ? 2 : 1;
		actionBar.setTitle(chapter.title);
		// Folder chapters (parser 5376, id Long.MAX_VALUE) open their page directly, without a
		// chapter loader.
		if(chapter.id == Long.MAX_VALUE && currentManga.parserId == ParserSDCard.ID) {
			openPage(chapter.pageIndex);
		} else {
			// An earlier chapter loader still running is cancelled, so two chapters never load at
			// once.
			if (loaderChapter != null && loaderChapter.getStatus() == AsyncTask.Status.RUNNING) {
				Log.i(TAG, "*** Was running thread for prev Chapter ***");
				loaderChapter.cancel(true);
			}

			showLoadingView(true);
			// The shown bitmap is taken before setHoldDraw and freed afterwards; System.gc then
			// asks for its memory back before the new chapter loads.
			Bitmap bmp = zoomView.getBitmap();
			zoomView.setHoldDraw();
			bitmapFactory.free(bmp);
			System.gc();

			loaderChapter = new ChapterLoaderTask(parser, currentManga, chapter, rule, onChapterLoadingListener);
			loaderChapter.execute((ChapterItem) chapter.getClone(currentManga));
		}
	}

	@Override
	public void refreshPage() {
		if(currentChapter != null) openPage(currentChapter.pageIndex);
	}

	@Override
	public Bitmap getBitmapPage() {
		return zoomView.getBitmap();
	}

	@Override
	public void nextPage(boolean next) {
		// The index from getNextPageIndex may fall outside the chapter; openPage then moves to the
		// neighbouring chapter.
		int n = getNextPageIndex(currentChapter.pageIndex, next);
		openPage(n);
    }

	public void openPage(int index) {
		if(index >= 0 && index < currentChapter.pages.size()) {
			changePage(currentChapter.pageIndex, index);
			currentChapter.setPageIndex(index);
			// Opening the last page marks the chapter read and syncs that state.
			if(index == currentChapter.pages.size() - 1) {
				app.globalData.setReadChapterAndSync(currentManga, currentChapter, true);
			}

			PageItem page = currentChapter.pages.get(currentChapter.pageIndex);

			Bitmap bmp = zoomView.getBitmap();
			zoomView.setHoldDraw();
			bitmapFactory.free(bmp);
			System.gc();

			// loading or complete?
			String fn = currentChapter.storeDir + page.PageName;
			// A page with no data, or whose file is missing from the chapter's store directory, is
			// fetched by a page loader.
			if(page.IsEmpty() || ! GlobalFilesUtils.existBitmap(fn)) {
				startLoadPage(page, currentChapter.pageIndex);
			} else {
				// If the chapter loader is writing this exact file right now, the page is recorded
				// in waitLoadingPage and the loading view is shown instead of decoding it now.
				if((ChapterLoaderTask.loadingPage != null) && (fn.equals(ChapterLoaderTask.loadingPage))) {
					waitLoadingPage = fn;
					showLoadingView(true);
				} else
					endLoadPage(index, ChapterLoaderTask.getBitmapPage(parser, currentChapter, page, bitmapFactory, onChapterLoadingListener, onHttpHeaderSet));
			}

			updatePageNum(currentChapter.pageIndex);

		} else {
			// Past the end goes to the next chapter's first page; below zero goes back to the
			// previous chapter's last page.
			nextChapter(index >= currentChapter.pages.size(), index < 0 ? ChangeChapterRule.toLastPage : ChangeChapterRule.toFirstPage);
		}
	}

	public void updatePageNum(int pageIndex) {
		// Shown one-based: index 0 in a 12-page chapter reads "1 / 12".
		pageNumText.setText(String.format("%d / %s", (pageIndex + 1), currentChapter.pages.size()));
	}

	public boolean startLoadPage(PageItem page, int pageIndex) {
		// Only one page loader runs at a time. A running one for another page is cancelled before
		// the new one starts; one for this page is left running.
		if(loaderPage != null && loaderPage.getStatus() == AsyncTask.Status.RUNNING) {
			if(loaderPage.getPageIndex() == pageIndex)
				return false;
			loaderPage.cancel(true);
		}
		showLoadingView(true);
		loaderPage = new PageLoaderTask(app, parser, currentChapter, pageIndex, onChapterLoadingListener);
		loaderPage.execute(page.getClone());

		return true;
	}

	void endLoadPage(int page, Bitmap bmp) {
		// Records which page index the zoom view now shows.
		loadedPageIndex = page;
		zoomView.setImage(bmp);
	}

	@Override
	public void setOnTouchListener(View.OnTouchListener onTouchListener) {
		this.onTouchListener = onTouchListener;
		if(zoomView != null) zoomView.setOnTouchListenerEx(onTouchListener);
	}

	private View.OnClickListener onZoomInClick = new View.OnClickListener() {
		public void onClick(View v) {
			// A factor of 1.5 zooms in about the view's centre (0.5, 0.5).
			zoomView.zoomControl.zoom(1.5f, 0.5f, 0.5f);
			zoomView.zoomControl.startFling(0.0f, 0.0f, true);
		}
	};

	private View.OnClickListener onZoomOutClick = new View.OnClickListener() {
		public void onClick(View v) {
			// A factor of 0.5 halves the zoom about the same centre.
			zoomView.zoomControl.zoom(0.5f, 0.5f, 0.5f);
			zoomView.zoomControl.startFling(0.0f, 0.0f, true);
		}
	};

	private View.OnClickListener onNextPrevPageClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Both arrow buttons share this listener; the next button goes forward and any other
			// view goes back.
			nextPage(v == nextPageButton);
		}
	};
}
