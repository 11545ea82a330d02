/*
 * Drives the manga page of a library manga through its info view, its chapter list and its edit
 * dialog, after adding the manga through the catalogue steps of SiteTestBase. Each test opens the
 * page with openPage, then clicks views and menu items, idles the main looper or waits for
 * background work. It then checks the screen text, database rows, files under the manga's folder
 * or the requests the server recorded. row and chapterMenu find a chapter's row by its exact text
 * and pick an entry from its context menu.
 */
package org.belbero.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.belbero.android.activity.MangaHostActivity;
import org.belbero.android.activity.OpenFileActivity;
import org.belbero.android.activity.WatchActivity;
import org.belbero.android.fragments.EditFragment;
import org.belbero.android.fragments.MangaInfoFragment;
import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.welvovan.common.helpers.WikiHelper;

/**
 * The manga page of a library manga: its description, chapters and edit dialog.
 */
public class MangaPageTest extends SiteTestBase {

	/**
	 * start builds the activity from the intent the app started; waiting for a non-empty title
	 * view holds the test until the page has shown the manga.
	 */
	MangaHostActivity openPage(MangaItem manga) throws Exception {
		MangaHostActivity.openManga(launch(), manga.id, manga.Title, null);
		MangaHostActivity host = start(MangaHostActivity.class);
		waitFor(() -> ((TextView) host.findViewById(R.id.manga_info_title)).getText().length() > 0);
		return host;
	}

	@Test
	public void theDescriptionPage() throws Exception {
		// The wiki page exists on the server, so a wiki link is expected on the page.
		server.addWikiPage("Alpha & Omega", "A manga.");
		MangaItem manga = addAlpha();
		MangaHostActivity host = openPage(manga);
		View info = ((MangaInfoFragment) host.getSupportFragmentManager().findFragmentByTag("fragm_info")).getView();
		// The screen is read only once the wiki view is shown, so the link text below is on it.
		waitFor(() -> host.findViewById(R.id.manga_wiki).getVisibility() == View.VISIBLE);
		String page = screenOf(info);
		// Title and author are expected on consecutive lines, followed later by the summary and
		// the three genres.
		assertTrue(page, page.contains("Alpha & Omega\nJane Roe\n") && page.contains("Two friends travel.") && page.contains("Action, Sci-fi, Comedy"));
		// The wiki link encodes the title: the space becomes %20 and '&' becomes %26.
		assertTrue(page, page.contains(server.base() + "/wiki/wiki/Alpha%20%26%20Omega"));

		info.findViewById(R.id.layout_stats).performClick();
		assertEquals(View.VISIBLE, info.findViewById(R.id.layout_stats_expand).getVisibility());

		info.findViewById(R.id.copy_belbero_link).performClick();
		String link = ((TextView) info.findViewById(R.id.belbero_link)).getText().toString();
		// The copy button is expected to put this exact link, which ends in the manga's hash, on
		// the clipboard.
		assertTrue(link, link.endsWith("/manga/" + manga.mhash));
		ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clip.getText().toString());

