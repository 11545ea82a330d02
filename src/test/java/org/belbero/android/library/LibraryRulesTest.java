/*
 * Checks three library rules: a restore skips manga already in the library, category names that
 * can't be file names are refused while the "All" page lists every manga, and the cover widget and
 * files provider handle missing manga and non-picture files. Each test launches the main screen
 * and adds manga with LibraryTestBase's helpers.
 */
package org.belbero.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.belbero.android.FilesProvider;
import org.belbero.android.MangaCoverWidgetProvider;
import org.belbero.android.R;
import org.belbero.android.activity.CoverWidgetConfigActivity;
import org.belbero.android.backup.BackUpClass;
import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.items.MangaItem;
import org.belbero.android.service.SyncService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.welvovan.mangawatchman.items.MangaItems;

import java.io.FileNotFoundException;

/** The rules the library jobs rest on, where they branch or refuse. */
public class LibraryRulesTest extends LibraryTestBase {

	@Test
	public void aRestoreSkipsMangaAlreadyInTheLibrary() throws Exception {
		launch();
		addManga("Alpha", "1+");
		// Loads the library from the database into a fresh collection, which createBackUpCommands
		// then writes to one.backup2.
		MangaItems all = new MangaItems();
		org.belbero.android.items.helper.MangaItemsHelper.loadItemsDB(all, app.DBAdapter, app.Parsers, false);
		String file = StorageHelper.BackupDir + "one.backup2";
		BackUpClass.createBackUpCommands(file, app, all, true, true);
		// Beta is added after the backup, so the file holds only Alpha, which is already in the
		// library.
		addManga("Beta", "1");
		// The service is built without an intent, and the restore intent is given through
		// withIntent before startCommand.
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
		Intent restore = new Intent("restore").putExtra(SyncService.EXTRA_FILE_NAME, file);
		service.withIntent(restore).startCommand(0, 1);
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		android.database.Cursor c = app.DBAdapter.getAllMangaCursor(false);
		// Two rows remain, Alpha and Beta; restoring Alpha again would have made three.
		assertEquals(2, c.getCount());
		c.close();
	}

	@Test
	public void theHomePageAndCategoryNames() throws Exception {
		// commit writes at once, and initPreference reloads the stored preferences, so the change
		// holds before launch.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefUseCategoryAllLikeUnsort", false).commit();
		app.prefStore.initPreference();
		Activity main = launch();
		addManga("Alpha", "1");
		idle();
		shadowOf(main).clickMenuItem(R.id.mi_edit_categories);
		idle();
		View content = ((android.support.v4.app.DialogFragment) ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager()
				.findFragmentByTag("EditCategories")).getView();
		// "a/b" contains a slash and "Later" does not.
		for (String name : new String[] { "a/b", "Later" }) {
			content.findViewById(R.id.cat_dialog_add).performClick();
			idle();
			((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
			yes();
		}
		// a name that can't be a file name is refused
		assertEquals(2, ((android.widget.ListView) content.findViewById(R.id.cat_dialog_list)).getAdapter().getCount());
		// in "All" mode the first page holds every manga, linked or not
		MangaItem alpha = app.globalData.mangas.get(0);
		// Alpha is linked to the second category, so it appears both in "All" and in that
		// category.
		app.DBAdapter.insertLinkToCategories(new org.belbero.android.items.LinkCategory(alpha, app.globalData.categories.get(1)));
		// Launching again rebuilds the pages, and titles shows each page with its count: one manga
		// in "All" and one in "Later".
		assertEquals("All1 Later1", LibraryTest.titles(launch()));
	}

	@Test
	public void theCoverWidgetAndItsFiles() throws Exception {
		launch();
		MangaItem alpha = addManga("Alpha", "1");
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int cover = widgets.createWidget(MangaCoverWidgetProvider.class, R.layout.widget_cover);
		CoverWidgetConfigActivity.saveMangaByWidgetId(app, cover, alpha);
		// The manga leaves the database after the widget has been bound to it, so the widget
		// points at a manga that no longer exists.
		app.DBAdapter.removeManga(alpha.id);
		// a widget whose manga is gone shows its empty view
		MangaCoverWidgetProvider.updateCoverWidget(app, AppWidgetManager.getInstance(app), cover);
		assertEquals(View.VISIBLE, widgets.getViewFor(cover).findViewById(R.id.empty_view).getVisibility());
		assertEquals(View.INVISIBLE, widgets.getViewFor(cover).findViewById(R.id.tile_layout).getVisibility());
		// the files provider hands out pictures only
		try {
			// The database file is not a picture, so opening it must throw FileNotFoundException,
			// and fail runs only if it opens.
			app.getContentResolver().openInputStream(FilesProvider.getContentUri(app.getDatabasePath("manga_watcher.db").getPath()));
			fail();
		} catch (FileNotFoundException expected) {
		}
		// The cover file holds the text "png"; reading a positive first byte shows that the
		// provider opened it.
		write(alpha.getImageFile(), "png");
		assertTrue(app.getContentResolver().openInputStream(FilesProvider.getContentUri(alpha.getImageFile())).read() > 0);
	}
}
