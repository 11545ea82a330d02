/*
 * Checks a template parser against its live site and records every check in one TestResult. The
 * constructor turns each "test" entry into a MangaTestTemplate; test() then reads the first
 * catalogue page, every catalogue page, and each template's manga in order. A failed check only
 * raises the failure count, while a page that returns nothing stops the run at once.
 */
package org.welvovan.mangawatchman.parser.test;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.JSON;
import org.welvovan.mangawatchman.items.MangaItemFabric;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.CustomParser;

/**
 * Self-test of a template parser against its live site: the catalogue, then for each entry of the
 * template's "test" array ({"link", "title", "author", "genres", "summary", "cover", "rating",
 * "status", "right_to_left", "min_chapters"}) the manga page, its last chapter and the image of
 * the chapter's first page. A page that can't be loaded ends the run.
 */
public class CustomParserTest {
	/** Skips walking every catalogue page. */
	public static boolean disableTestMangaListComplete = false;
	/** Skips reading the first catalogue page. */
	public static boolean disableTestMangaCatalogComplete = false;

	final CustomParser parser;
	final ArrayList<MangaTestTemplate> templates = new ArrayList<MangaTestTemplate>();
	public TestResult testResult = new TestResult();

	public CustomParserTest(CustomParser parser, JSONArray tests) throws JSONException {
		this.parser = parser;
		for (int i = 0; i < tests.length(); i++) {
			JSONObject t = tests.getJSONObject(i);
			MangaTestTemplate template = new MangaTestTemplate();
			// "link" is the only required key: getString throws when it is absent, so the whole
			// constructor fails.
			template.mangaLink = t.getString("link");
			template.title = JSON.getStringSafe(t, "title");
			template.author = JSON.getStringSafe(t, "author");
			template.genres = JSON.getBooleanSafe(t, "genres", false);
			template.summary = JSON.getBooleanSafe(t, "summary", false);
			template.cover = JSON.getStringSafe(t, "cover");
			template.rating = JSON.getIntSafe(t, "rating", 0);
			template.status = JSON.getIntSafe(t, "status", 0);
			// A missing right_to_left means right-to-left reading is expected, and a missing
			// min_chapters asks for at least one chapter.
			template.readRightToLeft = JSON.getBooleanSafe(t, "right_to_left", true);
			template.minChapters = JSON.getIntSafe(t, "min_chapters", 1);
			templates.add(template);
		}
	}

	public TestResult test() {
		// Count and log are cleared so a second run reports only its own checks.
		testResult.count = 0;
		testResult.logOutput.setLength(0);
		testResult.log("Test " + parser.title);

		ArrayList<String> urls = parser.getCatalogUrls();
		// An empty url list is passed as it is, since subList(0, 1) needs at least one element.
		if (!disableTestMangaCatalogComplete && !testMangaList(urls.isEmpty() ? urls : urls.subList(0, 1)))
			return testResult;
		if (!disableTestMangaListComplete && !testMangaList(urls))
			return testResult;
		for (MangaTestTemplate template : templates) {
			if (!testManga(template))
				break;
		}
		return testResult;
	}

	boolean testMangaList(List<String> urls) {
		// The walk starts with beforeMangaListComplete; endMangaListComplete follows only once
		// every page has loaded.
		parser.beforeMangaListComplete();
		for (String url : urls) {
			ArrayList<BaseMangaItem> list = parser.getMangaListComplete(url);
			testResult.check(list != null, "catalogue page " + url);
			if (list == null)
				return false;
			testResult.check(list.size() > 0, list.size() + " mangas");
			for (BaseMangaItem m : list) {
				if (testResult.printDetails)
					testResult.log("  " + m.Title + " " + m.getMangaLink());
			}
		}
		parser.endMangaListComplete();
		return true;
	}

	boolean testManga(MangaTestTemplate t) {
		BaseMangaItem m = MangaItemFabric.makeMangaItem(parser);
		m.setMangaLink(t.mangaLink);
		boolean ok = parser.getMangaComplete(m, null);
		testResult.check(ok, "manga page " + t.mangaLink);
		if (!ok)
			return false;
		if (t.title != null)
			testResult.check(t.title.equalsIgnoreCase(m.Title), "title \"" + m.Title + "\"");
		if (t.author != null)
			testResult.check(t.author.equalsIgnoreCase(m.Author), "author \"" + m.Author + "\"");
		if (t.genres)
			testResult.check(m.GenreList.size() > 0, "genres " + m.getGenreLine());
		if (t.summary)
			testResult.check(GlobalStringUtils.isNotEmpty(m.Description), "summary");
		if (t.cover != null)
			testResult.check(t.cover.length() == 0 ? GlobalStringUtils.isNotEmpty(m.ImageLink) : t.cover.equals(m.ImageLink), "cover " + m.ImageLink);
		if (t.rating > 0)
			testResult.check(m.Rating > 0, "rating " + m.Rating);
		if (t.status > 0)
			testResult.check(m.Status == t.status, "status " + m.Status);
		testResult.check(m.ReadIsRightToLeft == t.readRightToLeft, "right to left " + m.ReadIsRightToLeft);
		testResult.check(m.Chapters.size() >= t.minChapters, m.Chapters.size() + " chapters");

		// The chapter tested is the last one in the manga's list.
		BaseChapterItem ch = m.Chapters.get(m.Chapters.size() - 1);
		ok = parser.getChapterComplete(ch, m.getMangaLink());
		testResult.check(ok, "chapter " + ch.title + ": " + ch.pages.size() + " pages");
		if (!ok)
			return false;
		PageItem page = ch.pages.get(0);
		// A page without a ready link has its image resolved from its page address through the
		// parser.
		String image = page.IsEmpty() ? parser.getChapterPageImage(page.LinkPage) : page.getLink();
		testResult.check(GlobalStringUtils.isNotEmpty(image), "image " + image);
		// Only parsers that split pages in two are asked for the second half of the image.
		if (parser.useTwoHalfePage && image != null)
			testResult.check(GlobalStringUtils.isNotEmpty(parser.getPageItemSecondHalf(image)), "second half");
		return true;
	}
}
