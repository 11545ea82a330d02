/*
 * Lays out manga folders and archives on the device storage, then drives the SD-card catalogue
 * through the folder dialog and the manga screen into the library, and checks the chapters that
 * were found. Reading an archive chapter unpacks its pages. The "Open a file" picker runs on its
 * own through openFile, whose result is handed back to the main screen as the picker's answer. The
 * shared helpers come from FilesTestBase: catalogs, addFolder, addToLibrary and waitFor, which
 * spins the main looper while background work finishes.
 */
package org.belbero.android.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ListView;

import org.belbero.android.R;
import org.belbero.android.activity.OpenFileActivity;
import org.belbero.android.activity.WatchActivity;
import org.belbero.android.fragments.BaseReaderFragment;
import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/** The SD-card catalogue adds manga folders of images and of archives; "Open a file" reads an archive. */
public class SdCardTest extends FilesTestBase {

	/**
	 * Creates any missing parent folders first, because Files.write fails when the parent
	 * directory does not exist; an existing file is overwritten.
	 */
	static void put(String path, byte[] content) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
	}

	/** Picks the file in "Open a file"; returns the screen's answer once it has closed. */
	static Intent openFile(Intent start, String name) throws Exception {
		// setup runs create, start and resume, so the file list is filled before the click looks
		// for the name.
		final ActivityController<OpenFileActivity> picker = Robolectric.buildActivity(OpenFileActivity.class, start).setup();
		click((ListView) picker.get().findViewById(R.id.list_files), name);
		// The picker closes itself after a pick; waiting on isFinishing also covers work that ends
		// on the main looper.
		waitFor(() -> picker.get().isFinishing());
		Intent result = shadowOf(picker.get()).getResultIntent();
		// Ends the picker's lifecycle before its answer is used elsewhere.
		picker.pause().stop().destroy();
		return result;
	}

	@Test
	public void addsFolderAndArchiveMangasAndOpensAnArchive() throws Exception {
		// Alpha has two chapter folders with one image each, so two chapters are expected.
		put(StorageHelper.MainAppDir + "Manga/Alpha/Ch 1/01.png", PNG);
		put(StorageHelper.MainAppDir + "Manga/Alpha/Ch 2/01.png", PNG);
		// Beta holds one archive of two pages, and that archive becomes a chapter titled by its
		// file name.
		put(StorageHelper.MainAppDir + "Manga/Beta/Vol 1.zip", zip("01.png", "02.png"));
		final FragmentActivity main = catalogs();
		GridView tiles = (GridView) main.findViewById(android.R.id.list);

		click(tiles, "SD card");
		addFolder(main, "Manga", "Alpha");
		MangaItem alpha = addToLibrary(main);
		assertEquals(2, alpha.Chapters.size());
		// The catalogue tile is tapped again because each tap opens a new folder dialog.
		click(tiles, "SD card");
		addFolder(main, "Manga", "Beta");
		MangaItem beta = addToLibrary(main);
		assertEquals("Vol 1.zip", beta.Chapters.get(0).title);
		read(main, beta);
		// Reading unpacks the archive into the chapter's storeDir, and the second page's file
		// shows that both pages came out.
		final File page = new File(((ChapterItem) beta.Chapters.get(0)).storeDir, "02.png");
		waitFor(() -> page.exists());

		put(StorageHelper.MainStorageDir + "/book.cbz", zip("p1.png", "p2.png"));
		shadowOf(main).clickMenuItem(R.id.mi_open_file);
		Intent pick = shadowOf(main).getNextStartedActivity();
		// The picker's answer goes to the main screen as if it had come back from the started
		// activity, and the main screen then starts the reader.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, openFile(pick, "book.cbz"));
		final WatchActivity watch = Robolectric.buildActivity(WatchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final BaseReaderFragment reader = (BaseReaderFragment) watch.getSupportFragmentManager().findFragmentById(R.id.watch_layout);
		// A non-null bitmap means the first page is decoded, so the chapter's pages are known
		// before they are counted.
		waitFor(() -> reader.getBitmapPage() != null);
		assertEquals(2, reader.currentChapter.pages.size());
	}

	@Test
	public void anArchiveOpensOnlyItsImagesInsideTheUnpackFolder() throws Exception {
		// The archive mixes an entry whose name climbs out with "..", a text file and an image in
		// a subfolder.
		put(StorageHelper.MainStorageDir + "/odd.zip", zip("../evil.png", "notes.txt", "in/p1.png"));
		// Only the image is listed in "pages", under ZipDir, and the text entry is left out.
		assertEquals(StorageHelper.ZipDir + "in/p1.png", openFile(new Intent(), "odd.zip").getStringExtra("pages"));
		assertFalse(new File(StorageHelper.MainAppDir + "evil.png").exists());
	}
}
