package org.belbero.android;

import android.content.Context;
import android.content.Intent;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.belbero.android.activity.DownloadQueueActivity;
import org.belbero.android.activity.ReportDownloadActivity;
import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.ServiceTask;
import org.belbero.android.service.NetworkMonitorService;
import org.belbero.android.sys.UriHelper;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.items.HashHelper;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.ContentBrowser;
import org.welvovan.mangawatchman.parser.ParserClass;

public class DownloadService extends BaseService {
	private static final String TAG = "DownloadService";

	public static boolean PrefUseSoundNotification = false;

	private static volatile boolean StopWork = false;

	public static final int DOWNLOAD_RESULT_SUCCESS = R.string.msg_download_success;
	public static final int DOWNLOAD_RESULT_CANCEL = R.string.msg_download_cancel;
	public static final int DOWNLOAD_RESULT_NOT_CONNECT = R.string.msg_download_not_connect;
	public static final int DOWNLOAD_RESULT_NOT_WIFI = R.string.msg_download_not_wifi;
	public static final int DOWNLOAD_RESULT_NO_SPACE = R.string.msg_download_not_space;
	public static final int DOWNLOAD_RESULT_NOT_LOAD = R.string.msg_download_not_load;
	public static final int DOWNLOAD_RESULT_NOT_DOWNLOAD = R.string.msg_download_not_download;
	public static final int DOWNLOAD_RESULT_UNKN = R.string.msg_download_unkn_error;

	public static final int NOTIFY_ID = 256;

	public static final String DOWNLOAD_PROGRESS = "DOWNLOAD_PROGRESS";
	public static final String KEY_PROGRESS = "PROGRESS";
	public static final String KEY_MAX_PROGRESS = "MAX";

	public static final String DOWNLOAD_FINISH = "DOWNLOAD_FINISH";

	public static final String REPORT_FILE = StorageHelper.MainAppDir + "download-report.html";

	public static ArrayList<ServiceTask> taskQueue=new ArrayList<ServiceTask>();

	public static ServiceTask CurrentTask;

	public static volatile boolean DownloadingPause = false;
	/** This service's own busy flag: the base one is set by the update and sync services too. */
	static volatile boolean BusyWork = false;

	static final Object semaphore = new Object();

	public static class DownloadReportMaker {
		public static final String TAG="DownloadReportMaker";

		private static final String KEY_REPORT_TITLE = "{REPORT_TITLE}";
		private static final String KEY_REPORT_SUCCESS_TITLE = "{REPORT_SUCCESS}";
		private static final String KEY_REPORT_SUCCESS_VALUE = "{success_downloading}";
		private static final String KEY_REPORT_ERROR_TITLE = "{REPORT_ERROR}";
		private static final String KEY_REPORT_ERROR_VALUE = "{error_downloading}";
		private static final String KEY_REPORT_CANCEL_TITLE = "{REPORT_CANCEL}";
		private static final String KEY_REPORT_CANCEL_VALUE = "{cancel_downloading}";

		public static class DownloadTask {
			public final ServiceTask task;
			public int resultDownloading;

			public DownloadTask(ServiceTask task, int result_downloading) {
				this.task=task;
				this.resultDownloading = result_downloading;
			}
		}

		private ArrayList<DownloadTask> tasks=new ArrayList<DownloadTask>();

		private long startDownloading=0;
		private long lastEndDownloading=0;

		public DownloadReportMaker() {
			this.startDownloading=System.currentTimeMillis();
		}

		public void addResultDownloading(ServiceTask task, int result_downloading) {
			this.lastEndDownloading=System.currentTimeMillis();
			tasks.add(new DownloadTask(task, result_downloading));
		}

		public void clearReport() {
			tasks.clear();
			this.startDownloading=System.currentTimeMillis();
		}

		public int count() { return this.tasks.size(); }
		public int successCount() {
			int result=0;
			for (DownloadTask dt : tasks ) {
				if (dt.resultDownloading == DOWNLOAD_RESULT_SUCCESS) {
					result++;
				}
			}
			return result;
		}
		public int cancelCount() {
			int result=0;
			for (DownloadTask dt : tasks ) {
				if (dt.resultDownloading == DOWNLOAD_RESULT_CANCEL) {
					result++;
				}
			}
			return result;
		}
		public int errorCount() {
			int result=0;
			for (DownloadTask dt : tasks ) {
				if (dt.resultDownloading != DOWNLOAD_RESULT_SUCCESS && dt.resultDownloading != DOWNLOAD_RESULT_CANCEL) {
					result++;
				}
			}
			return result;
		}
		public long downloadSize() {
			long result=0;
			for (DownloadTask dt : tasks ) {
				result += dt.task.size;
			}
			return result;
		}
		public long downloadTimeLength() {
			if (startDownloading != 0 && lastEndDownloading != 0) {
				return lastEndDownloading - startDownloading;
			}
			return 0;
		}

