/*
 * Tests the Yandex Disk, Dropbox and Google Drive catalogues against drive endpoints on the test
 * server, with each drive holding its own folder "Alpha d" of two chapters. The first test signs
 * each drive in by handing AuthScreenActivity the redirect a sign-in page would send, then
 * browses, adds and reads a manga from that drive. A final account sync must then store all three
 * credentials. The second test goes the other way: credentials held by the account sign the drives
 * in, and a revoked token ends browsing with an error toast.
 */
package org.belbero.android.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;

import org.belbero.android.activity.AuthScreenActivity;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.belbero.stubs.server.StandInServer;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.welvovan.mangawatchman.parser.ParserClass;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;

/** Yandex Disk, Dropbox and Google Drive: sign in, browse, add a manga folder, read it, keep the sign-in with the account. */
public class CloudDrivesTest extends FilesTestBase {

	@Before
	public void drives() {
		// The three host properties point each drive's API at the server.
		System.setProperty("yandexdisk.host", server.base() + StandInServer.YANDEX);
		System.setProperty("dropbox.host", server.base() + StandInServer.DROPBOX);
		System.setProperty("googledrive.host", server.base() + StandInServer.GDRIVE);
		// one manga for each drive, as two mangas of the same link are one in the library
		for (int d = 0; d < 3; d++) {
			server.putDriveFile("/Manga/Alpha " + d + "/Ch 1/01.png", PNG);
			server.putDriveFile("/Manga/Alpha " + d + "/Ch 1/02.png", PNG);
			server.putDriveFile("/Manga/Alpha " + d + "/Ch 2/01.png", PNG);
		}
	}

	@Test
	public void eachDriveSignsInBrowsesAddsReadsAndKeepsTheSignInWithTheAccount() throws Exception {
		final FragmentActivity main = catalogs();
		GridView tiles = (GridView) main.findViewById(android.R.id.list);
		// titles, redirects and drives are parallel arrays indexed by d. The Yandex redirect
		// carries an access token in its fragment, and the other two carry a code in the query.
		String[] titles = { "Yandex Disk", "Dropbox", "Google Drive" };
		String[] redirects = { "mw-yandex://callback#access_token=%s&token_type=bearer", "mw-dropbox://callback?code=%s", "mw-drive://callback?code=%s" };
		ParserClass[] drives = { app().yandexDiskParser, app().dropboxParser, app().googleDriveParser };
		for (int d = 0; d < drives.length; d++) {
			final ParserClass drive = drives[d];
			final String name = "Ann " + d;
			click(tiles, titles[d]);
			assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction()); // the sign-in page
			// The value returned by driveSignIn is placed into the redirect. The drive must then
			// report name as its public catalogue.
			Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(redirects[d], server.driveSignIn(name))));
			Robolectric.buildActivity(AuthScreenActivity.class, back).setup();
			waitFor(() -> drive.getPublicCatalog().equals(name));

			click(tiles, titles[d]);
			addFolder(main, "Manga", "Alpha " + d);
			MangaItem manga = addToLibrary(main);
			assertEquals("Alpha " + d, manga.Title);
			assertEquals(2, manga.Chapters.size());
			read(main, manga);
			final File page = new File(((ChapterItem) manga.Chapters.get(0)).storeDir, "02.png");
			// Reading downloads the chapter's pages, so the test waits for the second page,
			// 02.png, and compares its bytes with the served PNG.
			waitFor(() -> page.exists());
			assertArrayEquals(PNG, Files.readAllBytes(page.toPath()));
		}

		server.addUser("ann", "secret");
		assertTrue(app().mw7sync.client.signIn("ann", "secret"));
		app().mw7sync.doSyncAccount();
		// The TreeSet sorts the credential keys, so the expected string does not depend on map
		// order.
		assertEquals("[dropbox, google_drive, yandex_disk]", new TreeSet<>(server.user("ann").credentials.keySet()).toString());
	}

	@Test
	public void theAccountSignsTheDrivesInAndARevokedTokenEndsBrowsing() throws Exception {
		server.addUser("ann", "secret");
		// Dropbox gets a token issued by driveSignIn, while Yandex's token is the literal
		// "revoked". Both drives still count as signed in after the account sync.
		server.user("ann").credentials.put("dropbox", "{\"db_token\":\"" + server.driveSignIn("Ann") + "\",\"db_uid\":\"7\",\"db_name\":\"Ann\"}");
		server.user("ann").credentials.put("yandex_disk", "{\"TOKEN\":\"revoked\",\"yd_user_name\":\"Ann\"}");
		assertTrue(app().mw7sync.client.signIn("ann", "secret"));
		app().mw7sync.doSyncAccount();
		assertTrue(app().dropboxParser.isAuth() && app().yandexDiskParser.isAuth());

		final FragmentActivity main = catalogs();
		GridView tiles = (GridView) main.findViewById(android.R.id.list);
		click(tiles, "Dropbox");
		addFolder(main, "Manga", "Alpha 1");
		assertEquals(2, addToLibrary(main).Chapters.size());
		click(tiles, "Yandex Disk");
		// Opening Yandex Disk with the revoked token shows this toast, and no OpenManga fragment
		// is added.
		waitFor(() -> "Some kind of problems!".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(main.getSupportFragmentManager().findFragmentByTag("OpenManga"));
	}
}
