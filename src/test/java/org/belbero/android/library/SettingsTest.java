/*
 * Checks that each setting reaches both the stored shared preferences and the static field the app
 * reads. clickPref taps a preference found by key in the settings screen, and the dialogs it opens
 * are answered through the newest alert dialog. catalogs switches to the Catalogs tab to read its
 * tiles and then switches back, so the next clickPref finds the settings fragment again. The
 * second test finds the what's-new log among the activities started at launch, turns it off, and
 * then fakes an update to check that the next launch does not start it. The @After method resets
 * two static settings.
 */
package org.belbero.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.activity.HistoryLogActivity;
import org.belbero.android.activity.MainActivity;
import org.belbero.android.activity.WatchActivity;
import org.belbero.android.cloud.BelbeRoSync;
import org.belbero.android.fragments.CatalogsFragment;
import org.belbero.android.fragments.SettingsFragment;
import org.belbero.android.helpers.PrefsStoreHelper;
import org.belbero.android.items.MangaItem;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** Job 3, the settings tab, and job 8, the "what's new" log. */
public class SettingsTest extends LibraryTestBase {

	@After
	public void restoreSettings() {
		// settings with no default in the preference XML keep their value in the next test's app
		WatchActivity.PrefUseVolumeButtons = false;
		PrefsStoreHelper.PrefUsingLanguages = "";
	}

	/**
	 * Finds the preference's index in the root adapter and clicks the fragment's root ListView at
	 * that same position, so the list must hold exactly the adapter's rows in order. It throws
	 * with the key when the preference is not on the screen.
	 */
	static void clickPref(Activity main, String key) {
		SettingsFragment f = (SettingsFragment) currentTab(main);
		PreferenceScreen s = f.getPreferenceScreen();
		for (int i = 0; i < s.getRootAdapter().getCount(); i++)
			if (s.getRootAdapter().getItem(i) instanceof Preference && key.equals(((Preference) s.getRootAdapter().getItem(i)).getKey())) {
				((ListView) f.getView()).performItemClick(null, i, i);
				idle();
				return;
			}
		throw new AssertionError(key);
	}

	/** The Catalogs tab's tiles as they show; then back to the settings. */
	static String catalogs(Activity main) {
		((MainActivity) main).switchContent(MainActivity.TAB_CATALOGS);
		idle();
		GridView grid = (GridView) ((CatalogsFragment) currentTab(main)).getView().findViewById(android.R.id.list);
		String tiles = "";
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			tiles += screenOf(grid.getAdapter().getView(i, null, grid));
		((MainActivity) main).switchContent(MainActivity.TAB_SETTINGS);
		idle();
		return tiles;
	}

	/**
	 * Types into the newest dialog's EditText and confirms with the positive button.
	 */
	static void password(String text) {
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
		yes();
	}

	/**
	 * Lists titles through the app's public manga list, which is where hiding mature manga shows.
	 */
	ArrayList<String> library() {
		ArrayList<MangaItem> list = new ArrayList<>();
		app.globalData.getPublicMangaList(list);
		ArrayList<String> titles = new ArrayList<>();
		for (MangaItem m : list)
			titles.add(m.Title);
		return titles;
	}

	@Test
	public void eachSettingReachesTheApp() throws Exception {
		Activity main = launch();
		addManga("Alpha", "1");
		// setMature(1) marks Lust as mature content, to be hidden until the password is given.
		addManga("Lust", "1").setMature(1);
		((MainActivity) main).switchContent(MainActivity.TAB_SETTINGS);
		idle();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

		clickPref(main, "prefUsingNavigations");
		// Item 2 of the navigation dialog is the one that turns on the volume buttons, which is
		// checked both in the static field and in storage.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(WatchActivity.PrefUseVolumeButtons && prefs.getBoolean("prefUseVolumeButtons", false));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		clickPref(main, "prefReaderKind");
		pick("Vertical scroll");
		assertEquals("pagination_vert", WatchActivity.PrefReaderKind);
		// page turning belongs to the page readers only
		assertFalse(((SettingsFragment) currentTab(main)).getPreferenceScreen().findPreference("prefUsingNavigations").isEnabled());

		// the open Catalogs tab follows the chosen languages
		assertTrue(catalogs(main).contains("Shelf Site"));
		clickPref(main, "prefUsingLanguages");
		// The site's template declares EN, so unticking item 0 hides it from the Catalogs tab.
		// Ticking item 0 again and then item 1 brings it back, and the joined list is stored both
		// statically and in preferences.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertFalse(catalogs(main).contains("Shelf Site"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(catalogs(main).contains("Shelf Site"));
		assertEquals("EN,FR,GER,SPA,IT,POR,ARA,TUR,IND,VIE,HUN", PrefsStoreHelper.PrefUsingLanguages);
		assertEquals(PrefsStoreHelper.PrefUsingLanguages, prefs.getString("prefUsingLanguages", ""));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		clickPref(main, "prefAllowReadedSync");
		assertTrue(BelbeRoSync.PrefAllowReadedSync);
		// Turning sync on starts a service with the action sync_readed.
		assertEquals("sync_readed", shadowOf(app).getNextStartedService().getAction());

		// adult content behind a password
		clickPref(main, "prefAdultContentSecret");
		password("secret");
		assertTrue(prefs.getBoolean("prefAdultContentSecret", false));
		// With a password set, this tap only opens the password dialog, so while it is unanswered
		// Lust stays hidden.
		clickPref(main, "prefShowAdultContent");
		assertEquals("[Alpha]", library().toString());
		clickPref(main, "prefShowAdultContent");
		// A wrong password leaves the static flag off.
		password("wrong");
		assertFalse(PrefsStoreHelper.PrefShowAdultContent);
		clickPref(main, "prefShowAdultContent");
		password("secret");
		assertEquals("[Alpha, Lust]", library().toString());
		assertTrue(prefs.getBoolean("prefShowAdultContent", false));
	}

	@Test
	public void theWhatsNewLogCanBeTurnedOff() throws Exception {
		Activity main = launch();
		Intent log;
		do
			log = shadowOf(main).getNextStartedActivity();
		while (!log.getComponent().getClassName().equals(HistoryLogActivity.class.getName()));
		HistoryLogActivity history = Robolectric.buildActivity(HistoryLogActivity.class, log).setup().get();
		assertTrue(screen(history).startsWith("Manga Watcher Version " + ApplicationEx.VersionApp + "\n  Version 1.0.6\n"));
		history.findViewById(R.id.history_turn_off).performClick();
		history.findViewById(R.id.history_ok).performClick();
		assertTrue(history.isFinishing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefTurnOffHistoryChangeLog", false));

		// the next update starts without it
		app.getSharedPreferences("APP_PREF", 0).edit().putString("AppLastVersion", "1.0.0").commit();
		HistoryLogActivity.PrefTurnOffHistoryChangeLog = false;
		app.prefStore.initPreference();
		assertEquals(0, app.AppLoadAfterUpdateCount);
		main = launch();
		// Drains every activity started by the relaunch and fails if any of them is the log.
		for (Intent it; (it = shadowOf(main).getNextStartedActivity()) != null; )
			assertFalse(it.getComponent().getClassName().equals(HistoryLogActivity.class.getName()));
	}
}
