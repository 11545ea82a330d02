/*
 * Parses MangaReader pages for the ParserClass fetch pipeline. The reader hook reads the whole
 * page and passes it to the text hook, which sets title, summary, cover, author, status and
 * genres, then walks the chapter table after id="listing" and adds chapters not yet held. A
 * chapter page yields its page links from the page menu and its image from the img tag with
 * id="img".
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

/**
 * Parser for MangaReader pages; its mirrors only change the site constants.
 */
public class ParserMangaReader extends ParserClass {

	private static final String ChapterUniq = "<div class=\"chico_manga\"></div>";

	public ParserMangaReader(String title, String catalog, String dir, String host, String coverHost, long id, int image_id) {
		super(title, catalog, dir, host, coverHost, id, image_id);
	}

	@Override
	public String getLanguage() {
		return "EN";
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
		return getMangaCompleteFromString(mItem, getReaderToStringBuilder(reader), chapters);
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder content, ArrayList<String> chapters) {
		if (needTitleSet)
			mItem.setTitle(getLineValueSB(content, "<h2 class=\"aname\">", ">", "</h2>", 0));
		String value = getLineValueSB(content, "id=\"readmangasum\"", "<p>", "</p>", 0);
		if (value != null)
			mItem.setDescription(value);
		value = getLineValueSB(content, "id=\"mangaimg\"", "src=\"", "\"", 0);
		if (value != null)
			mItem.setImageLink(value);
		value = getLineValueSB(content, "Author:", "<td>", "</td>", 0);
		if (value != null)
			mItem.setAuthor(value);
		value = getLineValueSB(content, "Status:", "<td>", "</td>", 0);
		// Any status text without Completed counts as ongoing.
		if (value != null)
			mItem.setStatus(value.contains("Completed") ? BaseMangaItem.MANGA_STATUS_COMPLETE : BaseMangaItem.MANGA_STATUS_ONGOING);
		ArrayList<String> genres = new ArrayList<String>();
		// Collects each genretags span between Genre: and the end of that table row.
		getPagesList(content, genres, "Genre:", "\"genretags\">", "</span>", "</tr>", "", "");
		for (String genre : genres)
			addGenreFromString(mItem, genre);

		// The list starts with the first chapter, so dates grow in list order.
		long time = System.currentTimeMillis();
		int index = content.indexOf("id=\"listing\"");
		// Stops when the listing is missing or no marker follows; index moves past each marker
		// before the null check, so a row without a link cannot repeat.
		while (index >= 0 && (index = content.indexOf(ChapterUniq, index)) >= 0) {
			index += ChapterUniq.length();
			String link = getAbsolutLink(getLineValueSB(content, "<a", "href=\"", "\"", index), host);
			// Takes everything from the link text to the cell end, tags included; htmlToText turns
			// it into plain text.
			String title = htmlToText(getLineValueSB(content, "<a", ">", "</td>", index));
			if (link == null)
				continue;
			String dir = mItem.Directory + getPageName(link);
			if (mItem.getChapterBy(title, link, dir) == null) {
				BaseChapterItem chItem = mItem.createChapterItem();
				chItem.setTitle(title);
				chItem.setLinkDir(link);
				chItem.setStoreDir(dir);
				// The table runs oldest first, so time++ gives later rows later dates, and
				// chapters added in one fetch never share a date.
				chItem.setDate(time++);
				mItem.Chapters.add(chItem);
			}
		}
		return true;
	}

	/**
	 * Pages come from the page menu; only the first one gets its image from this page.
	 */
	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder content) {
		ArrayList<String> pages = new ArrayList<String>();
		getPagesList(content, pages, "id=\"pageMenu\"", "value=\"", "\"", "</select>", "", "");
		String image = getPageImageFromString(content, chItem.linkDir);
		for (String page : pages) {
			// Only the first page gets this page's image; the rest stay empty until their own
			// pages are read.
			chItem.addPage(image != null ? image : "", getAbsolutLink(page, host));
			image = "";
		}
		return pages.size() > 0;
	}

	@Override
	protected String getPageImageFromString(StringBuilder content, String pageLink) {
		return getLineValueSB(content, "id=\"img\"", "src=\"", "\"", 0);
	}

	@Override
	public MangaTestTemplate getTestTemplate() {
		// Anonymous subclass whose instance initializer fills the template's fields for Naruto on
		// this site.
		return new MangaTestTemplate() {{
			title = "Naruto";
			author = "KISHIMOTO Masashi";
			mangaLink = "http://www.mangareader.net/naruto";
			genres = true;
			summary = true;
			cover = "";
			readRightToLeft = true;
			minChapters = 700;
		}};
	}
}