		public void save(Context context) {
			StringBuilder reportStr = AppUtils.getStringFromAssets(context, "download_report.html");
			if (reportStr == null)
				return;

			StringBuilder strError=new StringBuilder();
			StringBuilder  strSuccess=new StringBuilder();
			StringBuilder  strCancel=new StringBuilder();

			for (DownloadTask dt : tasks ) {
				StringBuilder taskReport=new StringBuilder();
				taskReport.append(String.format("<li><a href=\"%s\">%s</a>, <a href=\"%s\">%s</a><br/>",
						UriHelper.makeShowMangaUri(dt.task.mangaId, dt.task.mangaTitle), dt.task.mangaTitle,
						UriHelper.makeReadMangaUri(dt.task.mangaId, dt.task.chapterId, dt.task.chapterTitle),
						dt.task.chapterTitle));
				taskReport.append("<span class=\"value\">").append(context.getString(R.string.const_Time)).append(": ").append(AppUtils.getTimeLengthToString((int)(dt.task.endDt - dt.task.startDt), true, true)).append("</span><br/>");
				taskReport.append("<span class=\"value\">").append(context.getString(R.string.const_Size)).append(": ").append(AppUtils.getSizeString(dt.task.size)).append("</span></li>");

				switch (dt.resultDownloading) {
					case DOWNLOAD_RESULT_CANCEL:
						strCancel.append(taskReport);
						break;

					case DOWNLOAD_RESULT_SUCCESS:
						strSuccess.append(taskReport);
						break;

					default:
						strError.append(taskReport.insert(taskReport.length() - "</li>".length(), " " + context.getString(dt.resultDownloading)));
				}
			}

			String results = reportStr.toString().replace(KEY_REPORT_TITLE, context.getString(R.string.download_log_title));
			if (strSuccess.length() > 0) results = results.replace(KEY_REPORT_SUCCESS_TITLE, context.getString(R.string.download_log_downloaded)).replace(KEY_REPORT_SUCCESS_VALUE, strSuccess.toString());
			else results = results.replace(KEY_REPORT_SUCCESS_TITLE, "").replace(KEY_REPORT_SUCCESS_VALUE, "");

			if (strError.length() > 0) results = results.replace(KEY_REPORT_ERROR_TITLE, context.getString(R.string.download_log_error)).replace(KEY_REPORT_ERROR_VALUE, strError.toString());
			else results = results.replace(KEY_REPORT_ERROR_TITLE, "").replace(KEY_REPORT_ERROR_VALUE, "");

			if (strCancel.length() > 0) results = results.replace(KEY_REPORT_CANCEL_TITLE, context.getString(R.string.download_log_cancel)).replace(KEY_REPORT_CANCEL_VALUE, strCancel.toString());
			else results = results.replace(KEY_REPORT_CANCEL_TITLE, "").replace(KEY_REPORT_CANCEL_VALUE, "");

			FileWriter fw = null;
			try {
				fw = new FileWriter(REPORT_FILE);
				fw.write(results);
				fw.flush();
			} catch (IOException e) {
				Log.e(TAG, "Can't write download report", e);
			} finally {
				GlobalFilesUtils.closeQuietly(fw);
			}

		}
	}

