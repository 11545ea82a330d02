/*
 * Checks every stored manga for new chapters in one background pass, reporting progress through a
 * foreground notification and a "MANGA_REFRESH" broadcast per title. For each cursor row the manga
 * is reloaded, completed through its parser, saved, and its chapters still lacking a database id
 * are collected; their count goes into an UpdateReportMaker. Downloads for collected chapters are
 * started only after the cursor is done, then a sync is started when mw7sync is authorised. The
 * total is kept in newEpisodesCount, which onDestroy reads to choose the final notification, HTML
 * report and tab broadcast. Each step is also appended to update.log.
 */
package org.belbero.android.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.belbero.android.ApplicationEx;
import org.belbero.android.BaseService;
import org.belbero.android.DownloadService;
import org.belbero.android.R;
import org.belbero.android.activity.ReportUpdateActivity;
import org.belbero.android.db.DBAdapter;
import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.ServiceTask;
import org.belbero.android.items.UpdateTaskItem;
import org.belbero.android.items.helper.MangaItemHelper;
import org.belbero.android.sys.UriHelper;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.parser.ParserClass;

public class UpdateService extends BaseService {
	public static final String TAG = "UpdaterMangaAsyncTask";
	public static final int NOTIFY_ID = 512;

	@Override
	public void onCreate() {
		super.onCreate();
		
    	// Clears the static marker so isMangaUpdating reports nothing until a manga is being
    	// processed.
    	updatingMangaId = Long.MAX_VALUE;

		try {
			// Opened in append mode, so the log grows across runs; if opening fails, writer stays
			// null and log() writes nothing.
			writer = new FileWriter( new File(StorageHelper.MainAppDir, "update.log"), true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

    	updatingMangaId = Long.MAX_VALUE;

		stopForeground(true);

		GlobalFilesUtils.closeQuietly(writer);
		writer = null;

		// Three outcomes: a positive count gives a summary notification, report file and tab
		// badge; null (empty pass never reached its end, or an exception was thrown) gives the
		// problem message; zero only removes the foreground notification. For example, 5 gives the
		// title "Found 5 new chapters".
		if(newEpisodesCount != null && newEpisodesCount>0){
			
			app.globalData.addRecent(newChapters);
			
			String title;
			if (newEpisodesCount == 1) title = "Found a new chapter";
			else if (newEpisodesCount == 2) title = "Found two new chapters";
			else title = "Found " + newEpisodesCount + " new chapters";
			progressNotification.finish(title, reportMaker.toStringBuilder(), new Intent(app.getApplicationContext(), ReportUpdateActivity.class));
			reportMaker.save(app);
			app.sendBroadcast((new Intent("_tab_ind_")).putExtra("tab_ind_name", "tab_upd").putExtra("tab_ind_value", newEpisodesCount));		}
		else if(newEpisodesCount == null){
			String title = app.getString(R.string.msg_refresh_some_problem);
			progressNotification.finish(title, null, null);
			reportMaker.save(app);
		}

    	updatingMangaId = Long.MAX_VALUE;
		
	}

	/**
	 * Static and volatile so isMangaUpdating can read it from other threads; Long.MAX_VALUE means
	 * no manga is marked.
	 */
	private static volatile long updatingMangaId = Long.MAX_VALUE;

	private UpdateReportMaker reportMaker = new UpdateReportMaker();
	ArrayList<BaseChapterItem> newChapters = new ArrayList<BaseChapterItem>();

	@Override
	public int getNotifyId() {
		return NOTIFY_ID;
	}

	/**
	 * Only a single argument updates the notification text, but the broadcast is sent on every
	 * call.
	 */
	protected void publishProgress(String... progress) {
		if (progress.length==1)
			progressNotification.progress(progress[0], 0, 0);
		app.sendBroadcast(new Intent("MANGA_REFRESH"));
	}

	/**
	 * Stays null unless onHandleIntent reaches its end or finds an empty cursor, which is how
	 * onDestroy tells a failed run from a run with nothing new.
	 */
	Integer newEpisodesCount;
	FileWriter writer;
	
	/**
	 * Builds the phrase used in report lines, for example 5 gives "5 new chapters".
	 */
	public static String getChapters(int value){
		if (value == 1) return "new chapter";
		if (value == 2) return "two new chapter";
		else return value + " new chapters";
	}
	
	public UpdateService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Log.i(TAG, "Update doInBackground proc start…");
		if (app == null)
			return;

		log("start");

		beginNotificaiton();

		app.Parsers.updateIfNeed();
		
        try {
            int foundAllChaptersCount = 0;

            ArrayList<ServiceTask> downloadWork = new ArrayList<ServiceTask>();
            ArrayList<ChapterItem> foundChapters = new ArrayList<ChapterItem>();

            // Passes the static PrefUpdateOngoing flag from UpdatingAlarmService to choose which
            // manga rows are returned.
            Cursor cursor = app.DBAdapter.getAllMangaCursor(UpdatingAlarmService.PrefUpdateOngoing);
            try {
                // A null cursor leaves newEpisodesCount null and is reported as a problem; an
                // empty cursor sets zero, so nothing is shown.
                if(cursor == null || !cursor.moveToFirst()) {
                    if (cursor != null)
                        newEpisodesCount = 0;
                    return;
                }
                // One MangaItem is reused for every row; its chapter list is cleared at the end of
                // each pass.
                MangaItem mangaItem = MangaItem.CreateMangaItem();

                do{
                    foundChapters.clear();

                    mangaItem.loadDb(cursor, false, false);
                    UpdateTaskItem reportItem = new UpdateTaskItem(mangaItem.Title, null, mangaItem.id);

                    publishProgress(mangaItem.Title);

                    // A manga whose parser is unknown is skipped and gets no entry in the report.
                    ParserClass parser = app.Parsers.getParserByLocalId(mangaItem.parserId);
                    if (parser == null) {
                        Log.e(TAG, "Unknown PARSER for manga series: " + mangaItem.ParserTitle + " parserId=" + mangaItem.parserId);
                    } else {
                        int foundChaptersCount = 0;

                        // Stays at this id until the next manga is reached or the service is
                        // destroyed.
                        updatingMangaId = mangaItem.id;

                        MangaItemHelper.loadChaptersDB(mangaItem, app.DBAdapter, false);
                        // When completion fails the count becomes -1, which the report treats as
                        // not successful and leaves out.
                        if (MangaItemHelper.getMangaComplete(parser, mangaItem, app.DBAdapter)) {
		            
		            // chapters not yet stored in the database carry Long.MAX_VALUE as id
		            for(BaseChapterItem chItem : mangaItem.Chapters){
		            	if(chItem.id == Long.MAX_VALUE){
			            	foundChapters.add((ChapterItem)chItem);
			            	foundChaptersCount++;
		            	}
		            }

                            // calc runs before insertManga so the stored record reflects the newly
                            // added chapters.
                            mangaItem.calc();
                            app.DBAdapter.insertManga(mangaItem);

                            newChapters.addAll(foundChapters);
                            if(ApplicationEx.getPrefDownloadNewChapter(mangaItem)){
                                for(ChapterItem chItem : foundChapters){
                                    downloadWork.add(new ServiceTask(mangaItem, chItem));
                                }
                            }

                            if (foundChaptersCount > 0)
                            {
								// A separate MangaItem is filled via assign, so the posted
								// runnable does not hold the single mangaItem that the loop
								// reloads for each row.
								final MangaItem mi = new MangaItem();
								mi.assign(mangaItem);
								ApplicationEx.handler.post(new Runnable() {
									@Override
									public void run() {
										app.globalData.setManga(mi, MangaItem.KEY_SET_UPDATE);
									}
								});
                            }
                            
                            foundAllChaptersCount += foundChaptersCount;
                        } else foundChaptersCount = -1;

                        mangaItem.Chapters.clear();
                        reportItem.endUpdate();
                        reportMaker.addResult(reportItem, foundChaptersCount);
                    }
                } while(cursor.moveToNext());

                // Downloads are started only after the whole cursor has been walked, so updating
                // and downloading do not overlap within the loop.
                for(ServiceTask st : downloadWork){
                    DownloadService.startDownloading(app, st);
                }
            } finally {
                DBAdapter.closeCursor(cursor);
            }
            System.gc();

            if(app.mw7sync.isAuth()){
            	SyncService.startSyncAll(app);
            }
            
            System.gc();
            
            // Reached only without an exception; otherwise the count stays null.
            newEpisodesCount = foundAllChaptersCount;
        } catch (Exception e) {
            e.printStackTrace();
			log("exception: " +  e.getLocalizedMessage());
        }

		log("end");
	}
	
	/**
	 * The notification must be started first, because startForeground takes its id and
	 * Notification object.
	 */
	void beginNotificaiton(){
		progressNotification.start(app.getString(R.string.app_name), "Update My Library", null);
		startForeground(progressNotification.getId(), progressNotification.getNotification());
	}
	
	void log(String text) {
		if (writer == null)
			return;
		try {
			// Flushed after each line so entries survive if the process ends without onDestroy.
			writer.write(new Date(System.currentTimeMillis()).toString() + " " + text + "\n");
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean isMangaUpdating(long mangaId){
		return updatingMangaId == mangaId;
	}
	
	/**
	 * Collects one UpdateTaskItem per checked manga with its result: a positive chapter count,
	 * zero, or -1 for a failed completion. Only positive results appear in the notification text
	 * and in the HTML report.
	 */
	public class UpdateReportMaker {
		public static final String TAG = "UpdateReportMaker";
		private String timeConst = "";
		private String hourConst = "";
		private String minConst = "";
		private String secConst = "";
		
		public ArrayList<UpdateTaskItem> Tasks = new ArrayList<UpdateTaskItem>(); 

		public void addResult(UpdateTaskItem task, int resultUpdating){
			task.resultId = resultUpdating;
			Tasks.add(task);
		}
		
		public StringBuilder toStringBuilder(){
			StringBuilder builder = new StringBuilder();
			for(UpdateTaskItem t : Tasks)
				if(t.resultId>0)
					builder.append(t.title).append(" - ").append(UpdateService.getChapters(t.resultId)).append('\n');
			return builder;
		}
		
		private static final String KEY_REPORT_SUCCESS_TITLE = "{REPORT_SUCCESS}";
		private static final String KEY_REPORT_TITLE = "{REPORT_TITLE}";
		private static final String KEY_REPORT_HAVE_NEW_VALUE = "{have_new}";
		
		/**
		 * The HTML template is read from assets; if it cannot be read, no report is written. Link
		 * and title are HTML-encoded before insertion, and the file at REPORT_FILE is overwritten
		 * each time.
		 */
		public void save(Context context){
			StringBuilder reportStr = AppUtils.getStringFromAssets(context, "update_report.html");
			
			if(reportStr != null){
				timeConst = UpdateService.this.app.getString(R.string.const_Time);
				hourConst = UpdateService.this.app.getString(R.string.const_hour);
				minConst = UpdateService.this.app.getString(R.string.const_min);
				secConst = UpdateService.this.app.getString(R.string.const_sec);
				StringBuilder successBody = new StringBuilder();
				for(UpdateTaskItem t : Tasks){
					if(t.resultId>0){
						StringBuilder str = new StringBuilder();
						str.append(String.format("<li><a href=\"%s\">%s</a>"
								, TextUtils.htmlEncode(UriHelper.makeShowMangaUri(t.mangaId, t.title).toString())
								, TextUtils.htmlEncode(t.title)
								));
						
						str.append(' ').append(UpdateService.getChapters(t.resultId)).append("<br/>");
						str.append("<span class=\"value\">").append(timeConst).append(": ").append(GlobalStringUtils.getTimeLength(t.startDt, t.endDt, hourConst, minConst, secConst)).append("</span>");
						str.append("</li>");
						successBody.append(str).append('\n');
					}
				}

				String replaced = reportStr.toString()
						.replace(KEY_REPORT_TITLE, context.getString(R.string.download_log_title))
						.replace(KEY_REPORT_SUCCESS_TITLE, context.getString(R.string.update_log_have_new))
						.replace(KEY_REPORT_HAVE_NEW_VALUE, successBody.toString());
				
				FileWriter writer = null;
				try {
					writer = new FileWriter(REPORT_FILE);
					writer.write(replaced);
					writer.flush();
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				} finally{
					GlobalFilesUtils.closeQuietly(writer);
				}
			}
		}
		
	}
	
	public final static String REPORT_FILE = StorageHelper.MainAppDir + "update-report.html";
}
