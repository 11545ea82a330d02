package org.belbero.android.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import org.belbero.android.items.MangaItem;
import org.belbero.android.service.SyncService;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class LibrarySyncTest extends CloudTestBase {

	/** Long-presses the item shown in a list or grid under v. */
	static boolean longPress(View v, Object item) {
		if (v instanceof AdapterView && v.isShown())
			for (int i = 0; i < ((AdapterView<?>) v).getCount(); i++)
				if (((AdapterView<?>) v).getItemAtPosition(i) == item)
					return ((AdapterView<?>) v).getOnItemLongClickListener().onItemLongClick((AdapterView<?>) v, null, i, i);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (longPress(((ViewGroup) v).getChildAt(i), item))
					return true;
		return false;
	}

	@Test
	public void libraryGoesBothWays() throws Exception {
		signIn("bob@mail.org", true, false);
		String alpha = server.addSiteManga(SITE, "Alpha", "Ann Lee", HOST + "alpha", "1,3", "A story.");
		server.addSiteChapter(alpha, "Chapter 1", HOST + "alpha/1", 1000);
		server.addUserManga("bob@mail.org", SITE, "Alpha", HOST + "alpha");
		MangaItem beta = addToLibrary("Beta");

		SyncService.startSyncAll(app);
		runNextService(SyncService.class);
		waitFor(() -> app.globalData.mangas1.size() == 2);
		assertTrue(server.user("bob@mail.org").mangas.containsKey(beta.mhash));
		MangaItem got = (MangaItem) app.globalData.getMangaByMHash(alpha);
		assertEquals("Alpha", got.Title);
		assertEquals("A story.", got.Description);
		got.loadChapters(app);
		assertEquals("Chapter 1", got.Chapters.get(0).title);

		// removed on another device: gone here after the next sync
		server.user("bob@mail.org").mangas.remove(alpha);
		SyncService.startSyncAll(app);
		runNextService(SyncService.class);
		waitFor(() -> app.globalData.mangas1.size() == 1);
		assertNull(app.globalData.getMangaByMHash(alpha));

		// removed here from the library's menu: gone from the account
		longPress(launch().getWindow().getDecorView(), app.globalData.getMangaByMHash(beta.mhash));
		AlertDialog items = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < items.getListView().getCount(); i++)
			if (items.getListView().getAdapter().getItem(i).toString().equals("Delete"))
				shadowOf(items).clickOnItem(i);
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.user("bob@mail.org").mangas.isEmpty() && app.globalData.mangas1.isEmpty());
	}
}
