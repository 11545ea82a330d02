/*
 * Checks the download, update-alarm and statistics jobs at their edges, on the manga
 * SiteLibraryBase puts into the library before each test. The download tests call
 * DownloadService's handler on the intent the app started, then read its HTML report or the disk.
 * The alarm test reads the interval of the alarm scheduled last. The statistics tests drive the
 * app's stat listener with real sleeps and read the totals back through freshly loaded stat
 * arrays.
 */
package org.belbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;

import org.belbero.android.items.MangaItem;
import org.belbero.android.items.ServiceTask;
import org.belbero.android.service.UpdatingAlarmService;
import org.belbero.android.stat.CommonStatArray;
import org.belbero.android.stat.MangaStatArray;
import org.belbero.android.stat.StatArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;
import org.welvovan.common.android.ImageDownloader;

/** The rules the reading, download, update and statistics jobs rest on, at their edges. */
public class JobRulesTest extends SiteLibraryBase {

	@Test
	public void aChapterThatFailsAfterOneThatLoadedIsReportedAsAnError() throws Exception {
		pref("PrefAllowAutoPauseDownloading", false);
		// Chapter 2's only page now points at an image the site never serves, while chapter 1's
		// two images exist.
		site.put("/read/alpha/2-1.html", "<img id=\"page-image\" src=\"/img/alpha/gone.jpg\">");
		// Gives Robolectric's StatFs shadow 1000 total, free and available blocks for the path
		// where gone.jpg would be saved, so a storage query there returns those counts.
		ShadowStatFs.registerStats(new File(chapter(1).storeDir, "gone.jpg"), 1000, 1000, 1000);
		DownloadService.startDownloading(app, new ServiceTask(manga, chapter(0)));
		DownloadService.startDownloading(app, new ServiceTask(manga, chapter(1)));
		// Only the first started-service intent is handled, yet the report is expected to cover
		// both queued chapters.
		Intent started = shadowOf(app).getNextStartedService();
		DownloadService service = Robolectric.buildService(DownloadService.class, started).create().get();
		service.onHandleIntent(started);
		service.onDestroy();

		String html = new String(Files.readAllBytes(new File(DownloadService.REPORT_FILE).toPath()));
		int errors = html.indexOf(app.getString(R.string.download_log_error));
		// The error text must come after chapter 1's link and before chapter 2's; the whole report
		// is the failure message.
		assertTrue(html, html.indexOf(">Chapter 1</a>") < errors && errors < html.indexOf(">Chapter 2</a>"));
		assertTrue(html.contains(app.getString(R.string.msg_download_not_download)));
		assertFalse(new File(chapter(1).storeDir).exists());
	}

	@Test
	public void aDownloadCutShortIsNotKept() throws Exception {
		// A response length of 0 makes the JDK HTTP server send a chunked body, and throwing after
		// 4096 bytes ends it without the closing chunk.
		site.server.createContext("/cut/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[4096]);
			exchange.getResponseBody().flush();
			throw new IOException("connection lost");
		});
		File file = new File(chapter(0).storeDir, "1.jpg");
		// The cut download is expected to return 0 and to leave no partial file.
		assertEquals(0, ImageDownloader.downloadAndSaveFile(site.url("/cut/1.jpg"), file.getPath(), null));
		assertFalse(file.exists());
	}

	@Test
	public void theUpdateFrequencyReArmsTheAlarm() {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Only a preference write happens between the two reads, so each write alone is expected
		// to re-arm the alarm with its interval.
		pref("prefUpdateFrequency", "daily");
		assertEquals(UpdatingAlarmService.INTERVAL_DAILY, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
		pref("prefUpdateFrequency", "off");
		assertEquals(UpdatingAlarmService.INTERVAL_OFF, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void theStatCountFollowsTheMangaBeingReadAndItsSetting() throws Exception {
		MangaItem other = catalogueManga();
		app.statListening.startCount(manga);
		Thread.sleep(300);
		app.statListening.startCount(other);
		Thread.sleep(600);
		app.statListening.stopCount();
		long first = own(manga), second = own(other);
		// After 300 ms and then 600 ms, the 850 ms upper bound shows that the first count stopped
		// when the second began; counting on would give about 900.
		assertTrue(first + " " + second, first >= 300 && first < 850 && second >= 600);
		// the app's and the manga's counts read the clock a few milliseconds apart
		assertTrue(app.statListening.getAllTime() + 50 >= first + second);

		pref("prefAllowStatCount", false);
		app.statListening.startCount(manga);
		assertFalse(app.statListening.isStarted());
	}

	@Test
	public void readingAcrossMidnightCountsWholeInTheMonthAndYear() {
		Calendar before = Calendar.getInstance();
		before.set(2026, Calendar.MARCH, 10, 23, 50, 0);
		// Stored before load, so the array starts from a read ten minutes before midnight; the 30
		// minutes end twenty minutes after it.
		app.prefStore.setPrefLong(StatArray.KEY_LAST_READ_TIME, before.getTimeInMillis());
		CommonStatArray stat = new CommonStatArray(app);
		stat.load();
		stat.updateStats(30 * 60000L, before.getTimeInMillis() + 30 * 60000L);
		assertEquals(30 * 60000L, stat.month.value);
		assertEquals(30 * 60000L, stat.year.value);
	}

	/**
	 * Loads a new array from storage, so only what the listener saved is seen.
	 */
	long own(MangaItem m) {
		MangaStatArray stat = new MangaStatArray(app, m);
		stat.load();
		return stat.getAllTime();
	}
}
