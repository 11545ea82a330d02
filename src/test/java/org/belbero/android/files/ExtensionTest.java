/*
 * Installs an extension app in the package manager: a package whose activity answers
 * ACTION_CHECK_EXTENSIONS, plus a content provider whose site points at images under /ext on the
 * server. The catalogues' "More…" tile lists the extensions it finds in the AddExtension dialog,
 * and confirming the dialog adds an ExtensionParser. The first test then opens that catalogue and
 * adds and reads a manga from it. The second checks that adding the same extension again is
 * refused with a toast, leaving one parser row.
 */
package org.belbero.android.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ListView;

import org.belbero.android.R;
import org.belbero.android.activity.LoaderActivity;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.belbero.android.parser.ExtensionParser;
import org.belbero.stubs.server.StandInServer;
import org.example.mangaext.ExtensionActivity;
import org.example.mangaext.ExtensionProvider;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** An extension app installed on the device is found, added, browsed and read from. */
public class ExtensionTest extends FilesTestBase {

	void installExtension() {
		// The provider's site is set before the provider is registered below.
		ExtensionProvider.site = server.base() + StandInServer.IMAGES + "/ext";
		server.pictures.put("/ext/logo.png", PNG);
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = "org.example.mangaext";
		pm.installPackage(pkg);
		ComponentName activity = new ComponentName(pkg.packageName, ExtensionActivity.class.getName());
		pm.addActivityIfNotPresent(activity);
		pm.addIntentFilterForActivity(activity, new IntentFilter(ExtensionParser.ACTION_CHECK_EXTENSIONS));
		// The provider's authority is "provider." plus the package name, the global uri the added
		// parser is looked up by.
		Robolectric.setupContentProvider(ExtensionProvider.class, "provider." + pkg.packageName);
	}

	/** Taps the extension in the list "More…" of the catalogues shows; returns that dialog. */
	static DialogFragment tapExtension(FragmentActivity main) throws Exception {
		click((GridView) main.findViewById(android.R.id.list), main.getString(R.string.const_more));
		DialogFragment add = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AddExtension");
		final ListView found = (ListView) add.getView().findViewById(R.id.list_exts);
		// The list fills some time after the dialog opens, so the row is awaited before it is
		// clicked.
		waitFor(() -> rows(found).contains("Example Manga\n"));
		click(found, "Example Manga");
		return add;
	}

	@Test
	public void anInstalledExtensionIsAddedBrowsedAndRead() throws Exception {
		installExtension();
		// The images under /ext/sun are a cover and two pages for the manga read below.
		server.pictures.put("/ext/sun/cover.png", PNG);
		server.pictures.put("/ext/sun/1/1.png", PNG);
		server.pictures.put("/ext/sun/1/2.png", PNG);
		final FragmentActivity main = catalogs();
		tapExtension(main);
		// Confirming the dialog adds the extension as a parser. Exactly one parser row must then
		// be stored.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(app().Parsers.getParserByGlobalUri("provider.org.example.mangaext") instanceof ExtensionParser);
		assertEquals(1, app().DBAdapter.getAllParsers().getCount());

		click((GridView) main.findViewById(android.R.id.list), "Example Manga");
		final LoaderActivity catalogue = Robolectric.buildActivity(LoaderActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final ListView mangas = (ListView) catalogue.findViewById(R.id.lv_load_manga);
		// Moon Road appearing shows the catalogue has loaded, after which Sun Quest is picked.
		waitFor(() -> rows(mangas).contains("Moon Road\n"));
		click(mangas, "Sun Quest");
		MangaItem manga = addToLibrary(catalogue);
		assertEquals(2, manga.Chapters.size());
		read(main, manga);
		// The test waits for the second page, 2.png, and compares its bytes with the served PNG.
		final File page = new File(((ChapterItem) manga.Chapters.get(0)).storeDir, "2.png");
		waitFor(() -> page.exists());
		assertArrayEquals(PNG, Files.readAllBytes(page.toPath()));
	}

	@Test
	public void anExtensionIsAddedOnce() throws Exception {
		installExtension();
		FragmentActivity main = catalogs();
		// The first pass confirms the add, and the second taps the same extension again and only
		// dismisses. The toast from that second tap and the unchanged parser count show that the
		// duplicate was not added.
		for (int i = 0; i < 2; i++) {
			DialogFragment add = tapExtension(main);
			if (i == 0)
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			add.dismiss();
			ShadowLooper.idleMainLooper();
		}
		assertEquals(main.getString(R.string.extension_already_added), ShadowToast.getTextOfLatestToast());
		assertEquals(1, app().DBAdapter.getAllParsers().getCount());
	}
}
