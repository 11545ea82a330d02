package org.belbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.belbero.android.activity.CharInfoActivity;
import org.belbero.android.activity.CharactersActivity;
import org.belbero.android.activity.MangaHostActivity;
import org.belbero.android.fragments.CharactersFragment;
import org.belbero.android.items.MangaItem;
import org.junit.Test;

/**
 * The characters of a manga, from the Fusion Tables stand-in through the database cache.
 */
public class CharactersTest extends SiteTestBase {

	@Test
	public void charactersOfTheManga() throws Exception {
		// The last argument lists tagged manga names, lowercased in brackets and separated by
		// commas.
		server.addCharacter("Omega", "The <b>second</b> friend.", site.url("/covers/alpha.jpg"), site.url("/chars/omega.html"), "[alpha & omega]");
		server.addCharacter("Alpha", "The first friend.", "", site.url("/chars/alpha.html"), "[alpha & omega],[other]");
		server.addCharacter("Zed", "Of another manga.", "", site.url("/chars/zed.html"), "[other]");
		MangaItem manga = addAlpha();
		MangaHostActivity.openManga(launch(), manga.id, manga.Title, null);
		MangaHostActivity host = start(MangaHostActivity.class);
		View gallery = host.findViewById(R.id.chars_holder_layout);
		waitFor(() -> gallery.getVisibility() == View.VISIBLE);
		String tiles = screenOf(gallery);
		assertTrue(tiles, tiles.contains("Alpha\n") && tiles.contains("Omega\n") && !tiles.contains("Zed"));
		// Only the two matching characters are stored for the manga.
		assertEquals(2, count("SELECT COUNT(*) FROM t_character WHERE manga_id = " + manga.id));

		host.findViewById(R.id.chars_more).performClick();
		CharactersActivity chars = start(CharactersActivity.class);
		ListView list = (ListView) chars.findViewById(R.id.list_chars);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// Alpha is first although it was registered after Omega.
		assertEquals("Alpha\n", screenOf(list.getAdapter().getView(0, null, list)));
		list.performItemClick(null, 1, 1);
		CharInfoActivity info = start(CharInfoActivity.class);
		waitFor(() -> screen(info).contains("Omega\n"));
		// The summary's bold markup shows as plain text.
		assertTrue(screen(info), screen(info).contains("The second friend.\n"));
	}


	@Test
	public void charactersQueryAndCache() throws Exception {
		server.addCharacter("Dot", "", "", site.url("/chars/dot.html"), "[o'neil's]");
		assertEquals("Dot", app.ftHelper.getCharsForManga("O'Neil's").get(0).name);

		MangaItem manga = MangaItem.CreateMangaItem();
		manga.Title = "O'Neil's";
		app.DBAdapter.insertManga(manga);
		assertEquals(1, CharactersFragment.getCharacterItems(app, manga).size());
		// From here the query goes to a site path and returns null, so the second
		// getCharacterItems result comes from what the first one stored.
		System.setProperty("belbero.fusion.url", site.url("/fusion"));
		assertNull(app.ftHelper.getCharsForManga("O'Neil's"));
		assertEquals("Dot", CharactersFragment.getCharacterItems(app, manga).get(0).name);
	}
}
