/*
 * Starts the app through Robolectric as the launcher would, then walks its first-run path and its
 * navigation drawer. The first test checks that the main activity opens on the library tab and has
 * started the wizard and the history log. It then pages through the wizard's three pages with the
 * next button, closes it, and checks that a second launch starts no activity. The second test
 * clicks each drawer row by its title and checks which fragment becomes the current tab. Both
 * print the screen's text, so a run shows what each screen displays.
 */
package org.belbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.belbero.android.activity.HelloActivity;
import org.belbero.android.activity.HistoryLogActivity;
import org.belbero.android.activity.MainActivity;
import org.belbero.android.fragments.AccountFragment;
import org.belbero.android.fragments.CatalogsFragment;
import org.belbero.android.fragments.DownloadQueueFragment;
import org.belbero.android.fragments.FeedFragment;
import org.belbero.android.fragments.HelloFirstFragment;
import org.belbero.android.fragments.HelloPreferencesFragment;
import org.belbero.android.fragments.LibraryFragment;
import org.belbero.android.fragments.RecentChaptersFragment;
import org.belbero.android.fragments.SearchFragment;
import org.belbero.android.fragments.SettingsFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The app's start as Android does it: the launcher activity, the first-run wizard, the drawer's tabs.
 * Run alone it is the start command: it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

	@Test
	public void firstStartShowsTheLibraryAndTheWizard() throws Exception {
		Activity main = launch();
		System.out.println("== " + main.getClass().getSimpleName() + "\n" + screen(main));
		assertTrue(main instanceof MainActivity);
		assertTrue(currentTab(main) instanceof LibraryFragment);

		// Robolectric hands the started activities back newest first.
		Intent hello = shadowOf(main).getNextStartedActivity();
		assertEquals(HelloActivity.class.getName(), hello.getComponent().getClassName());
		Intent history = shadowOf(main).getNextStartedActivity();
		assertEquals(HistoryLogActivity.class.getName(), history.getComponent().getClassName());

		// The wizard is built from the Intent the main activity sent.
		HelloActivity wizard = Robolectric.buildActivity(HelloActivity.class, hello).setup().get();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) wizard.findViewById(R.id.pager);
		Class<?>[] pages = { HelloFirstFragment.class, AccountFragment.class, HelloPreferencesFragment.class };
		assertEquals(pages.length, pager.getAdapter().getCount());
		// Each pass checks that the pager is on page i and that adapter item i has the expected
		// type. Next is clicked on every page but the last, so a skipped or repeated page fails
		// the index check on the following pass.
		for (int i = 0; i < pages.length; i++) {
			assertEquals(i, pager.getCurrentItem());
			assertTrue(pages[i].isInstance(((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i)));
			System.out.println("== wizard page " + (i + 1) + "\n" + screen(wizard));
			if (i < pages.length - 1)
				wizard.findViewById(R.id.next_button).performClick();
			ShadowLooper.idleMainLooper();
		}
		wizard.findViewById(R.id.close_button).performClick();
		assertTrue(wizard.isFinishing());
		// Closing the wizard leaves prefHelloShowed true in the app's preference store.
		assertTrue(((ApplicationEx) wizard.getApplication()).prefStore.getPrefBool("prefHelloShowed", false));

		// With the flag stored, a second launch again opens on the library and starts no activity:
		// neither the wizard nor the history log.
		Activity again = launch();
		assertTrue(currentTab(again) instanceof LibraryFragment);
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void theDrawerOpensEveryTab() throws Exception {
		Activity main = launch();
		ListView drawer = (ListView) main.findViewById(R.id.sliding_menu_frame).findViewById(android.R.id.list);
		// Titles and tab classes are paired by index. Library comes last, so the loop ends back on
		// the tab the app starts on.
		int[] titles = { R.string.search, R.string.feed, R.string.recieve_update, R.string.catalogs, R.string.download_queue, R.string.settings, R.string.library };
		Class<?>[] tabs = { SearchFragment.class, FeedFragment.class, RecentChaptersFragment.class, CatalogsFragment.class, DownloadQueueFragment.class, SettingsFragment.class, LibraryFragment.class };
		for (int t = 0; t < titles.length; t++) {
			String title = main.getString(titles[t]);
			// -1 means not found yet. The inner loop stops at the first matching row, and an
			// unmatched title fails the assertion with the title as its message.
			int position = -1;
			for (int i = 0; i < drawer.getAdapter().getCount() && position < 0; i++) {
				// a section's header row holds its caption, a string
				if (drawer.getAdapter().getItem(i) instanceof String)
					continue;
				// The title must be followed by a line break in the row's drawn text, not merely
				// appear somewhere inside it.
				if (screenOf(drawer.getAdapter().getView(i, null, drawer)).contains(title + "\n"))
					position = i;
			}
			assertFalse(title, position < 0);
			drawer.performItemClick(null, position, drawer.getAdapter().getItemId(position));
			// A second of main-looper time lets the new tab's fragment transaction run before the
			// tab is checked.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			assertTrue(title, tabs[t].isInstance(currentTab(main)));
			// The chosen fragment must also have made its view.
			assertNotNull(((android.support.v4.app.Fragment) currentTab(main)).getView());
			System.out.println("== " + title + "\n" + screen(main));
		}
	}
}