	public final DownloadReportMaker Report = new DownloadReportMaker();

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	public int getNotifyId() {
		return NOTIFY_ID;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		BusyWork = true;

		StopWork = false;
		progressNotification.setSoundNotification(PrefUseSoundNotification);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BusyWork = false;
		StopWork = false;


		int sizeAll = Report.count();
		if (sizeAll > 0) {
			String status = app.getString(downloadingResult);

			StringBuilder content=new StringBuilder(status).append('\n');
			int success = Report.successCount();
			int errors = Report.errorCount();
			int    cancel = Report.cancelCount();


			if (success > 0) {
				content.append(getString(R.string.download_log_downloaded)).append(' ').append(success).append('\n');
			}

			if (errors > 0) {
				content.append(getString(R.string.download_log_error)).append(' ').append(errors).append('\n');
			}

			if (cancel > 0) {
				content.append(getString(R.string.download_log_cancel)).append(' ').append(cancel).append('\n');
			}

			long size = Report.downloadSize();
			long time = Report.downloadTimeLength();
			if (size > 0) {
				content.append(getString(R.string.const_Size)).append(": ").append(AppUtils.getSizeString(Report.downloadSize())).append('\n');
			}
			if (time > 0) {
				content.append(getString(R.string.const_Time)).append(": ").append(AppUtils.getTimeLengthToString((int)time, true, true));
			}

			removeNotification(status, content);

			Report.save(app);

		} else removeNotification(null, null);
	}

	static ServiceTask topTask() {
		synchronized (semaphore) {
			if (taskQueue.size() > 0) return taskQueue.get(0);
			return null;
		}
	}

	static ServiceTask popTask() {
		synchronized (semaphore) {
			if (taskQueue.size() > 0) return taskQueue.remove(0);
			return null;
		}
	}

	static void pushTask(ServiceTask task) {
		synchronized (semaphore) {
			taskQueue.add(task);
		}
	}

	static void removeTask(long chapterId) {
		synchronized (semaphore) {
			for(ServiceTask ds : taskQueue) {
				if (ds.chapterId == chapterId) {
					taskQueue.remove(ds);
					break;
				}
			}
		}
	}

	static void removeTasks(long mangaId) {
		synchronized (semaphore) {
			for (int i=taskQueue.size()-1; i>=0; i--) {
				ServiceTask ds = taskQueue.get(i);
				if (ds.mangaId == mangaId) {
					taskQueue.remove(ds);
				}
			}
		}
	}


	static void removeAll() {
		synchronized (semaphore) {
			taskQueue.clear();
		}
	}

	public static int sizeTasks() {
		synchronized (semaphore) {
			return taskQueue.size();
		}
	}

	private int downloadingResult = DOWNLOAD_RESULT_UNKN;
	@Override
	protected void onHandleIntent(Intent intent) {
		progressNotification.start("Downloading manga", "", new Intent(app.getApplicationContext(), DownloadQueueActivity.class));

		BusyWork = true;
		while(true) {
			ServiceTask ds;
			synchronized (semaphore) {
				ds = topTask();
				if (ds == null) BusyWork = false;
			}
			if (ds == null) return;
			CurrentTask = ds;

			final ChapterItem chap = app.DBAdapter.getChapterById(ds.chapterId, HashHelper.getMHash2(ds.mangaLink));

			if (chap != null) {
				chap.setStartDt();
				final Long result = downloadProcess(ds.parserId, ds.mangaId, ds.mangaLink, chap);
				if (result != null) {
					chap.setEndDt();
					CurrentTask.size=result;
					CurrentTask.startDt = chap.startDt;
					CurrentTask.endDt = chap.endDt;
					app.DBAdapter.insertChapterAfterDownload(chap);
					ApplicationEx.handler.post(new Runnable() { @Override public void run() { app.globalData.setChapter(chap, ChapterItem.KEY_SET_DOWNLOAD); } });
				} else {

					chap.remove(ds.parserId);
				}
			} else downloadingResult = DOWNLOAD_RESULT_UNKN;

			synchronized (semaphore) {
				taskQueue.remove(ds);
			}
			Report.addResultDownloading(ds, downloadingResult);
			announceDownloadFinish(app, ds.mangaId, ds.chapterId);
			StopWork = false;
		}
	}

