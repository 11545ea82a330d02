/*
 * Checks reading-time statistics end to end. A signed-up user opens a chapter in the reader and
 * stays for just over a second. The time counted while the reader was open must then match in
 * several places: the all-time and today totals in a fresh main screen's drawer header, the peak
 * of the profile's daily graph, and the manga's own stat record loaded from the database.
 */
package org.belbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.widget.TextView;

import java.io.File;

import org.belbero.android.activity.ProfileActivity;
import org.belbero.android.activity.WatchActivity;
import org.belbero.android.fragments.SlideMenuFragment;
import org.belbero.android.items.helper.MangaItemHelper;
import org.belbero.android.stat.MangaStatArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.welvovan.common.view.graph.GraphView;

public class StatsTest extends SiteLibraryBase {

	@Test
	public void readingTimeShowsInTheHeaderAndTheGraph() throws Exception {
		app.mw7sync.client.signUp("reader", "secret");
		Activity main = launch();
		WatchActivity.readThisChapter(main, manga, chapter(0));
		ActivityController<WatchActivity> reader = Robolectric.buildActivity(WatchActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		waitFor(() -> new File(chapter(0).storeDir, "1-1.jpg").exists());
		assertTrue(app.statListening.isStarted());
		// Sleeping just over one second is what lets the assertion below require at least 1000 ms
		// of counted time.
		Thread.sleep(1100);
		// Pausing, stopping and destroying the reader ends the listening session, so the totals
		// read next include the whole session.
		reader.pause().stop().destroy();
		long read = app.statListening.getAllTime();
		assertTrue(read >= 1000);
		// All the time was counted today, so the day total must equal the all-time total exactly.
		assertEquals(read, app.statListening.getToday());

		Activity again = launch();
		assertEquals(SlideMenuFragment.getTimeStr(read), ((TextView) again.findViewById(R.id.alltime_value)).getText().toString());
		assertEquals(SlideMenuFragment.getTimeStr(read), ((TextView) again.findViewById(R.id.today_value)).getText().toString());

		Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		GraphView days = (GraphView) profile.findViewById(R.id.graph_days);
		waitFor(() -> days.dataRows.getMaxY() != null);
		// The graph's peak is compared as a floating value, with a tolerance of 1 ms.
		assertEquals(read, days.dataRows.getMaxY(), 1);

		// the manga keeps its own count
		Cursor row = app.DBAdapter.getMangaCursor(manga.id);
		assertTrue(row.moveToFirst());
		MangaStatArray own = new MangaStatArray(app, MangaItemHelper.CreateMangaItemFromDb(row, false, false));
		row.close();
		own.load();
		// The manga's own record is compared with a 100 ms tolerance, not exactly as the global
		// totals above are.
		assertEquals(read, own.getAllTime(), 100);
	}
}
