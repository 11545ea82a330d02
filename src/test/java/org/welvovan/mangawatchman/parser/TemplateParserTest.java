package org.welvovan.mangawatchman.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welvovan.mangawatchman.Program;
import org.welvovan.mangawatchman.TestSite;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItemFabric;

/**
 * The JSON-template parser reading a site of hand-made pages.
 */
public class TemplateParserTest {
	static TestSite site;
	static CustomParser parser;

	@BeforeClass
	public static void start() throws Exception {
		site = new TestSite("site");
		MangaItemFabric.setInstanceClass(MangaItemFabric.class);
		parser = new CustomParser("test.json", "1", new JSONObject(site.text("/template.json")));
	}

	@AfterClass
	public static void stop() {
		site.close();
	}

	static BaseMangaItem manga(String path) {
		BaseMangaItem m = new Program.SimpleMangaItem();
		m.setMangaLink(site.url(path));
		return m;
	}

	@Test
	public void readsCatalogueMangaAndChapter() {
		ArrayList<BaseMangaItem> list = parser.getMangaListComplete(parser.getCatalogUrls().get(0));
		assertEquals(2, list.size());
		assertEquals("Alpha & Omega", list.get(0).Title);
		assertEquals(site.url("/manga/beta.html"), list.get(1).getMangaLink());

		BaseMangaItem m = manga("/manga/alpha.html");
		assertTrue(parser.getMangaComplete(m, null));
		assertEquals("Alpha & Omega", m.Title);
		assertEquals("Jane Roe", m.Author);
		assertEquals("Two friends travel.", m.Description);
		assertEquals(site.url("/covers/alpha.jpg"), m.ImageLink);
		assertEquals("0,21,3", m.getGenreLine());
		assertEquals(BaseMangaItem.MANGA_STATUS_ONGOING, m.Status);
		assertFalse(m.ReadIsRightToLeft);
		assertEquals("Chapter 1", m.Chapters.get(0).title);
		assertEquals(site.url("/read/alpha/2.html"), m.Chapters.get(1).linkDir);

		BaseChapterItem ch = m.Chapters.get(0);
		assertTrue(parser.getChapterComplete(ch, m.getMangaLink()));
		assertEquals(2, ch.pages.size());
		assertEquals(site.url("/img/alpha/1-2.jpg"), parser.getChapterPageImage(ch.pages.get(1).LinkPage));

		assertTrue(parser.tester.test().success());
	}

	@Test
	public void mangaPageWithoutChapterList() {
		BaseMangaItem m = manga("/manga/beta.html");
		assertFalse(parser.getMangaComplete(m, null));
		assertEquals(0, m.Chapters.size());
	}
}
