/*
 * Parses a Russian manga site's manga and chapter pages with plain string searches. The reader
 * overload buffers the whole page, optionally taking the title from the <title> line, and passes
 * the joined text to the StringBuilder overload. That overload reads the description, adds
 * chapters not yet present and dates the new ones in increasing order. The chapter parser splits a
 * quoted "fullimg" array into page image addresses.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class MangachanParser extends ParserClass {
	public MangachanParser(int image_id) {
		super(TITLE, CATALOG, DIRECTORY, HOST, COVER_HOST, ID, image_id);
	}
	
	/**
	 * Lets subclasses supply their own site values; only this constructor turns allowYQLProxy off,
	 * the public one leaves the ParserClass default.
	 */
	protected MangachanParser(String title, String catalog, String directory, String host, String cover_host, long parser_id, int image_id) {
		super(title, catalog, directory, host, cover_host, parser_id, image_id);
		allowYQLProxy = false;
	}
	
	public String getPublicCatalog() { return "http://mangachan.ru/mostfavorites"; }
	public static final String TITLE = "Манга-тян";
	public static final String CATALOG = "assets://mangachan.dump";
	public static final String DIRECTORY_NAME = "mangachan";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://mangachan.ru";
	static final String COVER_HOST = "http://mangachan.ru/uploads/posts/";
	public static final long ID = 28673;
	public String getLanguage() { return "RU"; }
	public String getDirectoryName() { return DIRECTORY_NAME; }
		
	protected static final String MangaDescriptionLineBefore= "id=\"description\"";
	protected static final String ChapterUniq1 = "class='manga'";
	protected static final String ChapterUniq2 = "class=\"manga\"";
	protected static final String ChapterTitleToken1 = ">";
	protected static final String ChapterTitleToken2 = "</";
		
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> genres) {
		try {
			StringBuilder content = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				mangaComleteReadLine(mItem, line, reader);
				// The title is taken from the <title> line, up to "&raquo;", only when
				// needTitleSet is on.
				if (needTitleSet) {
					if (line.contains("<title>")) {
						mItem.setTitle(getFromTitle(line, null, "&raquo;"));
					}
				}
				content.append(line);
			}

			// Parsing proper happens on the buffered text, whose lines are joined without
			// newlines; false is returned only when reading fails.
			return getMangaCompleteFromString(mItem, content, null);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder content, ArrayList<String> genres) {
		long time = System.currentTimeMillis();

		ArrayList<BaseChapterItem> chAdds = new ArrayList<BaseChapterItem>();
		
		// _start stays -1 when the description marker is absent, and the chapter search below then
		// starts from the beginning, since indexOf treats a negative start as zero.
		int _start = content.indexOf(MangaDescriptionLineBefore);
		if (_start >= 0) {
			String mDesc = getLineValueSB(content, MangaDescriptionLineBefore, ">", "<div", _start);
			if (mDesc != null) {
				mItem.setDescription(mDesc);
			}
		}

		// The chapter list uses either single or double quoted attributes
		String sChapterLinkToken1, sChapterLinkToken2, sChapterUniq;
		// class='manga' found anywhere but at the very first character selects single-quoted
		// hrefs; otherwise double quotes are assumed.
		if (content.indexOf(ChapterUniq1) > 0) {
			sChapterUniq = ChapterUniq1;
			sChapterLinkToken1 = "<a href='";
			sChapterLinkToken2 = "'";
		} else {
			sChapterUniq = ChapterUniq2;
			sChapterLinkToken1 = "<a href=\"";
			sChapterLinkToken2 = "\"";
		}

		int _pos = content.indexOf(sChapterUniq, _start);
		String sLink, sTitle;
		while (_pos >= 0) {
			// The link comes from the anchor after the marker at _pos; _pos then moves past the
			// marker so the title search (between '>' and '</') and the next marker search both
			// start after it.
			sLink = getLineValueSB(content, sChapterUniq, sChapterLinkToken1, sChapterLinkToken2, _pos);
			_pos += sChapterUniq.length();
			sTitle = getLineValueSB(content, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2, _pos);
			_pos = content.indexOf(sChapterUniq, _pos);

			if (sLink != null && sTitle != null) {
				// &nbsp; entities are dropped outright while raw non-breaking spaces become
				// ordinary spaces, then entities are decoded and the title trimmed.
				sTitle = htmlToText(sTitle.replace("&nbsp;", "").replace("\u00A0", " ")).trim();
				// The store directory uses the page name of the link as it appears in the page,
				// before it is made absolute against host.
				String sNum = GlobalLinksUtils.getPageName(sLink);
				String sDir = mItem.Directory + sNum;
				sLink = getAbsolutLink(sLink, host);

				// Chapters that getChapterBy already finds for this title, link and directory are
				// skipped, so a repeated parse adds only new ones.
				boolean _isChapterAdded = mItem.getChapterBy(sTitle, sLink, sDir) != null;
				if (!_isChapterAdded) {
					BaseChapterItem chItem = mItem.createChapterItem();
					chItem.setTitle(sTitle);
                    chItem.setLinkDir(sLink);
					chItem.setStoreDir(sDir);

					mItem.Chapters.add(chItem);

					chAdds.add(chItem);
				}
			}
		}

		int j = 0;
		// Dates go in reverse page order: with three new chapters, the last on the page gets time,
		// the first time + 2.
		for (int i = chAdds.size()-1; i >= 0; --i) {
			BaseChapterItem chItem = chAdds.get(i);
			chItem.setDate(time + j++);
		}

		return true;
	}
		
	private static final String ChapterPagesUniq = "\"fullimg\":";
	private static final String ChapterPagesToken1 = "[";
	private static final String ChapterPagesToken2 = "]";
	
	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder content) {
		// E.g. "fullimg":["a.jpg","b.jpg"] gives "a.jpg","b.jpg" between the brackets, then two
		// pages once quotes are stripped and commas split; empty pieces are skipped, and true is
		// returned even without the array.
		String sPages = getLineValueSB(content, ChapterPagesUniq, ChapterPagesToken1, ChapterPagesToken2, 0);
		if (sPages != null) {
			sPages = sPages.replace("\"", "").replace(",", "###");
			String[] pages = sPages.split("###");
			for (String pg : pages) {
				if (pg.length() > 0) {
					chItem.addPage(pg, "");
				}
			}
		}
		return true;
	}

	@Override
	public void setCookieContent(HttpURLConnection httpConnection) {
		httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13");
	}

	@Override
	public MangaTestTemplate getTestTemplate() {
		// Describes a known series on the site and the values expected when it is parsed.
		return new MangaTestTemplate() {{
			title = "Fairy Tail (Фейри Тейл)";
			author = "Mashima Hiro";
			mangaLink = "http://mangachan.ru/manga/3298-fairy-tail.html";
			genres = true;
			summary = true;
			cover = "http://mangachan.ru/uploads/posts/2011-09/thumbs/1315697697_fairy-tail.png";
			rating = 1;
			status = 1;
			readRightToLeft = true;
			minChapters = 330;
		}};
	}
}
