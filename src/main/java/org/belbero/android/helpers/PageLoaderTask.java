/*
 * Downloads and measures one page of a chapter on a background thread and reports the result to a
 * chapter-loading listener. doInBackground calls ChapterLoaderTask.downloadPage with this task as
 * the header hook, then reads the image bounds. It sends results as coded publishProgress calls,
 * which onProgressUpdate unpacks on the UI thread.
 */
package org.belbero.android.helpers;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.net.HttpURLConnection;

import org.belbero.android.ApplicationEx;
import org.belbero.android.items.ChapterItem;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.ParserClass;

public class PageLoaderTask extends AsyncTask<PageItem, Object, Void> implements ImageDownloader.OnHttpHeaderSet {
    public static String TAG = "PageLoaderTask";
	private final ChapterItem readChapter;
	final BitmapFactory.Options imageOptions = new BitmapFactory.Options();
	private final int pageIndex;
	private final ParserClass parser;
	private final PageItem readPage;
	final ChapterLoaderTask.OnChapterLoadingListener onChapterLoadingListener;

	public PageLoaderTask(
			ApplicationEx app,
			ParserClass parser, 
			ChapterItem readChapter, 
			int pageIndex,
			ChapterLoaderTask.OnChapterLoadingListener onChapterLoadingListener) {
		this.parser = parser;
		this.readChapter = readChapter;
		// pageIndex must be a valid index into readChapter.pages.
		this.readPage = readChapter.pages.get(pageIndex);
		this.pageIndex = pageIndex;
		this.onChapterLoadingListener = onChapterLoadingListener;
	}

	/**
	 * From Honeycomb on, plain execute runs tasks one at a time, so the thread pool lets several
	 * pages download in parallel.
	 */
	@SuppressLint("NewApi")
	public void execute(PageItem p) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		    super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,p);
		else
			super.execute(p);		
	}

	public int getPageIndex() {
		return this.pageIndex;
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		int id = (Integer)values[0];
		switch(id) {
		case 1:	onChapterLoadingListener.announcePageLoaded(
				(Boolean)values[1],
				this.pageIndex, 
				(String)values[2], 
				(Integer)values[3], 
				(Integer)values[4],
				this.readChapter.id);
		break;
		case 3: this.readPage.setLink((String)values[1]);
		break;
		case 5: onChapterLoadingListener.setPageState(readChapter.id, (Integer)values[1], (Integer)values[2]);
		break;
		}
	}

	@Override
	protected Void doInBackground(PageItem... params) {
	    Log.i(TAG,"doInBackground.begin");

		PageItem page = params[0];

		// Checked before the download, so a link is published only for a page that had none.
		boolean pageLinkEmpty = page.IsEmpty();

		String[] fns = ChapterLoaderTask.downloadPage(
				parser, readChapter, page, false, onChapterLoadingListener,this);

		// State 2 after a successful download, 3 when downloadPage returned null.
		publishProgress(5,pageIndex,fns == null? 3:2);

		if(fns != null && pageLinkEmpty) {
			publishProgress(3,page.getLink());
		}

		boolean hasFns = fns != null;

		// On failure the bounds are not read, so the width and height reported below are whatever
		// imageOptions already held.
		if(hasFns)
			ChapterLoaderTask.loadPageBounds(parser, readChapter, page, imageOptions);

		publishProgress(1,
				hasFns,
				readChapter.storeDir + page.PageName, 
				imageOptions.outWidth,
				imageOptions.outHeight);

		System.gc();
		return null;
	}

	@Override
	public void setHttpProperty(HttpURLConnection httpConnection) {
		parser.setCookieContent(httpConnection);
		httpConnection.setRequestProperty("Referer", GlobalLinksUtils.getEncodeUrl(readChapter.linkDir));
	}
}
