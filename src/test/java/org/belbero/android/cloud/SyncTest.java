/*
 * Checks that the library, read marks, categories and stats sync both ways between the app and
 * BOB's account. Changes made on the server play the part of another device, while local changes
 * are made through the UI or straight in the database. A sync round is started by a menu item, by
 * startSyncAll or by a read mark, and runNextService then runs SyncService. A push is a broadcast
 * followed by running GCMIntentService. Both sides are asserted after each round.
 */
package org.belbero.android.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.android.gcm.GCMRegistrar;

import org.belbero.android.GCMIntentService;
import org.belbero.android.R;
import org.belbero.android.items.CategoryItem;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.LinkCategory;
import org.belbero.android.items.MangaItem;
import org.belbero.android.service.SyncService;
import org.belbero.android.stat.StatItem;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;

/** The library, read marks, categories and stats of the account, by the sync service and by pushes. */
public class SyncTest extends CloudTestBase {

	/** Long-presses the item shown in a list or grid under v. */
	static boolean longPress(View v, Object item) {
		// Searches the view tree depth first. In a visible AdapterView it looks for the position
		// whose item is the same object and calls that view's long-click listener directly.
		// Otherwise it recurses into the children and stops at the first success. It returns false
		// when no visible list shows the item.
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
		signIn(BOB, true, false);
		String alpha = alphaInAccount(1);
		MangaItem beta = addToLibrary("Beta");
		Activity main = launch();

		// The menu item queues the sync service, which runNextService then runs to completion.
		shadowOf(main).clickMenuItem(R.id.mi_sync_readed);
		runNextService(SyncService.class);
		waitFor(() -> app.globalData.mangas.size() == 2);
		// After one round the local Beta is in the account, and Alpha from the account is local
		// with its description and chapter.
		assertTrue(server.user(BOB).mangas.containsKey(beta.mhash));
		MangaItem got = (MangaItem) app.globalData.getMangaByMHash(alpha);
		assertEquals("Alpha", got.Title);
		assertEquals("A story.", got.Description);
		got.loadChapters(app);
		assertEquals("Chapter 1", got.Chapters.get(0).title);

		// removed on another device: gone here after the next sync
		server.user(BOB).mangas.remove(alpha);
		shadowOf(main).clickMenuItem(R.id.mi_sync_readed);
		runNextService(SyncService.class);
		waitFor(() -> app.globalData.mangas.size() == 1);
		assertNull(app.globalData.getMangaByMHash(alpha));

		// removed here from the library's menu: gone from the account
		longPress(main.getWindow().getDecorView(), app.globalData.getMangaByMHash(beta.mhash));
		AlertDialog items = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < items.getListView().getCount(); i++)
			if (items.getListView().getAdapter().getItem(i).toString().equals("Delete"))
				shadowOf(items).clickOnItem(i);
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.user(BOB).mangas.isEmpty() && app.globalData.mangas.isEmpty());
	}

	ChapterItem chapter(MangaItem m, String title) {
		// Chapters are reloaded from the app on each call, and the first one with the title is
		// returned, or null if none matches.
		m.loadChapters(app);
		for (Object c : m.Chapters)
			if (((ChapterItem) c).title.equals(title))
				return (ChapterItem) c;
		return null;
	}

	String categoryOf(MangaItem m) {
		// Joins in memory: it loads the manga's category links and all categories, and returns the
		// title of the first category whose id matches a link, or null.
		ArrayList<LinkCategory> links = new ArrayList<>();
		LinkCategory.loadItemsFromDb(app, links, m.id);
		ArrayList<CategoryItem> cats = new ArrayList<>();
		CategoryItem.loadItemsFromDb(app, cats, false);
		for (LinkCategory l : links)
			for (CategoryItem c : cats)
				if (c.id == l.categoryId)
					return c.Title;
		return null;
	}

	@Test
	public void readMarksCategoriesAndStatsGoBothWays() throws Exception {
		signIn(BOB, true, true);
		String alpha = alphaInAccount(2);
		server.addReaded(BOB, HOST + "alpha", HOST + "alpha/1", true);
		MangaItem beta = addToLibrary("Beta");
		// a day of reading counted here, and one counted before on this device and kept by the account
		Date yesterday = new Date(System.currentTimeMillis() - 86400000L), before = new Date(System.currentTimeMillis() - 3 * 86400000L);
		// The local day holds 600000 ms and the account's record holds 300000 ms. After the sync
		// both days are local, there are two server stats, and the all-time total is 600000 +
		// 300000 = 900000.
		app.DBAdapter.insertStat(new StatItem(StatItem.KIND_DAY, yesterday, 600000, 2));
		server.user(BOB).stats.put("old", (JSONObject) JSONValue.parse("{\"kind\":5,\"date\":" + before.getTime() + ",\"period\":300000,\"reserve\":1,\"date_long\":1}"));

		SyncService.startSyncAll(app);
		runNextService(SyncService.class);
		waitFor(() -> app.globalData.mangas.size() == 2);
		MangaItem a = (MangaItem) app.globalData.getMangaByMHash(alpha);
		assertTrue(chapter(a, "Chapter 1").isRead);
		assertFalse(chapter(a, "Chapter 2").isRead);
		assertEquals(2, server.user(BOB).stats.size());
		assertEquals(2, app.DBAdapter.getStat(StatItem.KIND_DAY, 0, 0, 0).size());
		assertEquals(900000, app.statListening.getAllTime());

		// chapter 2 read here reaches the account
		app.globalData.setReadChapterAndSync(a, chapter(a, "Chapter 2"), true);
		runNextService(SyncService.class);
		assertEquals(2, server.user(BOB).readed.size());
		for (Object c : server.user(BOB).readed.values())
			assertEquals(true, ((JSONObject) c).get("is_read"));

		// a category made on another device, and one made here
		server.addCategory(BOB, "Night", a.syncId);
		CategoryItem day = new CategoryItem("Day");
		app.DBAdapter.insertCategory(day);
		app.DBAdapter.insertLinkToCategories(new LinkCategory(beta, day));
		SyncService.startSyncAll(app);
		runNextService(SyncService.class);
		assertEquals("Night", categoryOf(a));
		assertTrue(server.user(BOB).categories.containsValue("Day"));
		assertEquals(2, server.user(BOB).links.size());
	}

	/** A push as the push service hands it to the app. */
	void push(String message, String object) throws Exception {
		// The message extra names the change and the object extra carries its JSON. Idling lets
		// the receiver handle the broadcast before the GCMIntentService it queued is run.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message).putExtra("object", object));
		ShadowLooper.idleMainLooper();
		runNextService(GCMIntentService.class);
	}

	@Test
	public void pushesChangeTheLibrary() throws Exception {
		launch();
		signIn(BOB, true, true);
		// the id the push service gave reaches the account
		runNextService(GCMIntentService.class);
		assertEquals(GCMRegistrar.getRegistrationId(app), server.user(BOB).devices.get(app.mw7sync.client.deviceId));
		assertFalse(GCMRegistrar.getRegistrationId(app).isEmpty());

		// a manga added on another device
		String alpha = alphaInAccount(1);
		// The push carries the account's own JSON record for Alpha.
		push("add.users_mangas", server.user(BOB).mangas.get(alpha).toJSONString());
		waitFor(() -> app.globalData.getMangaByMHash(alpha) != null);
		MangaItem a = (MangaItem) app.globalData.getMangaByMHash(alpha);
		a.loadChapters(app);
		ChapterItem ch = (ChapterItem) a.Chapters.get(0);
		assertFalse(ch.isRead);

		// read there
		push("array.users_readed", "[{\"chash\":\"" + ch.chash + "\",\"link\":\"" + ch.linkDir + "\",\"is_read\":true,\"date_long\":7}]");
		a.loadChapters(app);
		assertTrue(a.Chapters.get(0).isRead);

		// a category and a link made there, then taken back
		push("add.category", "{\"title\":\"Night\",\"id\":3}");
		CategoryItem night = CategoryItem.getBySyncId(3, app.globalData.categories);
		assertEquals("Night", night.Title);
		push("add.links", "{\"category_sync\":3,\"manga_sync\":\"" + a.syncId + "\",\"date_long\":8}");
		assertNotNull(LinkCategory.getBySync(a.syncId, 3, app.globalData.linksToCategories));
		push("remove.links", "{\"manga_sync\":\"" + a.syncId + "\",\"syncId\":3}");
		assertNull(LinkCategory.getBySync(a.syncId, 3, app.globalData.linksToCategories));
		push("remove.category", "{\"title\":\"Night\",\"id\":3}");
		assertNull(CategoryItem.getBySyncId(3, app.globalData.categories));

		// the manga removed there
		push("remove.users_mangas", "{\"catalog\":\"" + HOST + "alpha\"}");
		waitFor(() -> app.globalData.getMangaByMHash(alpha) == null);
		assertFalse(app.DBAdapter.hasManga(HOST + "alpha"));
	}
}
