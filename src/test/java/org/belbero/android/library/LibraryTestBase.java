package org.belbero.android.library;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import org.belbero.android.AppTestBase;
import org.belbero.stubs.server.StandInServer;
import org.belbero.android.ApplicationEx;
import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.welvovan.mangawatchman.parser.ParserClass;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * What the library tests share: a site template in the parser folder, manga put into the library as
 * the add button does, and the dialogs a user answers.
 */
public abstract class LibraryTestBase extends AppTestBase {
	protected ApplicationEx app;
	protected ParserClass site;

	@Before
	public void loadSite() throws Exception {
		app = (ApplicationEx) RuntimeEnvironment.getApplication();
		System.setProperty("belbero.fusion.url", server.base() + StandInServer.FUSION + "/v1/query");
		write(StorageHelper.ParserDir + "shelf.json", "{\"title\":\"Shelf Site\",\"name\":\"shelf\",\"id\":4660,\"host\":\"" + server.base() + "\",\"language\":\"EN\",\"version\":-1}");
		app.Parsers.clear();
		app.Parsers.sortedItems.clear();
		app.Parsers.init();
		site = app.Parsers.get(app.Parsers.size() - 1);
	}

	/**
	 * Puts a manga of the site into the library as the add button does. A chapter name ending in '*'
	 * gets a downloaded page, one ending in '+' is read.
	 */
	protected MangaItem addManga(String title, String... chapters) throws Exception {
		MangaItem m = new MangaItem();
		m.setTitle(title);
		m.setMangaLink(server.base() + "/manga/" + title);
		m.setUniq(title);
		m.parserId = site.parserId;
		app.storageHelper.setMangaDir(site, m, true);
		for (String name : chapters) {
			ChapterItem ch = (ChapterItem) m.createChapterItem();
			ch.setTitle(name.replaceAll("[*+]", ""));
			ch.setLinkDir(server.base() + "/read/" + title + "/" + ch.title);
			ch.setStoreDir(m.Directory + ch.title + "/");
			ch.setDate(System.currentTimeMillis());
			ch.setRead(name.contains("+"));
			if (name.contains("*"))
				write(ch.storeDir + "01.png", "page");
			m.Chapters.add(ch);
		}
		app.DBAdapter.insertManga(m);
		app.globalData.addManga(m);
		app.globalData.calcManga(m);
		return m;
	}

	/** The manga as the database holds it, or null. */
	protected MangaItem stored(long id) {
		android.database.Cursor c = app.DBAdapter.getMangaCursor(id);
		try {
			if (!c.moveToFirst())
				return null;
			MangaItem m = new MangaItem();
			m.loadDb(c, true, false);
			return m;
		} finally {
			c.close();
		}
	}

	protected static void write(String path, String text) throws java.io.IOException {
		new File(path).getParentFile().mkdirs();
		java.nio.file.Files.write(new File(path).toPath(), text.getBytes());
	}

	/** The shelf of the library page. */
	protected static android.widget.GridView shelf(android.app.Activity main, int page) {
		return (android.widget.GridView) ((org.belbero.android.adapters.MangaCategoryAdapter) ((android.support.v4.view.ViewPager)
				main.findViewById(org.belbero.android.R.id.viewpager)).getAdapter()).getItem(page).rootView;
	}

	/** Idles the main looper until the condition holds, at most 10 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		fail("timed out");
	}

	protected static void idle() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Taps the item of that title in the newest list dialog. */
	protected static void pick(String title) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter a = d.getListView().getAdapter();
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			all.append(a.getItem(i)).append(';');
			if (String.valueOf(a.getItem(i)).equals(title)) {
				shadowOf(d).clickOnItem(i);
				idle();
				return;
			}
		}
		fail(title + " not in " + all);
	}

	/** Answers the newest dialog with the button (DialogInterface.BUTTON_*). */
	protected static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	protected static void yes() {
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/** The menu of the action bar or action mode shown in the view tree. */
	protected static Menu actionMenu(View v) {
		if (v instanceof android.support.v7.widget.ActionMenuView && v.isShown())
			return ((android.support.v7.widget.ActionMenuView) v).getMenu();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Menu m = actionMenu(((ViewGroup) v).getChildAt(i));
				if (m != null)
					return m;
			}
		return null;
	}
}
