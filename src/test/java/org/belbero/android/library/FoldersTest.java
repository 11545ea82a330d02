/*
 * Adds the Comics folder through the settings, the additional directories screen and the file
 * picker, then moves a library manga there from its edit dialog. Last, it removes the folder and
 * reloads the preferences to check that the removal was stored. Each screen that another screen
 * starts is built by Robolectric from the recorded intent, and the picker's answer is handed back
 * with receiveResult.
 */
package org.belbero.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import org.belbero.android.R;
import org.belbero.android.activity.AdditionalDirectoriesActivity;
import org.belbero.android.activity.MainActivity;
import org.belbero.android.activity.MangaHostActivity;
import org.belbero.android.activity.OpenFileActivity;
import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.items.MangaItem;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

/** Job 7: an extra storage folder, added from the settings and chosen for a manga. */
public class FoldersTest extends LibraryTestBase {

	/**
	 * Searches only the laid-out child rows, unlike rows in FilesTestBase, which asks the adapter,
	 * so the row must be on screen. The child index is used as the item position.
	 */
	static int position(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (screenOf(list.getChildAt(i)).startsWith(text + "\n"))
				return i;
		// An AssertionError fails the test and shows the list's visible text.
		throw new AssertionError(text + " not in " + screenOf(list));
	}

	@Test
	public void anExtraFolderHoldsAManga() throws Exception {
		Activity main = launch();
		MangaItem alpha = addManga("Alpha", "1*");
		File comics = new File(StorageHelper.MainStorageDir, "Comics");
		comics.mkdirs();

		((MainActivity) main).switchContent(MainActivity.TAB_SETTINGS);
		idle();
		SettingsTest.clickPref(main, "prefStoreDirectories");
		// Clicking the preference starts the directories screen, which is built from that intent.
		AdditionalDirectoriesActivity dirs = Robolectric.buildActivity(AdditionalDirectoriesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		dirs.findViewById(R.id.additional_dirs_btn_add_dir).performClick();
		idle();
		// yes presses the positive button of the dialog the add button shows before the picker
		// starts.
		yes();
		Intent pick = shadowOf(dirs).getNextStartedActivity();
		OpenFileActivity picker = Robolectric.buildActivity(OpenFileActivity.class, pick).setup().get();
		ListView files = (ListView) picker.findViewById(R.id.list_files);
		files.performItemClick(null, position(files, "Comics"), 0);
		idle();
		picker.findViewById(R.id.button_add).performClick();
		// The picker's result intent goes back to the directories screen as the answer to its
		// request.
		shadowOf(dirs).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		ListView list = (ListView) dirs.findViewById(R.id.additional_dirs_lv_dirs);
		idle();
		// The row shows the folder's name, then its path with a trailing slash, followed by text
		// in parentheses.
		assertTrue(screenOf(list).contains("Comics\n" + comics.getPath() + "/ ("));

		// the manga's edit dialog moves it there
		((MainActivity) main).switchContent(MainActivity.TAB_LIBRARY);
		idle();
		GridView grid = shelf(main, 0);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		MangaHostActivity host = Robolectric.buildActivity(MangaHostActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		shadowOf(host).clickMenuItem(R.id.mi_edit);
		idle();
		DialogFragment edit = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("EditFragment");
		Spinner folder = (Spinner) edit.getView().findViewById(R.id.spinner_directory);
		// The added folder is taken as the last entry of the folder spinner.
		folder.setSelection(folder.getCount() - 1);
		idle();
		edit.getView().findViewById(R.id.button_add).performClick();
		// The edit dialog leaves the fragment manager once the move is done.
		waitFor(() -> !edit.isAdded());
		// Inside the extra folder the manga lies under its site's name and then its title.
		String moved = comics.getPath() + "/Shelf Site/Alpha/";
		assertTrue(new File(moved + "1/01.png").exists());
		assertEquals(moved, stored(alpha.id).Directory);

		// removing the folder is remembered at the next start
		list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, "Comics"), 0);
		// "Remove folder" is picked from the menu of the long press.
		pick("Remove folder");
		assertFalse(screenOf(list).contains("Comics"));
		// Reloading the preferences fills AdditionalDirs from what was stored, so an empty list
		// shows that the removal was saved.
		app.prefStore.initPreference();
		assertTrue(StorageHelper.AdditionalDirs.isEmpty());
	}
}
