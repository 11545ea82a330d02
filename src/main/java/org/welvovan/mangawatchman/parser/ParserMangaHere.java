/*
 * Parses MangaHere pages for the ParserClass fetch pipeline. The reader hook collects the page
 * text, letting the base line hook take an og:image cover, then passes it to the text hook, which
 * reads title, description, cover, author and genres and appends unknown chapters. A chapter page
 * gives every page link from its page menu and the first page's image from its image tag.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

/**
 * Parser for MangaHere pages. Mirrors of the site change the host and ChapterLineUniq, the marker
 * in front of each chapter link.
 */
public class ParserMangaHere extends ParserClass {

	/**
	 * It contains href=", so the link rule matches inside the marker itself and returns the whole
	 * absolute chapter link.
	 */
	protected String ChapterLineUniq = "\" href=\"http://www.mangahere.co/manga/";

	private static final String ImageUniq = "id=\"image\"";
	private static final String PagesUniq = "<select class=\"wid60\"";

	public ParserMangaHere(String title, String catalog, String dir, String host, String coverHost, long id, int image_id) {
		super(title, catalog, dir, host, coverHost, id, image_id);
	}

	@Override
	public String getLanguage() {
		return "EN";
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
		try {
			StringBuilder content = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Runs before the text hook, so a manga_detail_top cover found there replaces the
				// og:image one.
				mangaComleteReadLine(mItem, line, reader);
				content.append(line).append('\n');
			}
			return getMangaCompleteFromString(mItem, content, chapters);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder content, ArrayList<String> chapters) {
		if (needTitleSet)
			mItem.setTitle(getLineValueSB(content, "<h1 class=\"title\">", "</span>", "</h1>", 0));
		String value = getLineValueSB(content, "id=\"show\"", ">", "&nbsp;", 0);
		if (value != null)
			mItem.setDescription(value);
		value = getLineValueSB(content, "manga_detail_top", "src=\"", "\"", 0);
		if (value != null)
			mItem.setImageLink(value);
		value = getLineValueSB(content, "Author(s):", "</label>", "</li>", 0);
		if (value != null)
			mItem.setAuthor(value);
		value = getLineValueSB(content, "Genre(s):", "</label>", "</li>", 0);
		if (value != null)
			for (String genre : value.split(","))
				addGenreFromString(mItem, genre);

		// The list starts with the newest chapter, so the first new one gets the latest date.
		ArrayList<BaseChapterItem> chAdds = new ArrayList<BaseChapterItem>();
		int index = content.indexOf(ChapterLineUniq);
		while (index >= 0) {
			String link = getAbsolutLink(getLineValueSB(content, ChapterLineUniq, "href=\"", "\"", index), host);
			String title = htmlToText(getLineValueSB(content, ChapterLineUniq, ">", "</a>", index));
			// Moved on before the null check, so a chapter without a link is skipped instead of
			// being read again forever.
			index = content.indexOf(ChapterLineUniq, index + ChapterLineUniq.length());
			if (link == null)
				continue;
			String dir = mItem.Directory + getPageName(link);
			if (mItem.getChapterBy(title, link, dir) == null) {
				BaseChapterItem chItem = mItem.createChapterItem();
				chItem.setTitle(title);
				chItem.setLinkDir(link);
				chItem.setStoreDir(dir);
				mItem.Chapters.add(chItem);
				chAdds.add(chItem);
			}
		}
		long time = System.currentTimeMillis();
		// Example: new chapters A, B, C in page order get C = t, B = t + 1, A = t + 2, so the
		// newest gets the latest date and none stays 0.
		for (int i = chAdds.size() - 1; i >= 0; i--)
			chAdds.get(i).setDate(time++);
		return true;
	}

	/**
	 * Pages come from the page menu; only the first one gets its image from this page.
	 */
	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder content) {
		ArrayList<String> pages = new ArrayList<String>();
		getPagesList(content, pages, PagesUniq, "value=\"", "\"", "</select>", "", "");
		String image = getPageImageFromString(content, chItem.linkDir);
		for (String page : pages) {
			// Later pages get an empty image, to be read from their own page; if this page has no
			// image tag even the first one is empty.
			chItem.addPage(image != null ? image : "", getAbsolutLink(page, host));
			image = "";
		}
		return pages.size() > 0;
	}

	@Override
	protected String getPageImageFromString(StringBuilder content, String pageLink) {
		int index = content.indexOf(ImageUniq);
		// Searches back from the id to the start of its img tag, so src is found whether it stands
		// before or after the id.
		return index < 0 ? null : getLineValueSB(content, "<img", "src=\"", "\"", content.lastIndexOf("<img", index));
	}
}
