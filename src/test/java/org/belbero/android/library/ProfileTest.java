/*
 * Checks the profile screen's four pages and its disk-space actions. Two manga are saved with
 * genres and downloaded pages, and one reading session is counted. The library is then reloaded,
 * and the profile activity is built from the intent the main menu starts. Each pager page is
 * visited to record its title and its view, and then chapters are deleted through the disk-space
 * list's row menus while the file counts and folders are checked.
 */
package org.belbero.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.belbero.android.R;
import org.belbero.android.activity.ProfileActivity;
import org.belbero.android.items.MangaItem;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.welvovan.mangawatchman.items.BaseMangaItem.MangaGenre;

import java.io.File;

/** Job 5: the profile's pages. */
public class ProfileTest extends LibraryTestBase {

	/**
	 * Returns the visible text of the first laid-out row that starts with the title, or null when
	 * none does.
	 */
	static String row(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (screenOf(list.getChildAt(i)).startsWith(title))
				return screenOf(list.getChildAt(i));
		return null;
	}

	/** Taps the row of the manga and picks the action from its menu. */
	static void tap(ListView list, String title, String action) {
		// When no row matches, nothing is tapped.
		for (int i = 0; i < list.getChildCount(); i++)
			if (screenOf(list.getChildAt(i)).startsWith(title)) {
				list.performItemClick(list.getChildAt(i), i, i);
				idle();
				pick(action);
				return;
			}
	}

	@Test
	public void profilePages() throws Exception {
		launch();
		// "1+*" makes chapter 1 read and gives it a page file, and "2*" gives unread chapter 2 a
		// page file, so Alpha starts with two files.
		MangaItem alpha = addManga("Alpha", "1+*", "2*");
		MangaItem beta = addManga("Beta", "1*");
		alpha.addGenre(MangaGenre.Action);
		alpha.addGenre(MangaGenre.Drama);
		beta.addGenre(MangaGenre.Action);
		// Both manga are saved again after addGenre so that the stored rows include the genres.
		app.DBAdapter.insertManga(alpha);
		app.DBAdapter.insertManga(beta);
		// a reading session, as the reader counts it
		app.statListening.startCount(alpha);
		Thread.sleep(1100);
		app.statListening.incChapters();
		app.statListening.stopCount();
		// the next start counts the genres and the badges
		app.globalData.loadItems();
		Activity main = launch();

		shadowOf(main).clickMenuItem(R.id.mi_profile);
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ViewPager pager = (ViewPager) profile.findViewById(R.id.viewpager);
		// The profile opens on index 1, the Reading page, and not on the first page.
		assertEquals(1, pager.getCurrentItem());
		String[] titles = new String[pager.getAdapter().getCount()];
		View[] pages = new View[titles.length];
		for (int i = 0; i < titles.length; i++) {
			pager.setCurrentItem(i, false);
			idle();
			titles[i] = pager.getAdapter().getPageTitle(i) + "";
			// setCurrentItem(i, false) jumps without animation, so the page on screen is the child
			// whose left edge equals the pager's scroll offset.
			for (int c = 0; c < pager.getChildCount(); c++)
				if (pager.getChildAt(c).getLeft() == pager.getScrollX())
					pages[i] = pager.getChildAt(c);
		}
		assertEquals("[Disk space, Reading, Achievements, Preferences]", java.util.Arrays.toString(titles));
		assertTrue(screenOf(pages[1]).startsWith("Today\n0:00\nThis month\n"));
		assertEquals("First read\nAwarded for reading your first manga.\n", screenOf(pages[2]));
		// Action is counted for both manga and Drama only for Alpha, which gives 2 and 1.
		assertTrue(screenOf(pages[3]).contains("Action2\n") && screenOf(pages[3]).contains("Drama1\n"));
		pager.setCurrentItem(0, false);
		idle();
		ListView list = (ListView) profile.findViewById(R.id.list_casts);
		waitFor(() -> row(list, "Alpha").contains("2 files"));
		tap(list, "Alpha", "Delete read chapters");
		// Only chapter 1 is read, so one file remains and chapter 2's page is kept.
		waitFor(() -> row(list, "Alpha").contains("1 files"));
		assertFalse(new File(alpha.Directory + "1").exists());
		assertTrue(new File(alpha.Directory + "2/01.png").exists());
		tap(list, "Beta", "Delete all chapters");
		// Deleting all chapters takes Beta's only file, so its count reaches 0 and its chapter
		// folder is removed.
		waitFor(() -> row(list, "Beta").contains("0 files"));
		assertFalse(new File(beta.Directory + "1").exists());
	}
}
