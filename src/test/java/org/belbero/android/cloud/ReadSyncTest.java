package org.belbero.android.cloud;

import static org.junit.Assert.*;

import org.belbero.android.items.CategoryItem;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.LinkCategory;
import org.belbero.android.items.MangaItem;
import org.belbero.android.service.SyncService;
import org.belbero.android.stat.StatItem;
import org.json.simple.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;

public class ReadSyncTest extends CloudTestBase {
	static final String BOB = "bob@mail.org";

	ChapterItem chapter(MangaItem m, String title) {
		m.loadChapters(app);
		for (Object c : m.Chapters)
			if (((ChapterItem) c).title.equals(title))
				return (ChapterItem) c;
		return null;
	}

	String categoryOf(MangaItem m) {
		ArrayList<LinkCategory> links = new ArrayList<>();
		LinkCategory.loadItemsFromDb1(app, links, m.id);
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
		String alpha = server.addSiteManga(SITE, "Alpha", "Ann Lee", HOST + "alpha", "1", "A story.");
		server.addSiteChapter(alpha, "Chapter 1", HOST + "alpha/1", 1000);
		server.addSiteChapter(alpha, "Chapter 2", HOST + "alpha/2", 2000);
		server.addUserManga(BOB, SITE, "Alpha", HOST + "alpha");
		String read1 = server.addReaded(BOB, HOST + "alpha", HOST + "alpha/1", true);
		MangaItem beta = addToLibrary("Beta");
		// a day of reading counted here, and one counted before on this device and kept by the account
		Date yesterday = new Date(System.currentTimeMillis() - 86400000L), before = new Date(System.currentTimeMillis() - 3 * 86400000L);
		app.DBAdapter.insertStat(new StatItem(StatItem.KIND_DAY, yesterday, 600000, 2));
		JSONObject kept = new JSONObject();
		kept.put("kind", 5);
		kept.put("date", before.getTime());
		kept.put("period", 300000L);
		kept.put("reserve", 1);
		kept.put("date_long", 1L);
		kept.put("device_id", app.mw7sync.client.deviceId);
		server.user(BOB).stats.put("old", kept);

		SyncService.startSyncAll(app);
		runNextService(SyncService.class);
		waitFor(() -> app.globalData.mangas1.size() == 2);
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
}
