/*
 * Calls ParserClass's slicing and link-joining helpers directly. It then fetches one manga page
 * twice through a template-built CustomParser, editing the served page in between, to see what a
 * second fetch keeps and what it stamps anew.
 */
package org.welvovan.mangawatchman.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.welvovan.mangawatchman.Program;
import org.welvovan.mangawatchman.TestSite;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

/**
 * Helper rules the parsers rest on.
 */
public class ParserClassTest {

	@Test
	public void getLineValueSBKeepsToItsBounds() {
		StringBuilder text = new StringBuilder("<a>one</a> <a> two </a><a>");
		assertEquals("one", ParserClass.getLineValueSB(text, "<a>", "<a>", "</a>", 0));
		// Searching from index 1 skips the tag at 0 and lands on the one at 11, and its value "
		// two " comes back trimmed.
		assertEquals("two", ParserClass.getLineValueSB(text, "<a>", "<a>", "</a>", 1));
		// From 15 only the bare tag at 23 remains, with no closing tag after it, so the result is
		// null.
		assertNull(ParserClass.getLineValueSB(text, "<a>", "<a>", "</a>", 15));
		assertNull(ParserClass.getLineValueSB(text, "<a>", "<a>", "</a>", text.length() + 5));
	}

	@Test
	public void getAbsolutLinkResolvesAgainstHost() {
		assertEquals("http://site.example/manga/x", ParserClass.getAbsolutLink("/manga/x", "http://site.example/"));
		// A link without a leading slash still gets exactly one slash between host and path.
		assertEquals("http://site.example/x", ParserClass.getAbsolutLink("x", "http://site.example"));
		assertEquals("http://other.example/y", ParserClass.getAbsolutLink("http://other.example/y", "http://site.example"));
	}

	@Test
	public void secondFetchDatesOnlyTheNewChapter() throws Exception {
		try (TestSite site = new TestSite("site")) {
			CustomParser parser = new CustomParser("test.json", "1", new JSONObject(site.text("/template.json")));
			BaseMangaItem m = new Program.SimpleMangaItem();
			m.setMangaLink(site.url("/manga/alpha.html"));
			assertTrue(parser.getMangaComplete(m, new ArrayList<BaseChapterItem>()));
			long firstFetch = m.StartDate;
			assertTrue(m.Chapters.get(0).isOldest && m.Chapters.get(1).isOldest);

			// Sleeping a few milliseconds makes the second fetch's timestamps strictly later than
			// firstFetch on a millisecond clock, so the date check below cannot tie.
			Thread.sleep(5);
			// The edited page goes into TestSite's page map, which wins over the class-path file
			// for every later request.
			site.put("/manga/alpha.html", site.text("/manga/alpha.html").replace("<tr>", "<tr><td><a href=\"/read/alpha/3.html\">Chapter 3</a></td></tr>\n<tr>"));
			ArrayList<BaseChapterItem> removed = new ArrayList<BaseChapterItem>();
			assertTrue(parser.getMangaComplete(m, removed));
			// The known chapters stay and the new one is appended last. It is not reported removed
			// or marked oldest, it is dated by this fetch, and StartDate keeps the first fetch's
			// time.
			assertEquals(3, m.Chapters.size());
			assertEquals(0, removed.size());
			BaseChapterItem last = m.Chapters.get(2);
			assertEquals("Chapter 3", last.title);
			assertFalse(last.isOldest);
			assertTrue(last.date > firstFetch);
			assertEquals(firstFetch, m.StartDate);
		}
	}
}