	Long downloadProcess(long parserId, long mangaId, String chapterLink, ChapterItem chapter) {
		Long result = null;
		if (StopWork) {
			downloadingResult = DOWNLOAD_RESULT_CANCEL;
			StopWork = false;
			return result;
		}

		result = (long) 0;
		downloadingResult = DOWNLOAD_RESULT_NOT_DOWNLOAD;
		final Context context = getApplicationContext();
		ParserClass parser = app.Parsers.getParserByLocalId(parserId);

		// status 1: no connection, status 3: Wi-Fi
		int status = AppUtils.getConnectionStatus(context, ApplicationEx.PrefAllowRoamingInternet);
		publishProgress(0, 100);

		if (NetworkMonitorService.PrefAllowAutoPauseDownloading) {
			if (status == 1) {
				DownloadingPause = true;
				downloadPauseCheck();
				status = AppUtils.getConnectionStatus(context, ApplicationEx.PrefAllowRoamingInternet);
			}
		}

		if (status == 1) {
			downloadingResult = DOWNLOAD_RESULT_NOT_CONNECT;
			result = null;
			Log.d(TAG, "Abort: DOWNLOAD_RESULT_NOT_CONNECT");
		} else if (ApplicationEx.PrefUseWiFiConnectionOnly && status != 3) {
			downloadingResult = DOWNLOAD_RESULT_NOT_WIFI;
			result = null;
			Log.d(TAG, "Abort: DOWNLOAD_RESULT_NOT_WIFI");
		} else if (!parser.getChapterComplete(chapter, chapterLink)) {
			downloadingResult = DOWNLOAD_RESULT_NOT_LOAD;
			result = null;
			Log.d(TAG, "Abort: ERROR Chapter complete proc!");
		} else if (chapter.isZip()) {
				long size=0;
				for (PageItem page : chapter.pages) {
					File f = new File(chapter.storeDir, page.PageName);
					size += f.length();
				}
				if (size > 0) downloadingResult = DOWNLOAD_RESULT_SUCCESS;
				result = size;
		} else {
			int maxProgress =  chapter.pages.size()*2;
			int progress=0;
			publishProgress(progress, maxProgress);

			Log.i(TAG, "begin " + chapter.linkDir + "_images: " + chapter.getPages());

			File folder = new File(chapter.storeDir);
			if (!folder.exists())
				folder.mkdirs();

			try {
				refererLink = GlobalLinksUtils.getEncodeUrl(chapter.linkDir);
			} catch (Exception e) {
				e.printStackTrace();
			}

			for (final PageItem page : chapter.pages) {

				downloadPauseCheck();

				if (StopWork) {
					downloadingResult = DOWNLOAD_RESULT_CANCEL;
					StopWork = false;
					return null;
				}

				final String sImg = page.getLink();
				Log.i(TAG, "*BEGIN_LOAD*" + sImg + "*"
						+ page.LinkPage);
				String imgLnk = sImg;
				if (sImg.length() == 0) {
					imgLnk = parser.getChapterPageImage(page.LinkPage);
					if (imgLnk == null) {
						Log.e(TAG, "Get Image Link FAIL!!!! And try again");
						imgLnk = parser.getChapterPageImage(page.LinkPage);
						if (imgLnk == null) {
							Log.d(TAG, "Abort: Get Image Link FAIL!!!! And try again");
							return null;
						}
					}
					page.setLink(imgLnk);
				}
				long bmpSize1, bmpSize2;

				String bmp1fn = chapter.storeDir + page.PageName;
				bmpSize1 = downloadPageImage(parser, imgLnk, bmp1fn);

				if (bmpSize1 == 0) {
					Log.d(TAG, "[DS] Abort: Bitmap1 size == 0!");
					return null;
				}

				result += bmpSize1;

				if (parser.useTwoHalfePage) {
					final String imgLnk2 = parser.getPageItemSecondHalf(imgLnk);
					final String bmp2Fn = chapter.storeDir + ParserClass.getPageName(imgLnk2);
					bmpSize2 = downloadPageImage(parser, imgLnk2, bmp2Fn);
					if (bmpSize2 == 0) {
						Log.d(TAG, "[DS] Abort: Bitmap2 size == 0!");
						return null;
					}
					result += bmpSize2;
				}

				progress+=2;
				publishProgress(progress, maxProgress);
			}

			downloadingResult = DOWNLOAD_RESULT_SUCCESS;
		}

		return result;


	}

	void removeNotification(String value, StringBuilder text) {
		stopForeground(true);
		if (value != null) {
			progressNotification.finish(value, text, new Intent(app, ReportDownloadActivity.class));
		} else {
			progressNotification.cancel();
		}
	}

	String refererLink;

	ImageDownloader.OnHttpHeaderSet onHeaderSetListener = new ImageDownloader.OnHttpHeaderSet() {
		@Override
		public void setHttpProperty(HttpURLConnection httpConnection) {
			httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
			if (refererLink != null) {
				httpConnection.setRequestProperty("Referer", refererLink);
			}
		}
	};

	void downloadPauseCheck() {
		while (DownloadingPause) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
	}

