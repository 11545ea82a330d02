package org.belbero.android;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.welvovan.mangawatchman.TestSite;
import org.welvovan.mangawatchman.parser.CustomParser;

import static org.robolectric.Shadows.shadowOf;

/**
 * The test site's template installed as a downloaded parser, and its manga "Alpha & Omega" taken
 * from the catalogue into the library as the add button does. Page images are tiny PNGs.
 */
public abstract class SiteLibraryBase extends AppTestBase {
	protected TestSite site;
	protected ApplicationEx app;
	protected CustomParser parser;
	protected MangaItem manga;

	@Before
	public void addMangaFromSite() throws Exception {
		// the app's statics outlive a test in the sandbox
		DownloadService.taskQueue.clear();
		DownloadService.DownloadingPause = false;
		site = new TestSite("site");
		for (String p : new String[] { "1-1", "1-2", "2-1" })
			site.put("/img/alpha/" + p + ".jpg", png());
		app = (ApplicationEx) RuntimeEnvironment.getApplication();
		parser = (CustomParser) SiteFixture.install(site);
		manga = catalogueManga();
		app.DBAdapter.insertManga(manga);
		app.globalData.addManga(manga);
	}

	@After
	public void stopSite() {
		site.close();
	}

	/** Alpha as the catalogue and the manga page give it, with its folder set: not in the library. */
	protected MangaItem catalogueManga() {
		MangaItem m = (MangaItem) parser.getMangaListComplete(parser.getCatalogUrls().get(0)).get(0);
		app.storageHelper.setMangaDir(parser, m, true);
		assertTrue(parser.getMangaComplete(m, null));
		return m;
	}

	protected ChapterItem chapter(int i) {
		return (ChapterItem) manga.Chapters.get(i);
	}

	protected static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 6, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	protected void pref(String key, Object value) {
		if (value instanceof Boolean)
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
		else
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
	}

	/** The first view under v that matches, or null. */
	protected static View find(View v, Predicate<View> match) {
		if (match.test(v))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), match);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Runs the main looper while background work goes on, until done holds (at most 10 s). */
	protected static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
