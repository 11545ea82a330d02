/*
 * Runs the first-start wizard with an older app present. Its package and LibraryProvider are
 * registered, so the wizard's import button can read the older library. The wizard then signs in
 * as BOB, turns on manga sync and closes. The account ends up holding the imported manga plus
 * Alpha, and running the queued SyncService brings Alpha into the local library with its chapter.
 */
package org.belbero.android.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import org.belbero.android.R;
import org.belbero.android.activity.HelloActivity;
import org.belbero.android.fragments.HelloPreferencesFragment;
import org.belbero.android.items.MangaItem;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.welvovan.provider.mangawatchman.LibraryProvider;

public class FirstRunTest extends CloudTestBase {

	@Test
	public void importsTheOlderAppAndSyncsFromTheWizard() throws Exception {
		// the older app is installed, with its provider
		PackageInfo old = new PackageInfo();
		old.packageName = "org.welvovan.mangawatchman";
		// Installing the older package and registering its provider authority makes the older
		// library reachable for the import.
		shadowOf(app.getPackageManager()).installPackage(old);
		Robolectric.setupContentProvider(LibraryProvider.class, "org.welvovan.provider.mangawatchman");
		server.addUser(BOB, "secret7");
		String alpha = alphaInAccount(1);

		final HelloActivity wizard = Robolectric.buildActivity(HelloActivity.class, shadowOf(launch()).getNextStartedActivity()).setup().get();
		ViewPager pager = (ViewPager) wizard.findViewById(R.id.pager);
		// The wizard has four pages; getItem(3) below is the last one, holding the preferences.
		assertEquals(4, pager.getAdapter().getCount());
		wizard.findViewById(R.id.next_button).performClick();
		ShadowLooper.idleMainLooper();
		wizard.findViewById(R.id.import_button_lite).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The toast text is compared exactly: two series imported and one error from the
		// provider's data.
		assertEquals("Import finished! Success imported 2 manga series and 1 errors.", ShadowToast.getTextOfLatestToast());
		waitFor(() -> app.globalData.mangas.size() == 2);
		// The library's order is not assumed, so Gamma is picked by title from the two entries.
		MangaItem gamma = app.globalData.mangas.get(0).Title.equals("Gamma") ? app.globalData.mangas.get(0) : app.globalData.mangas.get(1);
		gamma.loadChapters(app);
		assertEquals(2, gamma.Chapters.size());
		assertEquals("Chapter 1", gamma.Chapters.get(0).title);
		// The read mark of the first chapter is carried over by the import.
		assertTrue(gamma.Chapters.get(0).isRead);

		wizard.findViewById(R.id.next_button).performClick();
		ShadowLooper.idleMainLooper();
		fill(wizard, R.id.radio_signin, BOB, "secret7");
		waitFor(() -> app.mw7sync.isAuth());
		wizard.findViewById(R.id.next_button).performClick();
		ShadowLooper.idleMainLooper();
		HelloPreferencesFragment prefs = (HelloPreferencesFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(3);
		tap(prefs, "prefAllowMangasSync");
		wizard.findViewById(R.id.close_button).performClick();
		waitFor(() -> wizard.isFinishing());
		// Three account manga: Alpha, which was already there, plus the two imported ones, present
		// once the wizard has closed with manga sync on.
		assertEquals(3, server.user(BOB).mangas.size());
		// the account's manga comes in complete through the sync service
		runNextService(org.belbero.android.service.SyncService.class);
		waitFor(() -> app.globalData.mangas.size() == 3);
		MangaItem a = (MangaItem) app.globalData.getMangaByMHash(alpha);
		a.loadChapters(app);
		assertEquals("Chapter 1", a.Chapters.get(0).title);
	}
}
