/*
 * Runs the update path from the scheduled alarm to the report page, using the site, manga and app
 * set up in SiteLibraryBase. Chapter 3 is added to Alpha's page on the site, and the manga is
 * saved with download-new turned on. The alarm set at start is fired, and UpdateService is then
 * run by hand. The test checks that the chapter is stored, queued and downloading, shown on the
 * updates tab, and named in the HTML report that the notification opens.
 */
package org.belbero.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.belbero.android.DownloadService;
import org.belbero.android.R;
import org.belbero.android.SiteLibraryBase;
import org.belbero.android.activity.MainActivity;
import org.belbero.android.activity.ReportUpdateActivity;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.helper.MangaItemHelper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class UpdateTest extends SiteLibraryBase {

	@Test
	public void theAlarmFindsAndDownloadsANewChapter() throws Exception {
		// Inserts a row for chapter 3 just after the chapters table's opening tag; the next two
		// pages give it one page and its image.
		site.put("/manga/alpha.html", site.text("/manga/alpha.html").replace("<table class=\"chapters\">",
				"<table class=\"chapters\">\n<tr><td><a href=\"/read/alpha/3.html\">Chapter 3</a></td></tr>"));
		site.put("/read/alpha/3.html", "<select id=\"pages\"><option value=\"/read/alpha/3-1.html\">1</option></select>");
		site.put("/read/alpha/3-1.html", "<img id=\"page-image\" src=\"/img/alpha/3-1.jpg\">");
		manga.params.setParam("pref_download_new", true);
		// The manga is marked modified before it is saved again with the download-new parameter.
		manga.setModify();
		app.DBAdapter.insertManga(manga);

		// the app's start set the alarm; it fires and starts the update
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(UpdatingAlarmService.INTERVAL_NORMAL, alarm.getIntervalMs());
		// Sending the pending intent is what firing the alarm does, and waitFor(() -> true) idles
		// the main looper once so that the service start is recorded.
		alarm.operation.send();
		waitFor(() -> true);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
		// The service is created and onHandleIntent is called on the test thread, so the update
		// has run by the time it returns.
		UpdateService update = Robolectric.buildService(UpdateService.class, started).create().get();
		update.onHandleIntent(started);
		update.onDestroy();
		waitFor(() -> true);

		// Chapters are reloaded from the database, which shows that chapter 3 was stored, as the
		// third entry.
		MangaItemHelper.loadChaptersDB(manga, app.DBAdapter, false);
		assertEquals(3, manga.Chapters.size());
		ChapterItem found = (ChapterItem) manga.Chapters.get(2);
		assertEquals("Chapter 3", found.title);
		assertTrue(DownloadService.isChapterDownloading(found.id));
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		MainActivity main = (MainActivity) launch();
		main.switchContent(MainActivity.TAB_RECIEVE_UPDATE);
		waitFor(() -> screen(main).contains("Chapter 3\n"));

		Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(UpdateService.NOTIFY_ID);
		Intent report = shadowOf(done.contentIntent).getSavedIntent();
		WebView page = (WebView) Robolectric.buildActivity(ReportUpdateActivity.class, report).setup().get().findViewById(R.id.download_log_view);
		String html = new String(Files.readAllBytes(new File(shadowOf(page).getLastLoadedUrl().substring("file://".length())).toPath()));
		assertTrue(html, html.contains("Alpha &amp; Omega</a> new chapter"));
	}
}
