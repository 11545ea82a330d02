/*
 * Tests the site's catalogue in LoaderActivity: sorting, genre and text filters, recommendations,
 * adding a manga from its info page, and entries that are refused. Sort toggles and filters act
 * through the main looper, so each change is followed by an idle before the list is read.
 */
package org.belbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.belbero.android.activity.LoaderActivity;
import org.belbero.android.activity.MangaInfoActivity;
import org.belbero.android.items.MangaItem;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The site's catalogue and adding a manga from it.
 */
public class CatalogTest extends SiteTestBase {

	@Test
	public void browseTheCatalogue() throws Exception {
		LoaderActivity loader = openCatalogue();
		ListView list = (ListView) loader.findViewById(R.id.lv_load_manga);

		loader.findViewById(R.id.tb_loader_rating).performClick();
		ShadowLooper.idleMainLooper();
		// Rating order differs from alphabetical order, so the two assertions together show the
		// toggle switched.
		assertEquals("[Beta, Gamma, Alpha & Omega]", titles(list).toString());
		loader.findViewById(R.id.tb_loader_alphabetical).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("[Alpha & Omega, Beta, Gamma]", titles(list).toString());

		ViewGroup genres = (ViewGroup) loader.findViewById(R.id.loader_genres_table);
		assertEquals("Action\nComedy\nDrama\nSci-fi\n", screenOf(genres));
		((CheckBox) findText(genres, "Comedy")).setChecked(true);
		ShadowLooper.idleMainLooper();
		// Ticking Comedy drops Gamma, leaving only titles with that genre.
		assertEquals("[Alpha & Omega, Beta]", titles(list).toString());
		((TextView) loader.findViewById(R.id.ed_filter)).setText("bet");
		ShadowLooper.idleMainLooper();
		// The lowercase filter "bet" still keeps "Beta".
		assertEquals("[Beta]", titles(list).toString());

		ViewGroup recommended = (ViewGroup) loader.findViewById(R.id.recommendation_layout);
		assertTrue(recommended.getChildCount() > 0);
	}

	@Test
	public void addAMangaFromTheCatalogue() throws Exception {
		MangaInfoActivity info = openInfo(openCatalogue(), "Alpha & Omega");
		String page = screen(info);
		assertTrue(page, page.contains("Alpha & Omega\nJane Roe\n") && page.contains("Two friends travel.") && page.contains("Action, Sci-fi, Comedy"));

		info.findViewById(R.id.button_add).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		MangaItem added = shadowOf(info).getResultIntent().getParcelableExtra("manga");
		// One row per manga with its chapter count; the first row must be the added manga with its
		// 2 chapters.
		Cursor c = app.DBAdapter.db.rawQuery("SELECT m.title, COUNT(c._id) FROM t_manga m JOIN t_chapter c ON c.manga_id = m._id GROUP BY m._id", null);
		assertTrue(c.moveToFirst());
		assertEquals("Alpha & Omega", c.getString(0));
		assertEquals(2, c.getInt(1));
		c.close();
		// The added manga's cover must have been saved as a non-empty file.
		assertTrue(new File(added.getImageFile()).length() > 0);

		Activity main = launch();
		// A fresh launch of the main screen lists the added manga.
		assertTrue(screen(main).contains("Alpha & Omega"));
	}

	@Test
	public void entriesThatCannotBeAdded() throws Exception {
		LoaderActivity loader = openCatalogue();
		ListView list = (ListView) loader.findViewById(R.id.lv_load_manga);
		// Positions given to performItemClick count the list's header views, so the index in
		// titles is shifted by their number.
		int beta = titles(list).indexOf("Beta") + list.getHeaderViewsCount();
		list.performItemClick(null, beta, beta);
		waitFor(() -> "Can't add manga!".equals(ShadowToast.getTextOfLatestToast()));
		// Every activity started so far is drained, and none may be the info screen.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			assertNotEquals(MangaInfoActivity.class.getName(), i.getComponent().getClassName());

		addAlpha();
		loader = openCatalogue();
		list = (ListView) loader.findViewById(R.id.lv_load_manga);
		int alpha = titles(list).indexOf("Alpha & Omega") + list.getHeaderViewsCount();
		list.performItemClick(null, alpha, alpha);
		// Once Alpha is in the library, picking it again only toasts that it is installed.
		assertEquals("Manga \"Alpha & Omega\" already installed", ShadowToast.getTextOfLatestToast());
	}
}
