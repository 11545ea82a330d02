/*
 * Adds two manga, backs the library up through the main menu's dialog, deletes every manga from
 * the shelf's selection mode, and restores the backup by running SyncService from the intent the
 * restore choice started. chapters reads titles and read marks straight from the database, so the
 * restored state is checked apart from the UI. The last step inserts a second chapter 2 and checks
 * that "check and fix" merges the two copies and keeps the read mark.
 */
package org.belbero.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.EditText;
import android.widget.GridView;

import org.belbero.android.R;
import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.belbero.android.service.SyncService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Job 4: backup, restore into an emptied app, check and fix. */
public class BackupTest extends LibraryTestBase {

	/** Chapter titles of the manga in the database, "+" after a read one. */
	String chapters(String title) {
		// manga returns null when no manga has the title, and m.id then throws; only titles added
		// in the test are passed.
		MangaItem m = manga(title);
		StringBuilder s = new StringBuilder();
		Cursor c = app.DBAdapter.getAllChaptersCursor(m.id);
		while (c.moveToNext())
			s.append(c.getString(c.getColumnIndex("title"))).append(c.getString(c.getColumnIndex("is_read")).equals("true") ? "+ " : " ");
		c.close();
		// trim drops the space after the last title.
		return s.toString().trim();
	}

	MangaItem manga(String title) {
		for (MangaItem m : app.globalData.mangas)
			if (m.Title.equals(title))
				return m;
		return null;
	}

	/** Backs up under the name typed and waits for the message that ends it. */
	void backup(Activity main, String name, String message) throws Exception {
		shadowOf(main).clickMenuItem(R.id.mi_backup_archive);
		idle();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
		yes();
		// String.valueOf turns a dialog without a message into "null", so the wait goes on until
		// the expected message shows instead of throwing.
		waitFor(() -> message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void backupRestoreAndCheckAndFix() throws Exception {
		Activity main = launch();
		addManga("Alpha", "1+", "2");
		addManga("Beta", "1");
		idle();

		backup(main, "lib", "Backup complete");
		// The typed name is saved in BackupDir with the .backup2 extension.
		assertTrue(new File(StorageHelper.BackupDir + "lib.backup2").exists());
		// a file that cannot be written is reported
		backup(main, "no such folder/lib", "Backup failed");

		// the user deletes the whole library
		GridView grid = shelf(main, 0);
		// A long press on the first tile opens the menu whose "Select" enters selection mode.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		idle();
		pick("Select");
		// actionMenu finds the selection mode's menu among the window's views.
		MenuBuilder group = (MenuBuilder) actionMenu(main.getWindow().getDecorView());
		group.performIdentifierAction(R.id.mi_select_all, 0);
		group.performIdentifierAction(R.id.mi_delete, 0);
		idle();
		yes();
		waitFor(() -> app.globalData.mangas.isEmpty());

		shadowOf(main).clickMenuItem(R.id.mi_restore_archive);
		idle();
		pick("lib.backup2");
		// Picking the file starts SyncService with the "restore" action; Robolectric only records
		// the intent, so the test builds and starts the service.
		Intent restore = shadowOf(app).getNextStartedService();
		assertEquals("restore", restore.getAction());
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, restore).create().startCommand(0, 1);
		// The service stops itself once the restore is done, and only then is it destroyed.
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		waitFor(() -> app.globalData.mangas.size() == 2);
		idle();
		assertTrue(screen(main).contains("Alpha\n") && screen(main).contains("Beta\n"));
		assertEquals("1+ 2", chapters("Alpha"));
		assertEquals("1", chapters("Beta"));

		// a site that listed chapter 2 twice; the read mark of either copy is kept
		ChapterItem twin = (ChapterItem) manga("Alpha").createChapterItem();
		// The twin is a second chapter titled 2 under the /read/Alpha/2 link, marked read, while
		// the first copy is unread.
		twin.setTitle("2");
		twin.setLinkDir(server.base() + "/read/Alpha/2");
		twin.setRead(true);
		app.DBAdapter.insertChapter(twin, manga("Alpha").id);
		assertEquals("1+ 2 2+", chapters("Alpha"));
		shadowOf(main).clickMenuItem(R.id.mi_check_and_fix);
		// After the fix a single chapter 2 remains, and it carries the read mark.
		waitFor(() -> chapters("Alpha").equals("1+ 2+"));
		assertEquals("1", chapters("Beta"));
	}
}
