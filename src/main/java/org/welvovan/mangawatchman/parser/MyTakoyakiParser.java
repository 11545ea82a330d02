/*
 * Parses an English manga site that the constructor marks as deleted with a closing message. Manga
 * pages are read line by line. The line after the description marker may open a <p> block, which
 * is collected until </p>. Each chapter anchor line yields the link, while the title comes from
 * the line below. Chapter pages take their page links from the navigation block and attach the
 * image found on the current page to the first of them.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

public class MyTakoyakiParser extends ParserClass {
	public MyTakoyakiParser(int image_id) {
		super(TITLE, CATALOG, DIRECTORY, HOST, COVER_HOST, ID, image_id);
		deleted = true;
		deletedMessage = "myTakoyaki has Closed! Due to financial reasons, myTakoyaki has been closed. Thanks for the great times!";
	}
	public String getPublicCatalog() { return "http://www.mytakoyaki.com/manga-list/all/any/name-az/"; }
	public static final String TITLE = "MyTakoyaki";
	public static final String CATALOG = "assets://mytakoyaki.dump";
	public static final String DIRECTORY_NAME = "mytakoyaki";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://www.myTakoyaki.com/";
	static final String COVER_HOST = HOST + "wp-content/manga/cover/tbn/";
	public static final long ID = 17152;
	public String getLanguage() { return "EN"; }
	public String getDirectoryName() { return DIRECTORY_NAME; }
		
	private static final String ChapterLineUniq = "<a class=\"lst\"";
	private static final String ChapterLinkToken1 = "href=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterTitleToken1 = "\">";
	private static final String ChapterTitleToken2 = "</b>";
	
	private static final String MangaDescriptionLineBefore = "<div class=\"det\">";
	private static final String MangaDescriptionToken1 = "<p>";
	private static final String MangaDescriptionToken2 = "</p>";
	
	private static final String ImageUniq = "<img id=\"img_mng_enl\"";
	private static final String ImageToken1 = "src=\"";
	private static final String ImageToken2 = "\"";

	private static final String PagesUniq = "Pages navigation: <br/>";
	private static final String PagesToken1 = "<a href=\"";
	private static final String PagesToken2 = "\"";
	private static final String PagesEndToken = "Next</a>";
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> genres) {
		long time = System.currentTimeMillis();
		
		String line = "";
		String sChapterTitle, sChapterLink, sChapterDir;
		ArrayList<BaseChapterItem> chAdds = new ArrayList<BaseChapterItem>();
		try {
			while ((line = reader.readLine()) != null) {
				mangaComleteReadLine(mItem, line, reader);
				if (line.indexOf(MangaDescriptionLineBefore) >= 0) {
					// Only the line right after the marker is checked for <p>; when a block is
					// read, line ends as its closing line, which the chapter check below still
					// examines.
					line = reader.readLine();
					if (line.contains(MangaDescriptionToken1)) {
						StringBuilder content = new StringBuilder(line + "\n");
						while (line != null && !line.contains(MangaDescriptionToken2)) {
							line = reader.readLine();
							content.append(line + "\n");
						}
						// Just the <p> and </p> tags are stripped; inner markup and line breaks
						// stay.
						mItem.setDescription(content.toString().trim().replace(MangaDescriptionToken1, "").replace(MangaDescriptionToken2, ""));
					}
				}
				if (line.contains(ChapterLineUniq)) {
					sChapterLink = getLineValue(line, ChapterLineUniq, ChapterLinkToken1, ChapterLinkToken2);
					// The title lives on the following line, between '">' and '</b>', and that
					// line skips the per-line handler and the description check.
					line = reader.readLine();
					sChapterTitle = getLineValueAfterUniq(line, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2);
					sChapterDir = mItem.Directory + getPageName(sChapterLink);

					// A chapter that getChapterBy already finds is left as is and gets no new
					// date.
					BaseChapterItem chItem = mItem.getChapterBy(sChapterTitle, sChapterLink, sChapterDir);
					if (chItem == null) {
						chItem = mItem.createChapterItem();
						chItem.setTitle(sChapterTitle);
						chItem.setLinkDir(sChapterLink);
						chItem.setStoreDir(sChapterDir);

						mItem.Chapters.add(chItem);

						chAdds.add(chItem);
					}					
				}
			}

			int j = 0;
			// Dating runs in reverse page order: of three new chapters, the first found gets time
			// + 2 and the last gets time.
			for (int i = chAdds.size()-1; i >= 0; --i) {
				BaseChapterItem chItem = chAdds.get(i);
				chItem.setDate(time + j++);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder content) {
		ArrayList<String> pages = new ArrayList<String>();
		// Page links are gathered using the navigation marker, the href tokens and "Next</a>" as
		// the end token.
		getPagesList(content, pages, PagesUniq, PagesToken1, PagesToken2, PagesEndToken, "", "");
		
		// Only the first page gets the image found on the current page
		String mainImg = getPageImageFromString(content, chItem.linkDir);
		// Without an image on this page no pages are added, yet the method still returns true.
		if (mainImg != null) {
			for (String page : pages) {
				chItem.addPage(mainImg, page);
				mainImg = "";
			}
		}

		return true;
	}
	
	@Override
	protected String getPageImageFromString(StringBuilder content, String pageLink) {
		// pageLink is not used; the src of the img_mng_enl image is searched from the start of
		// content.
		return getLineValueSB(content, ImageUniq, ImageToken1, ImageToken2, 0);		
	}

}
