package org.belbero.android.files;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.belbero.android.AppTestBase;
import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.activity.MainActivity;
import org.belbero.android.activity.MangaInfoActivity;
import org.belbero.android.activity.WatchActivity;
import org.belbero.android.items.MangaItem;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** What the tests of files, drives, extensions and updates share: a page image, waiting, lists and the folder dialog. */
public abstract class FilesTestBase extends AppTestBase {
	static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

	static ApplicationEx app() {
		return (ApplicationEx) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until done holds (at most 10 s) while background work goes on. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		boolean ok = false;
		for (int i = 0; i < 200 && !(ok = done.call()); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(ok);
	}

	static byte[] zip(String... names) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (String name : names) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(PNG);
			}
		}
		return out.toByteArray();
	}

	/** The texts of all rows of a list, laid out or not. */
	static String rows(AdapterView<?> list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			collect(list.getAdapter().getView(i, null, list), s);
		return s.toString();
	}

	static void click(AdapterView<?> list, String text) {
		for (int i = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (screenOf(v).contains(text + "\n")) {
				list.performItemClick(v, i, list.getAdapter().getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail(text + " not in " + rows(list));
	}

	static FragmentActivity catalogs() throws Exception {
		FragmentActivity main = (FragmentActivity) launch();
		((MainActivity) main).switchContent(MainActivity.TAB_CATALOGS);
		ShadowLooper.idleMainLooper();
		while (shadowOf(main).getNextStartedActivity() != null)
			; // the first-run screens
		return main;
	}

	/** In the folder dialog a catalogue opens: goes down the folders named and taps "Add". */
	static void addFolder(FragmentActivity main, String... path) throws Exception {
		final DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("OpenManga");
		final ListView files = (ListView) dialog.getView().findViewById(R.id.list_files);
		for (final String name : path) {
			waitFor(() -> rows(files).contains(name + "\n"));
			click(files, name);
		}
		waitFor(() -> screenOf(dialog.getView()).contains("Add " + path[path.length - 1] + "\n"));
		dialog.getView().findViewById(R.id.layout_add_cast).performClick();
	}

	/** The manga screen the catalogue opened for the folder: "Add to library". */
	static MangaItem addToLibrary(FragmentActivity main) throws Exception {
		final Intent[] info = new Intent[1];
		waitFor(() -> (info[0] = shadowOf(main).getNextStartedActivity()) != null);
		Activity screen = Robolectric.buildActivity(MangaInfoActivity.class, info[0]).setup().get();
		screen.findViewById(R.id.button_add).performClick();
		return app().globalData.getMangaById(shadowOf(screen).getResultIntent().getLongExtra("manga_id", 0));
	}

	/** Opens the manga in the reader as the library's "Read" does. */
	static WatchActivity read(FragmentActivity main, MangaItem manga) {
		WatchActivity.readThisManga(main, manga);
		return Robolectric.buildActivity(WatchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}
}
