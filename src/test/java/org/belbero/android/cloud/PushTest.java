package org.belbero.android.cloud;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import org.belbero.android.GCMIntentService;
import org.belbero.android.items.CategoryItem;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.LinkCategory;
import org.belbero.android.items.MangaItem;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class PushTest extends CloudTestBase {
	static final String BOB = "bob@mail.org";

	/** A push as the push service hands it to the app. */
	void push(String message, String object) throws Exception {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message).putExtra("object", object));
		ShadowLooper.idleMainLooper();
		runNextService(GCMIntentService.class);
	}

	@Test
	public void pushesChangeTheLibrary() throws Exception {
		Activity main = launch();
		signIn(BOB, true, true);
		// the id the push service gave reaches the account
		runNextService(GCMIntentService.class);
		assertEquals(GCMRegistrar.getRegistrationId(app), server.user(BOB).devices.get(app.mw7sync.client.deviceId));
		assertFalse(GCMRegistrar.getRegistrationId(app).isEmpty());

		// a manga added on another device
		String alpha = server.addSiteManga(SITE, "Alpha", "Ann Lee", HOST + "alpha", "1", "A story.");
		server.addSiteChapter(alpha, "Chapter 1", HOST + "alpha/1", 1000);
		server.addUserManga(BOB, SITE, "Alpha", HOST + "alpha");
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
