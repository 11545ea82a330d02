package org.belbero.android;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.items.MangaItem;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** What the social tests share: a signed-in account, a wait for background work, drawer tabs and dialogs. */
public abstract class SocialTestBase extends AppTestBase {

	public static ApplicationEx app() {
		return (ApplicationEx) RuntimeEnvironment.getApplication();
	}

	/** Makes the account on the server and signs in as the account screen does; returns the user link. */
	public String signIn(String login) throws Exception {
		String link = server.addUser(login, "secret");
		assertTrue(app().mw7sync.client.signIn(login, "secret"));
		return link;
	}

	/** Runs the main looper until the condition holds (background tasks post their results there), 10 s at most. */
	public static void waitFor(Callable<Boolean> ok) throws Exception {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			if (ok.call())
				return;
			Thread.sleep(50);
		}
		fail("timed out");
	}

	public static void waitForText(Activity a, String text) throws Exception {
		try {
			waitFor(() -> screen(a).contains(text));
		} catch (AssertionError e) {
			throw new AssertionError(text + " not in:\n" + screen(a));
		}
	}

	/** Clicks the drawer row with the title, as the user opens a tab. */
	public static void openTab(Activity main, int title) {
		ListView drawer = (ListView) main.findViewById(R.id.sliding_menu_frame).findViewById(android.R.id.list);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			if (!(drawer.getAdapter().getItem(i) instanceof String)
					&& screenOf(drawer.getAdapter().getView(i, null, drawer)).contains(main.getString(title) + "\n")) {
				drawer.performItemClick(null, i, drawer.getAdapter().getItemId(i));
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
				return;
			}
		fail("no tab " + main.getString(title));
	}

	/** The activity the click started, built as Android would start it. */
	public static <T extends Activity> T started(Activity from, Class<T> cls) {
		Intent next = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
		assertTrue(String.valueOf(next), next != null && cls.getName().equals(next.resolveActivity(from.getPackageManager()).getClassName()));
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Types into the yes/no dialog's field (if any) and presses yes. */
	public static void answerDialog(String text) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (text != null)
			((android.widget.EditText) d.findViewById(R.id.reply_edit)).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** A row of the list (past its headers) that holds the text, as its adapter draws it. */
	public static View row(ListView list, String text) {
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (v != null && screenOf(v).contains(text))
				return v;
		}
		throw new AssertionError("no row " + text);
	}

	public static boolean hasRow(ListView list, String text) {
		try {
			return row(list, text) != null;
		} catch (AssertionError e) {
			return false;
		}
	}

	/** The hand-made test site's template in the parser folder, loaded again as at the app's start; its parser id. */
	public static long siteParser() throws Exception {
		String t = new String(SocialTestBase.class.getResourceAsStream("/site/template.json").readAllBytes(), StandardCharsets.UTF_8);
		new File(StorageHelper.ParserDir).mkdirs();
		Files.writeString(new File(StorageHelper.ParserDir, "testsite.json").toPath(), t.replace("{site}", "http://localhost:9"));
		app().Parsers.clear();
		app().Parsers.sortedItems.clear();
		app().Parsers.init();
		return 4660;
	}

	/** A manga of the test site stored in the library, then the library loaded again as at the app's start. */
	public static MangaItem libraryManga(String title, String link, org.welvovan.mangawatchman.items.BaseMangaItem.MangaGenre... genres) throws Exception {
		MangaItem m = MangaItem.CreateMangaItem();
		m.GenreList.addAll(java.util.Arrays.asList(genres));
		m.parserId = app().Parsers.getParserByLocalId(4660) != null ? 4660 : siteParser();
		m.Title = title;
		m.setMangaLink(link);
		app().DBAdapter.insertManga(m);
		app().globalData.loadItems();
		waitFor(() -> app().globalData.getMangaByMHash(m.mhash) != null);
		return m;
	}

	/** Picks the item with the title in the latest list dialog (a context menu or a chooser). */
	public static void choose(String title) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
			if (String.valueOf(d.getListView().getAdapter().getItem(i)).equals(title)) {
				org.robolectric.Shadows.shadowOf(d).clickOnItem(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		fail("no item " + title);
	}

	/** The dialog fragment shown with the tag. */
	public static android.support.v4.app.Fragment dialog(Activity a, String tag) {
		ShadowLooper.idleMainLooper();
		return ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag);
	}

	public static void click(View v) {
		assertTrue(v.performClick());
	}
}
