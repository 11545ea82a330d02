/*
 * Parses one manga source by joining all lines of the manga page into a single StringBuilder and
 * searching it. The description is taken from the cell after "Description:". Chapters come from
 * every "lang_English" marker, which supplies a link and a title, and new chapters get dates that
 * fall from first to last. Chapter pages come in two layouts. A paged layout has a page select,
 * and only the first page gets the image found on the current page. A single-page layout lists
 * every image inside the last styled div after the moderation bar.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserBatoto extends ParserClass {
	public static final String HOST = "http://www.batoto.net";
	public static final String CATALOG = "assets://batoto.dump";
	public static final String DIRECTORY_NAME = "batoto";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String TITLE = "Batoto";
	public static final long ID = 13056L;
	
	private final static String MangaDescriptionLineBefore = "Description:";
	private final static String MangaDescriptionToken1 = "<td>";
	private final static String MangaDescriptionToken2 = "</td>";
		
	private final static String ChapterLineUniq = "lang_English";
	private final static String ChapterLinkToken1 = "href=\"";
	private final static String ChapterLinkToken2 = "\"";

	private static final String ChapterTitleToken1 = "/>";
	private static final String ChapterTitleToken2 = "</a>";
	
	private static final String ImageUniq = "comic_page";
	private static final String ImageToken1 = "src=\"";
	private static final String ImageToken2 = "\"";
	
	private static final String PagesToken1 = "value=\"";
	private static final String PagesToken2 = "\"";
	private static final String PagesEndToken = "</select>";
	private static final String PagesUniq = "page_select";
	
	public ParserBatoto(int image_id) {
		// chapterUriPostfix is appended to every page link that the paged layout adds.
		super(TITLE, CATALOG, DIRECTORY, HOST, "http://www.batoto.net/forums/uploads", ID, image_id);

		hostDump = "http://www.batoto.net/comic/_/comics";
		chapterUriPostfix = "?supress_webtoon=t";
	}


	
	
	@Override
	public String getPublicCatalog() {
		return HOST + "/comic/_/comics/";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	@Override
	public String getLanguage() {
		return "EN";
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
		try {
			StringBuilder content = new StringBuilder();
			String line = null;
			while((line = reader.readLine()) != null) {
				// Lines are appended with no separator, so text split across lines is joined
				// directly before searching.
				mangaComleteReadLine(mItem, line, reader);
				content.append(line);
            }
			
			return getMangaCompleteFromString(mItem, content, null);
		} catch (IOException e) {
			e.printStackTrace(); 
			return false;
		}
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder content, ArrayList<String> chapters) {
		long time = System.currentTimeMillis();

		if(needTitleSet) mItem.setTitle(getFromTitleSB(content, null, " - "));

		ArrayList<BaseChapterItem> chAdds = new ArrayList<BaseChapterItem>();
        int index = content.indexOf(MangaDescriptionLineBefore);
        if(index >= 0) {
            // The search starts at "Description:" and takes the next <td>...</td>. Each "<br />"
            // becomes a newline.
            String value = getLineValueSB(content, MangaDescriptionToken1,
                    MangaDescriptionToken1, MangaDescriptionToken2, index);
            if (value != null) mItem.setDescription(value.replace("<br />", "\n"));
        }

		index = content.indexOf(ChapterLineUniq);
		// For each marker, the link is the first href after it. The title is the text between "/>"
		// and "</a>" after it.
		while(index > 0) {
			String sLink = getLineValueSB(content, ChapterLineUniq,
				ChapterLinkToken1, ChapterLinkToken2, index);

			index += ChapterLineUniq.length();
			String sTitle = getLineValueSB(content, ChapterTitleToken1,
				ChapterTitleToken1, ChapterTitleToken2, index);

			// The store directory is mItem.Directory plus getPageName of the link.
			String sDir = mItem.Directory + getPageName(sLink);

			if (mItem.getChapterBy(sTitle, sLink, sDir) == null) {
				BaseChapterItem chItem = mItem.createChapterItem();
				chItem.setTitle(sTitle);
				chItem.setLinkDir(sLink);
				chItem.setStoreDir(sDir);
				mItem.Chapters.add(chItem);
				chAdds.add(chItem);
			} else System.out.println(sTitle + "</>" + sLink);

			// index was moved past the marker, so this finds the next chapter row.
			index = content.indexOf(ChapterLineUniq, index);
		}

		// Dates are stamped in reverse order of addition, so the first listed chapter gets the
		// largest time.
		int offset = 0;
		for (int i = chAdds.size()-1; i >= 0; i--) {
			BaseChapterItem chItem = chAdds.get(i);
			chItem.setDate(offset + time);
			offset++;
		}

		return true;
	}

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder content) {
		ArrayList<String> pages = new ArrayList<String>();
		int index;

		if(content.indexOf(ImageUniq) >= 0) {
            // If "comic_page" is present but no page select exists, nothing is added and the final
            // check returns false.
            if (content.indexOf(PagesUniq) > 0) {
                getPagesList(content, pages, PagesUniq, PagesToken1, PagesToken2, PagesEndToken, "", "");

                String main_img = getPageImageFromString(content, chItem.linkDir);
                // Without a main image the chapter fails, even when page links were found.
                if (main_img != null) {
                    for (String page : pages) {
                        chItem.addPage(main_img, page + chapterUriPostfix);
                        main_img = "";
                    }
                } else return false;
            }
        } else {
	        // All images on one page: take them from the last styled div after the moderation bar
	        index = content.lastIndexOf("moderation_bar");
	        index = content.lastIndexOf("<div style", index);
			if(index < 0) return false;

			// The quote style is chosen by whichever src form comes first after the div. For
			// example, src=' at 500 and src=" at 800 selects the single-quote parse.
			int pos1 = content.indexOf("src=\"", index);
			int pos2 = content.indexOf("src='", index);
			if(pos1 >= 0 && (pos2 < 0 || pos1 < pos2)) getPagesList(content, pages, "<img",
	        		"src=\"", "\"", "</div>", "", "", index);
			else getPagesList(content, pages, "<img",
	        		"src='", "'", "</div>", "", "", index);

			for (String img : pages) chItem.addPage(img, "");
		}

		// Success in either layout means at least one page was collected.
		return (pages.size() > 0);
	}

	@Override
	protected String getPageImageFromString(StringBuilder content, String pageLink) {
		return getLineValueSB(content, ImageUniq, ImageToken1, ImageToken2, 0);
	}
	
	@Override
	public MangaTestTemplate getTestTemplate() {
		return new MangaTestTemplate() {{
			title = "+C: sword and cornett";
			author = "Yugyoji Tama";

			this.mangaLink = "http://www.batoto.net/comic/_/comics/c-sword-and-cornett-r3063";
			genres = true;
			summary = true;
			cover = "http://www.batoto.net/forums/uploads/fed8547c022ec818c833ef4f85dbb2a4.jpg";
			rating = 1;
			status = 1;
			readRightToLeft = true;

			this.minChapters = 37;
		}};
	}
}
