/*
 * Tests the download service through the chapter and library menus, the queue screen, a network
 * loss and cancelling. download takes the next started service intent, sets the network state,
 * builds the service and runs onHandleIntent on its own thread; when offline it waits for the
 * pause, runs the given callback, restores the network and broadcasts the change, then waits for
 * the thread to end and destroys the service. row and choose find a chapter's row and pick a
 * context menu item.
 */
package org.belbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.belbero.android.activity.DownloadQueueActivity;
import org.belbero.android.activity.MangaHostActivity;
import org.belbero.android.activity.ReportDownloadActivity;
import org.belbero.android.adapters.ChaptersAdapter;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.ServiceTask;
import org.belbero.android.sys.UriHelper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class DownloadTest extends SiteLibraryBase {

	@Test
	public void downloadsChaptersFromTheirMenus() throws Exception {
		Activity queue = Robolectric.buildActivity(DownloadQueueActivity.class).setup().get();
		Activity host = Robolectric.buildActivity(MangaHostActivity.class, new Intent(Intent.ACTION_VIEW, UriHelper.makeShowMangaUri(manga.id, manga.Title))).setup().get();
		// The test waits for Chapter 1's row to appear before its long click.
		waitFor(() -> row(host, "Chapter 1") != null);
		row(host, "Chapter 1").performLongClick();
		choose("Download");
		waitFor(() -> screen(queue).contains("Chapter 1\n"));
		download(false);
		// The downloaded chapter's folder holds two files afterwards.
		assertEquals(2, new File(chapter(0).storeDir).list().length);
		assertFalse(screen(queue).contains("Chapter 1\n"));
		// a row the list asks for after the queue shrank still gets a view
		ListView rows = (ListView) queue.findViewById(R.id.lv_tasks);
		assertNotNull(rows.getAdapter().getView(0, null, rows));

		// the library's menu queues the new chapters not yet downloaded: Chapter 2 alone
		app.globalData.calcManga(manga);
		Activity main = launch();
		// The shelf is the first adapter view in the window that holds any item, and its first
		// entry gets the long click.
		AdapterView<?> shelf = (AdapterView<?>) find(main.getWindow().getDecorView(), v -> v instanceof AdapterView && ((AdapterView<?>) v).getCount() > 0);
		shelf.getOnItemLongClickListener().onItemLongClick(shelf, null, 0, 0);
		choose("Download new chapters");
		waitFor(() -> DownloadService.sizeTasks() == 1 && screen(queue).contains("Chapter 2\n"));
		// The queued task belongs to the second chapter.
		assertEquals(chapter(1).id.longValue(), DownloadService.topTask().chapterId);

		// with no network the download waits; the network's return resumes it
		download(true);
		assertEquals(1, new File(chapter(1).storeDir).list().length);
		Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(DownloadService.NOTIFY_ID);
		// The finished download posts a notification whose content intent opens the report.
		Intent report = shadowOf(done.contentIntent).getSavedIntent();
		WebView page = (WebView) Robolectric.buildActivity(ReportDownloadActivity.class, report).setup().get().findViewById(R.id.download_log_view);
		String url = shadowOf(page).getLastLoadedUrl();
		String html = new String(Files.readAllBytes(new File(url.substring("file://".length())).toPath()));
		assertTrue(html, html.contains(">Chapter 2</a>") && !html.contains(">Chapter 1</a>"));
	}

	@Test
	public void cancellingAMangaLeavesTheNextMangasChapterQueued() throws Exception {
		// The second entry of the first catalogue page is another manga, Beta, stored so a task
		// can be queued under it.
		MangaItem beta = (MangaItem) parser.getMangaListComplete(parser.getCatalogUrls().get(0)).get(1);
		app.DBAdapter.insertManga(beta);
		DownloadService.startDownloading(app, new ServiceTask(manga, chapter(0)));
		DownloadService.startDownloading(app, new ServiceTask(beta, chapter(1)));
		// Cancelling the first manga while the service waits must not drop the task queued under
		// Beta.
		download(true, () -> DownloadService.cancelTasks(app, manga.id));
		assertEquals(1, new File(chapter(1).storeDir).list().length);
	}

	void download(boolean offline) throws Exception {
		download(offline, () -> {});
	}

	/** Runs the service the queue started, with the network cut off at first if offline; whilePaused runs while it waits. */
	void download(boolean offline, Runnable whilePaused) throws Exception {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		network(!offline);
		DownloadService service = Robolectric.buildService(DownloadService.class, started).create().get();
		// A separate thread lets the test see the pause and restore the network while the service
		// is still working.
		Thread work = new Thread(() -> service.onHandleIntent(started));
		work.start();
		if (offline) {
			waitFor(() -> DownloadService.DownloadingPause);
			whilePaused.run();
			network(true);
			// The broadcast follows network(true), so the state the service then reads is
			// connected.
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		waitFor(() -> !work.isAlive());
		service.onDestroy();
		waitFor(() -> true);
	}

	void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both Wi-Fi and mobile are set, so offline leaves no connected type.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	static View row(Activity activity, String chapter) {
		// Rows are matched by the chapter title of the ViewHolder in their tag.
		return find(activity.getWindow().getDecorView(), v -> v.getTag() instanceof ChaptersAdapter.ViewHolder
				&& ((ChaptersAdapter.ViewHolder) v.getTag()).chapter.title.equals(chapter));
	}

	/** Picks the item of the context menu dialog that is showing. */
	static void choose(String item) {
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().equals(item)) {
				list.performItemClick(null, i, i);
				return;
			}
		// An item not in the menu fails the test with its text.
		throw new AssertionError(item);
	}
}
