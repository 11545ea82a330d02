/*
 * Parses one Hungarian-language site (getLanguage returns HUN) into chapter lists and page lists.
 * The reader overload buffers the whole response and passes it to the StringBuilder overload. That
 * overload walks the option entries of the chapter select element and adds every chapter the item
 * does not already hold. getChapterCompleteFromString lists the page links from the page select
 * and reads the current page's image on its own. It then attaches that image to the first page
 * only. The token constants near the end of the class drive all of the searching.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class NarutoKunHuParser extends ParserClass {
	public static final String TITLE = "Naruto-Kun.Hu";
    public static final String HOST = "http://naruto-kun.hu/";
    public static final String DIRECTORY_NAME = "naruto-kun-hu";
    public static final String DIRECTORY = ParserClass.AppDirectory + DIRECTORY_NAME + "/";
    public static final String CATALOG = "assets://"+DIRECTORY_NAME+".dump";
    public static final long ID = 0x5000;

	public String getPublicCatalog() {
		return HOST + "manga";
	}
	
	public String getLanguage() {
		return "HUN";
	}	
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}	

	public NarutoKunHuParser(int image_id) {
		super(TITLE, CATALOG, DIRECTORY , HOST, "", ID, image_id);
	}


	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
		StringBuilder text = getReaderToStringBuilder(reader);
		// The chapters list passed in is not forwarded; the StringBuilder overload always receives
		// null here.
		return getMangaCompleteFromString(mItem, text, null);
	}	
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder text, ArrayList<String> chapters) {
		// One timestamp serves the whole call, and each newly added chapter gets time + offset.
		// The first three new chapters in page order therefore get time, time+1 and time+2.
		long time = System.currentTimeMillis();
		
		if (needTitleSet)
			mItem.setTitle(getFromTitleSB(text, " - ", " - "));
		
		int offset = 0;
		// Chapters are parsed only when the chapter select is found past index 0. Otherwise
		// nothing is added, but the method still returns true.
		int start = text.indexOf(ChapterLinkUniq);
		if (start > 0) {
			// parse chapters
			start = text.indexOf(ChapterLinkToken1, start);
			int end = text.indexOf("</select>", start);
			while (start > 0 && start < end) {
				// Link and title are both read from the current value=" position, so they describe
				// the same option entry.
				String chapter_link = getLineValueSB(text, ChapterLinkToken1, "value=\"", ChapterLinkToken2, start);
				String chapter_title = getLineValueSB(text, ChapterTitleToken1, ">", ChapterTitleToken2, start);
				if (chapter_link != null && chapter_title != null) {
					// The option value is relative; it is appended to the manga link after
					// addPathSlash, and the store folder is named from the resulting page name.
					chapter_link = GlobalLinksUtils.addPathSlash(mItem.getMangaLink()) + chapter_link;
					chapter_title = mItem.Title + " " + chapter_title.trim();
					String chapter_dir = mItem.Directory + getPageName(chapter_link) + "/";
					// A null from getChapterBy means no existing chapter matches title, link or
					// folder. Repeat parses therefore add only new chapters, and offset advances
					// only for those.
					if (mItem.getChapterBy(chapter_title, chapter_link, chapter_dir) == null) {
						BaseChapterItem chItem = mItem.createChapterItem();
						chItem.setTitle(chapter_title);
						chItem.setLinkDir(chapter_link);
						chItem.setStoreDir(chapter_dir);
						chItem.setDate(time + offset);
						mItem.Chapters.add(chItem);
						offset++;
					}
				}
				// Moves past the current token before searching again; without this, indexOf would
				// keep returning the same position and the loop would never end.
				start += ChapterLinkToken1.length();
				start = text.indexOf(ChapterLinkToken1, start);
			}
		}

		return true;
	}
	
	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text) {
		ArrayList<String> pages = new ArrayList<String>();
		int start = text.indexOf(ChapterImagesUniq);
		// Without the page select, pages stays empty, so no pages are added even though true is
		// returned once an image is found.
		if (start >= 0) {
			getPagesList(text, pages, ChapterImagesUniq, ChapterImagesLinkToken1, ChapterImagesLinkToken2, "</select>", GlobalLinksUtils.addPathSlash(chItem.linkDir), "");
		}
		String main_img = getPageImageFromString(text, chItem.linkDir);
		if (main_img == null)
			return false;
		System.out.println("main img: " + main_img);
		// The main image goes with the first page only; every later page is added with an empty
		// image string.
		for (String addImg : pages) {
			chItem.addPage(main_img, addImg);
			main_img = "";
		}
		return true;
	}

	private static final String ChapterImageToken1 = "<img src=\"";
	private static final String ChapterImageToken2 = "\"";
	
	   protected String getPageImageFromString(StringBuilder text, String pageLink) {
		   // Finds the first img whose src starts with mangas and takes its relative src, which is
		   // then prefixed with the site's manga path.
		   String img_link = this.getLineValueSB(text, "<img src=\"mangas", ChapterImageToken1, ChapterImageToken2, 0);
		   if (img_link != null) {
			   img_link = "http://naruto-kun.hu/manga/" + img_link;
			   return img_link;
		   }
		   return null;
	   }

	private static final String ChapterLinkUniq = "<select name=\"chapter\"";
	private static final String ChapterLinkToken1 = "value=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterTitleToken1 = ">";
	private static final String ChapterTitleToken2 = "</option>";
	   
	private static final String ChapterImagesUniq = "<select name=\"page\"";
	private static final String ChapterImagesLinkToken1 = "value=\"";
	private static final String ChapterImagesLinkToken2 = "\"";


    @Override
	public MangaTestTemplate getTestTemplate() {
        // Expected sample values for the parser test: a title, a manga link and a minimum of 332
        // chapters.
        return new MangaTestTemplate() {{
        	title = "Fairy Tail"; 
        	mangaLink = "http://naruto-kun.hu/manga/Fairy_Tail";
        	minChapters = 332;
        }};
    }
}
