/*
 * Parses an adult manga source that is flagged hidden and external. Every manga it reads is marked
 * Mature = 1. The manga page is joined into one StringBuilder. Each "View Chapter" marker looks
 * back to the nearest listLeft cell to find a chapter title and link, and new chapters get dates
 * that rise in page order. For a chapter, the chapter link is the first page, followed by the
 * links in the PAGE LIST cell. The pageImage element's source is attached to the first page only.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

public class ParserHbrowser extends ParserClass {
	public static final String HOST = "http://www.hbrowse.com";
	public static final String CATALOG = "assets://hbrowser.dump";
	public static final String DIRECTORY_NAME = "hbrowser";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String TITLE = "Hbrowser";
	public static final long ID = 10496L;
	
	public final static String ChapterLinkUniq = "View Chapter";
	public final static String ChapterTitleToken1 = "\">";
	public final static String ChapterTitleToken2 = "</a>";
	public final static String ChapterLinkToken1 = "href=\"";
	public final static String ChapterLinkToken2 = "\"";
	
	public final static String PageUniq = "PAGE LIST";
	public final static String PageToken1 = "<a href=\"";
	public final static String PageToken2 = "\"";
	public final static String PageEndToken = "</td>";
	
	public final static String ImageUniq = "class=\"pageImage\"";
	public final static String ImageToken1 = "src=\"";
	public final static String ImageToken2 = "\"";

	public ParserHbrowser(int image_id) {
		super(TITLE, CATALOG, DIRECTORY, HOST, HOST+"/data/", ID, image_id);
		
		isAdultContent = true;
		isHidden = true;
		external = true;		
	}
	
	
	@Override
	public String getPublicCatalog() {
		return HOST+"/browse/title";
	}

	@Override
	public String getDirectoryName() {
		// Unlike the other parsers, this one returns null for its directory name.
		return null;
	}

	@Override
	public String getLanguage() {
		return "EN";
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem,
			BufferedReader reader, ArrayList<String> chapters) {
		// Mature is also set in the StringBuilder overload, so it holds whichever entry point is
		// called.
		mItem.Mature = 1;
		try {
			StringBuilder content = new StringBuilder();
			String line = null;
			while((line = reader.readLine()) != null) {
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
		mItem.Mature = 1;
		long time = System.currentTimeMillis();

		if(needTitleSet) mItem.setTitle(getFromTitleSB(content, " - ", " ["));
		
		int pos = content.indexOf(ChapterLinkUniq);
		while(pos > 0) {
			// Title and link are in the list row that precedes the "View Chapter" marker
			int list_pos = content.lastIndexOf("class=\"listLeft\"", pos);
			
			String title = getLineValueSB(content, "class=\"listLeft\"", ">", "</", list_pos); 
			String link = getLineValueSB(content, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2, list_pos);

			if(title != null && link != null) {
				// Every occurrence of "View" is removed and the result trimmed, so "Chapter 2
				// View" becomes "Chapter 2".
				title = title.replace("View", "").trim();

				String sDir = mItem.Directory + getPageName(link);

				if(mItem.getChapterBy(title, link, sDir) == null) {
					BaseChapterItem chItem = mItem.createChapterItem();
					chItem.setTitle(title);
					chItem.setLinkDir(link);
					chItem.setStoreDir(sDir);
					// Each new chapter gets one more than the last, so the dates follow page
					// order.
					chItem.setDate(time);

					mItem.Chapters.add(chItem);

					time += 1;
				}
			}

			// Stepping past the marker keeps the next search from finding the same one.
			pos += ChapterLinkUniq.length();
			pos = content.indexOf(ChapterLinkUniq, pos);
		}

		return true;
	}

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder content) {
		ArrayList<String> pages = new ArrayList<String>();
		// The chapter link is seeded ahead of the collected page links, so the image read from
		// this content is attached to it.
		pages.add(chItem.linkDir);
		
		getPagesList(content, pages, PageUniq, PageToken1, PageToken2, PageEndToken, "", "");
		
		String main_img = getPageImageFromString(content, chItem.linkDir);		
		System.out.println("main_img: " + main_img);
		// If no image is found, no pages are added, and the method still returns true.
		if(main_img != null) {
			for (String page : pages) {
				chItem.addPage(main_img, page);
				main_img = "";
			}
		}
		
		return true;
	}

	@Override
	protected String getPageImageFromString(StringBuilder content,
			String pageLink) {
		return getLineValueSB(content, ImageUniq, ImageToken1, ImageToken2, 0);
	}}
