/*
 * Runs a CustomParser, built from the template.json that TestSite serves, against hand-made pages:
 * a catalogue, a full manga page with chapter and page links, a page without chapters, the same
 * pages served deflate-compressed, and a template given a link corrector. The site and parser are
 * created once for the class and shared by the tests.
 */
package org.welvovan.mangawatchman.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.DeflaterOutputStream;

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
		// Filling a chapter takes the manga's link as well. It loads the chapter's page list, and
		// each page link is then turned into its image URL by a separate call.
		assertTrue(parser.getChapterComplete(ch, m.getMangaLink()));
		assertEquals(2, ch.pages.size());
		assertEquals(site.url("/img/alpha/1-2.jpg"), parser.getChapterPageImage(ch.pages.get(1).LinkPage));

		assertTrue(parser.tester.test().success());
	}

	@Test
	public void aDeflatedPageAndAKnownChapterFoundThroughALinkCorrector() throws Exception {
		// HttpServer picks the context with the longest matching path prefix, so /deflated/
		// requests land here while all others still reach TestSite.serve. The page path is the
		// request path minus "/deflated". text() fills {site} with the plain server address, so
		// links inside point back to the uncompressed pages.
		site.server.createContext("/deflated/", exchange -> {
			byte[] page = site.text(exchange.getRequestURI().getPath().substring("/deflated".length())).getBytes(StandardCharsets.UTF_8);
			ByteArrayOutputStream zlib = new ByteArrayOutputStream();
			// The stream is closed before zlib.size() is read, because only close writes the final
			// compressed block. DeflaterOutputStream's default output carries the zlib header that
			// HTTP's deflate encoding expects.
			try (DeflaterOutputStream out = new DeflaterOutputStream(zlib)) {
				out.write(page);
			}
			exchange.getResponseHeaders().set("Content-Encoding", "deflate");
			exchange.sendResponseHeaders(200, zlib.size());
			exchange.getResponseBody().write(zlib.toByteArray());
			exchange.close();
		});
		BaseMangaItem m = manga("/deflated/manga/alpha.html");
		assertTrue(parser.getMangaComplete(m, null));
		assertEquals("Alpha & Omega", m.Title);

		JSONObject template = new JSONObject(site.text("/template.json"));
		// Puts a from/to pair into manga_complete's link_corrector in a fresh copy of the
		// template, used by a second parser.
		template.getJSONObject("manga_complete").put("link_corrector", new JSONObject().put("from", ".html").put("to", ".htm"));
		CustomParser corrected = new CustomParser("test.json", "1", template);
		BaseMangaItem known = manga("/manga/alpha.html");
		// Two fetches of the same manga must not duplicate chapters: the second has to recognise
		// the chapters already held. Every chapter link must also still lie under /read/alpha/.
		corrected.getMangaComplete(known, null);
		corrected.getMangaComplete(known, null);
		assertEquals(2, known.Chapters.size());
		for (BaseChapterItem ch : known.Chapters)
			assertTrue(ch.linkDir, ch.linkDir.startsWith(site.url("/read/alpha/")));
	}

	@Test
	public void mangaPageWithoutChapterList() {
		BaseMangaItem m = manga("/manga/beta.html");
		// The beta page has no chapter list, so the fetch reports failure and leaves the chapter
		// list empty.
		assertFalse(parser.getMangaComplete(m, null));
		assertEquals(0, m.Chapters.size());
	}
}