		info.findViewById(R.id.share_belbero_link).performClick();
		// The started activity wraps the share: its EXTRA_INTENT extra carries the ACTION_SEND
		// intent with the title and link.
		Intent share = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Alpha & Omega " + link));
	}

	@Test
	public void theChaptersPage() throws Exception {
		// The site of SiteTestBase serves no page images, so chapter 1's two images are added as
		// one-pixel pictures.
		site.put("/img/alpha/1-1.jpg", picture());
		site.put("/img/alpha/1-2.jpg", picture());
		MangaItem manga = addAlpha();
		MangaHostActivity host = openPage(manga);
		PullToRefreshListView pull = (PullToRefreshListView) host.findViewById(R.id.lv_chapters);
		ListView list = pull.getAdapterView();
		assertEquals(2, list.getAdapter().getCount());

		// String.replace puts a chapter 3 link before every <tr> of the manga page, so the next
		// refresh finds a chapter not yet stored.
		site.put("/manga/alpha.html", site.text("/manga/alpha.html").replace("<tr>", "<tr><td><a href=\"/read/alpha/3.html\">Chapter 3</a></td></tr>\n<tr>"));
		long t = SystemClock.uptimeMillis();
		// A pull gesture: down at y 10, two moves to y 610 and up there, all with the same down
		// and event time t at x 10.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 600 }, { MotionEvent.ACTION_MOVE, 600 }, { MotionEvent.ACTION_UP, 600 } })
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 10, 10 + e[1], 0));
		// The refresh runs in the background, so the list is polled until the third chapter shows.
		waitFor(() -> list.getAdapter().getCount() == 3);
		// The new chapter must also be stored, not only listed.
		assertEquals(3, count("SELECT COUNT(*) FROM t_chapter WHERE manga_id = " + manga.id));

		chapterMenu(list, "Chapter 1", "Mark as read");
		// is_read is stored as the text 'true'.
		assertEquals(1, count("SELECT COUNT(*) FROM t_chapter WHERE is_read = 'true' AND title = 'Chapter 1'"));

		chapterMenu(list, "Chapter 1", "Download");
		// Download only starts the service; the test builds it and runs its handler on that intent
		// itself.
		Intent job = shadowOf(app).getNextStartedService();
		DownloadService downloads = Robolectric.buildService(DownloadService.class, job).create().get();
		downloads.onHandleIntent(job);
		// The row is rebuilt on each poll, so its delete button shows the chapter's current
		// download state.
		waitFor(() -> row(list, "Chapter 1").findViewById(R.id.bt_chapter_delete).getVisibility() == View.VISIBLE);
		File dir = new File(((ChapterItem) manga.Chapters.get(0)).storeDir);
		// Both pages of chapter 1 are saved in its folder.
		assertEquals(2, dir.list().length);
		chapterMenu(list, "Chapter 1", "Delete");
		// Confirms the delete dialog; the folder must then be gone.
		yes();
		assertFalse(dir.exists());

		shadowOf(host).clickMenuItem(R.id.mi_complain);
		// With no signed-in user, a complaint is refused with this toast.
		assertEquals("Anonymous report forbidden!", ShadowToast.getTextOfLatestToast());
		server.addUser("reader", "secret");
		// After signing in, the same menu item opens the complaint dialog instead.
		app.mw7sync.client.signIn("reader", "secret");
		shadowOf(host).clickMenuItem(R.id.mi_complain);
		((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.edit_message)).setText("Pages missing");
		yes();
		// The complaint is sent in the background and is expected to name the manga by its hash.
		waitFor(() -> server.complaints.size() == 1);
		assertEquals(manga.mhash, server.complaints.get(0).get("content_id"));
		assertEquals("Pages missing", server.complaints.get(0).get("message"));
	}

	@Test
	public void editTheManga() throws Exception {
		MangaItem manga = addAlpha();
		MangaHostActivity host = openPage(manga);
		shadowOf(host).clickMenuItem(R.id.mi_edit);
		// Idling lets the fragment transaction run, so EditFragment can be found by its tag.
		ShadowLooper.idleMainLooper();
		EditFragment edit = (EditFragment) host.getSupportFragmentManager().findFragmentByTag("EditFragment");
		View form = edit.getView();
		((TextView) form.findViewById(R.id.edit_title)).setText("Alpha");
		((TextView) form.findViewById(R.id.edit_author)).setText("J. Roe");

		form.findViewById(R.id.accent_color).performClick();
		ShadowLooper.idleMainLooper();
		GridView colours = (GridView) ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("ColorPickerDialog")).getView();
		// Picks the second colour; the expected value is parsed from that grid item's colour
		// string.
		colours.performItemClick(null, 1, 1);
		int colour = Color.parseColor((String) colours.getItemAtPosition(1));

		// Local preferences are switched on before the reader kind is chosen; "Vertical scroll" is
		// expected to be saved as pagination_vert.
		form.findViewById(R.id.pref_allow_local_prefs).performClick();
		((View) findText(form, host.getString(R.string.pref_reader_kind)).getParent()).performClick();
		choose("Vertical scroll");

		Spinner folders = (Spinner) form.findViewById(R.id.spinner_directory);
		// Spinner position 1 is expected to be store folder 1, so the saved folder must begin with
		// that folder's path.
		String internal = app.storageHelper.getStoreDirs().get(1).path;
		folders.setSelection(1);
		ShadowLooper.idleMainLooper();

		// A 2 by 2 PNG is written to the temp folder and then returned as the file picker's
		// result.
		File picked = new File(StorageHelper.TempDir, "new.png");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		Files.write(picked.toPath(), png.toByteArray());
		form.findViewById(R.id.image_cover).performClick();
		Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(OpenFileActivity.class.getName(), pick.getComponent().getClassName());
		// The result names the picked file by its folder in store_dir and its name in open_file.
		shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("store_dir", StorageHelper.TempDir).putExtra("open_file", "new.png"));

		form.findViewById(R.id.button_add).performClick();
		// The dialog closes once the save is done.
		waitFor(() -> !edit.isAdded());
		// The manga is read back from the database, not from memory, so the test checks what was
		// stored.
		MangaItem saved = MangaItem.CreateMangaItem();
		Cursor c = app.DBAdapter.getMangaCursor(manga.id);
		c.moveToFirst();
		saved.loadDb(c, false, false);
		c.close();
		assertEquals("Alpha", saved.Title);
		assertEquals("J. Roe", saved.Author);
		assertEquals(colour, saved.accentColor);
		assertEquals("pagination_vert", WatchActivity.getReaderKind(saved));
		assertTrue(saved.Directory, saved.Directory.startsWith(internal));
		// The cover file must hold exactly the picked PNG's bytes.
		assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(saved.getImageFile()).toPath()));
	}

	@Test
	public void theEditDialogAfterTheAppWasGoneAndAFolderItCannotMoveTo() throws Exception {
		MangaItem manga = addAlpha();
		MangaHostActivity.openManga(launch(), manga.id, manga.Title, null);
		Intent open = started(MangaHostActivity.class);
		// A controller is kept so the page's state can be saved and the activity destroyed.
		ActivityController<MangaHostActivity> page = Robolectric.buildActivity(MangaHostActivity.class, open).setup();
		shadowOf(page.get()).clickMenuItem(R.id.mi_edit);
		ShadowLooper.idleMainLooper();
		Bundle saved = new Bundle();
		// Saves the state with the edit dialog open, then ends the activity as when the app is
		// gone.
		page.saveInstanceState(saved).pause().stop().destroy();
		// A new page is built from the same intent and the saved bundle; the dialog must come back
		// with the manga's title.
		MangaHostActivity host = Robolectric.buildActivity(MangaHostActivity.class, open).setup(saved).get();
		ShadowLooper.idleMainLooper();
		EditFragment edit = (EditFragment) host.getSupportFragmentManager().findFragmentByTag("EditFragment");
		View form = edit.getView();
		assertEquals("Alpha & Omega", ((TextView) form.findViewById(R.id.edit_title)).getText().toString());

		// a file stands where the manga's new folder would go
		File kept = new File(manga.Directory, "1/1.jpg");
		kept.getParentFile().mkdirs();
		// A page file in the current folder, which must survive the failed move.
		Files.write(kept.toPath(), new byte[] { 1 });
		// The new folder's path is store folder 1's path, then the parser's directory name, then
		// the manga's Uniq; a plain file created there blocks the move.
		File target = new File(app.storageHelper.getStoreDirs().get(1).path + app.Parsers.getParserByLocalId(manga.parserId).getDirectoryName(), manga.Uniq);
		target.getParentFile().mkdirs();
		target.createNewFile();
		((Spinner) form.findViewById(R.id.spinner_directory)).setSelection(1);
		ShadowLooper.idleMainLooper();
		form.findViewById(R.id.button_add).performClick();
		// The failure shows as msg_move_folder_fail, polled because saving runs in the background.
		waitFor(() -> host.getString(R.string.msg_move_folder_fail).equals(ShadowToast.getTextOfLatestToast()));
		// After the failure, the dialog stays open and the page file is kept.
		assertTrue(edit.isAdded() && kept.exists());
		// The manga in globalData keeps its old folder.
		assertEquals(manga.Directory, app.globalData.getMangaById(manga.id).Directory);
	}

	@Test
	public void wikiLookUp() throws Exception {
		server.addWikiPage("Alpha & Omega", "A manga.");
		// A known title gives the wiki URL with the title encoded.
		assertEquals(server.base() + "/wiki/wiki/Alpha%20%26%20Omega", WikiHelper.getWikiUrl("Alpha & Omega"));
		// A title with no wiki page gives an empty result.
		assertEquals("", WikiHelper.getWikiUrl("Gamma"));
		// The property now points at the test site's root, which serves no wiki; SiteTestBase sets
		// it again before each test.
		System.setProperty(WikiHelper.WIKI_URL_PROPERTY, site.url("/"));
		assertNull(WikiHelper.getWikiUrl("Alpha & Omega"));
	}

	/** Long-presses the chapter's row and picks the context menu entry. */
	static void chapterMenu(ListView list, String chapter, String entry) {
		// The long press opens the context menu as a list dialog, and choose picks from the dialog
		// shown last.
		row(list, chapter).performLongClick();
		choose(entry);
	}

	/**
	 * Builds a new view for each position and returns the first one holding a TextView whose text
	 * equals the chapter's, or null if there is none.
	 */
	static View row(ListView list, String chapter) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (findText(row, chapter) != null)
				return row;
		}
		return null;
	}
}