	long downloadPageImage(ParserClass parser, String imgLnk, String imgFn) {
		long result;
		if (parser instanceof ContentBrowser) {
			result = ((ContentBrowser)parser).downloadFile(imgLnk, imgFn);
		} else {
			result = ImageDownloader.downloadAndSaveFile(imgLnk, imgFn, onHeaderSetListener);
			if (result <= 0) {
				Log.i(TAG, "[DS] Can't download file!!! TRY AGAIN!");
				result = ImageDownloader.downloadAndSaveFile(imgLnk, imgFn, onHeaderSetListener);
				if (result <= 0) {
					if (isNotHasFreeSpace(imgFn)) {
						downloadingResult =  DOWNLOAD_RESULT_NO_SPACE;
					} else if (NetworkMonitorService.PrefAllowAutoPauseDownloading) {
						DownloadingPause = true;
						downloadPauseCheck();
						result =
								ImageDownloader.downloadAndSaveFile(imgLnk, imgFn, onHeaderSetListener);
					}
				}
			}
		}

		return result;
	}

	Boolean isNotHasFreeSpace(String fn) {
		long freeSpace = 1024 * 1024;
		try {
			StatFs stat = new StatFs(fn);
			@SuppressWarnings("deprecation")
			long availableBlocks = stat.getAvailableBlocks();
			@SuppressWarnings("deprecation")
			long blockSize = stat.getBlockSize();
			freeSpace = availableBlocks*blockSize;
		} catch (Exception e) {
			//if Error, return false
		}

		return (freeSpace < 1024*1024);
	}

	protected void publishProgress(int progress, int maxProgress) {
		CurrentTask.progress = progress;
		CurrentTask.maxProgress = maxProgress;

		announceDownloadProgress(getBaseContext(), CurrentTask.chapterId, CurrentTask.progress, CurrentTask.maxProgress);
		String pText = "Downloading \""+CurrentTask.chapterTitle+"\"";
		progressNotification.progress(pText, CurrentTask.progress, CurrentTask.maxProgress);
		startForeground(progressNotification.getId(), progressNotification.getNotification());
	}

	public static void announceDownloadProgress(Context context, long chapterId, int progress, int maxProgress) {
		final Intent announcement = new Intent(DownloadService.DOWNLOAD_PROGRESS);
		announcement.putExtra("id", chapterId);
		announcement.putExtra(DownloadService.KEY_PROGRESS, progress);
		announcement.putExtra(DownloadService.KEY_MAX_PROGRESS, maxProgress);
		context.sendBroadcast(announcement);
	}

	public static void announceDownloadFinish(Context context, long manga_id, long chapter_id) {
		final Intent announcement = new Intent(DOWNLOAD_FINISH);
		announcement.putExtra("manga_id", manga_id);
		announcement.putExtra("chapter_id", chapter_id);
		context.sendBroadcast(announcement);
	}


	static void startWork(Context context, ServiceTask task) {
		Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
		context.startService(intent);
	}

	static void stopWork(Context context) {
		StopWork = true;
	}

	public static void startDownloading(Context context, ServiceTask task) {
		boolean start;
		synchronized (semaphore) {
			pushTask(task);
			start = !BusyWork;
		}
		if (start) startWork(context, task);
		announceDownloadProgress(context, task.chapterId, 0, 100);
	}

	public static void cancelTask(Context context, long mangaId, long chapterId) {
		if (BusyWork && CurrentTask.chapterId == chapterId) {
			stopWork(context);
		} else {
			removeTask(chapterId);
			announceDownloadFinish(context, mangaId, chapterId);
		}
	}

	public static void cancelTasks(Context context, long mangaId) {
		removeTasks(mangaId);
		if (BusyWork && CurrentTask.mangaId == mangaId) {
			stopWork(context);
		}
		announceDownloadFinish(context, 0,0);
	}

	public static void cancelAllTask(Context context) {
		removeAll();
		stopWork(context);

		announceDownloadFinish(context, 0, 0);
	}

	public static boolean isChapterDownloading(long ChapterId) {
		synchronized (semaphore) {
			for (ServiceTask dst : taskQueue) {
				if (dst.chapterId == ChapterId) return true;
			}
		}
		return false;
	}

	public static void fillTasksList(ArrayList<ServiceTask> queue) {
		queue.clear();
		synchronized (semaphore) {
			for (ServiceTask s : taskQueue) {
				queue.add(new ServiceTask(s));
			}
		}
	}


}
