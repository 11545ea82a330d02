/*
 * Parses a French-language site's manga and chapter pages; GetMangaListFromString returns null, so
 * this class yields no manga list. The reader overload passes each line to mangaComleteReadLine
 * while buffering it, then calls the StringBuilder overload. That overload sets the title,
 * licensed status and synopsis, then collects chapters at each icon image whose src starts with a
 * fixed prefix. Chapter pages come from the page select options, made absolute against HOST, and
 * the image is given to the first page only.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserAnimeStory extends ParserClass {
	public static final String TITLE = "Anime-Story.com";
    public static final String HOST = "http://www.anime-story.com/";
    public static final String DIRECTORY_NAME = "anime-story";
    public static final String DIRECTORY = ParserClass.AppDirectory + DIRECTORY_NAME + "/";
    public static final String CATALOG = "assets://"+DIRECTORY_NAME+".dump";
    public static final long ID = 0x1300;
    public static final String TAG = "ParserAnimeStory";

	public String getPublicCatalog() {
		return HOST + "mangas/hitogatana/";
	}
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}	

	public ParserAnimeStory(int image_id) {
		super(TITLE, CATALOG, DIRECTORY , HOST, "http://www.anime-story.com/images/mangas", ID, image_id);
		// Runs after super, so hostDump becomes HOST plus the mangas path regardless of the parent
		// constructor's value.
		hostDump = HOST + "mangas";
	}	
	
	@Override
	protected MangaItems GetMangaListFromString(BufferedReader reader) {
		// Every reader passed here yields null instead of a list.
		return null;
	}
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {

		  try {
	            StringBuilder text = new StringBuilder();	
		    	String line = reader.readLine();
		    	while (line != null) {
		    		mangaComleteReadLine(mItem, line, reader);    		
		    		text.append(line);
		    		line = reader.readLine();
		    	}
		    	
		    	return getMangaCompleteFromString(mItem, text, null);
		  } catch (Exception e) {
			  // Any exception while reading or parsing is printed, and the method then returns
			  // false.
			  e.printStackTrace();
    	  }
		return false;
	}
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder text, ArrayList<String> chapters) {
		
		long time = System.currentTimeMillis();
		if (needTitleSet)
			mItem.setTitle(getFromTitleSB(text, null, " | "));

		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
		// The licensed text must appear past index 0 to set status 4.
		if (text.indexOf(LicensedDetect) > 0)
			mItem.Status = 4;
		int start = text.indexOf(DescriptionLineBefore);
		if (start >= 0) {
			// The synopsis is the first <p>...</p> after the id="synopsis" marker.
			String value = getLineValueSB(text, DescriptionLineBefore, "<p>", "</p>", start);
			if (value != null) {
				mItem.setDescription(value);
			}
		}
			
		start = text.indexOf(ChapterLinkUniq);
		// No end bound is used: every occurrence of the icon prefix across the whole page is read
		// as one chapter row.
		while (start >= 0) {
			String lnk = getLineValueSB(text, ChapterLinkUniq, "href=\"", "\"", start);	
			String title = getLineValueSB(text, ChapterLinkUniq, "class=\"chapter_series\">", "</span>", start);
			// The link is used exactly as found in the href, both for the folder name and as the
			// chapter link.
			String dir = mItem.Directory + getPageName(lnk);
			if (mItem.getChapterBy(title, lnk, dir) == null) {	
				BaseChapterItem chItem = mItem.createChapterItem();
				chItem.setTitle(title);
				chItem.setLinkDir(lnk);
				chItem.setStoreDir(dir);
				mItem.Chapters.add(chItem);
				ch_adds.add(chItem);
			}
			start += ChapterLinkUniq.length();
			start = text.indexOf(ChapterLinkUniq, start);
		}
		int offset = 0;
		// As in the other parsers, the last chapter added gets time and earlier ones get later
		// dates. Three new chapters get time+2, time+1 and time.
		for (int i=ch_adds.size()-1; i >= 0; i--) {
			BaseChapterItem ch_item = ch_adds.get(i);
			ch_item.setDate(time + offset);
			offset++;
		}
		return true;
	}

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text) {
		ArrayList<String> pages = new ArrayList<String>();
		// An empty prefix and suffix keep the option values as they are; they are made absolute
		// against HOST when added below.
		getPagesList(text, pages, ChapterPagesUniq, ChapterPagesToken1, ChapterPagesToken2, "</select>", "", "");		
		String main_img = getPageImageFromString(text, chItem.linkDir);
		
		// Without an image no pages are added and false is returned.
		if (main_img != null) {
			for (String addImg : pages) {		
				
				chItem.addPage(main_img, GlobalLinksUtils.getAbsolutLink(addImg, HOST));
				main_img = "";
			}
			return true;
		}
		return false;
	}
	
	private static final String DescriptionLineBefore =  "id=\"synopsis\"";
	private static final String ChapterLinkUniq =  "src=\"images/icons/ddl";
	private static final String ChapterPagesUniq =  "id=\"page\"";
	private static final String ChapterPagesToken1 = "value=\"";
	private static final String ChapterPagesToken2 = "\"";
	private static final String ChapterPageLineBefore = "<img src=\"http://lecture.anime-story.com/";
	private static final String ChapterPageToken1 = "<img src=\"";
	private static final String ChapterPageToken2 = "\"";	
	private static final String LicensedDetect =  "<b>plus disponible</b>";
	
	   protected String getPageImageFromString(StringBuilder text, String pageLink) {
		   // Searches from the start for an img whose src begins with the reading address and
		   // returns that src unchanged.
		   String img_link = this.getLineValueSB(text, ChapterPageLineBefore, ChapterPageToken1, ChapterPageToken2, 0);
		   return img_link;
	   }

		@Override
		public String getLanguage() {
			return "FR";
		}
		
	    @Override
		public MangaTestTemplate getTestTemplate() {
	        // Expected values for the parser test on one sample manga, including the cover link
	        // and at least 7 chapters.
	        return new MangaTestTemplate() {{
	            	title = "Akame ga Kiru!"; 
	            	author = "Takahiro";
	            	mangaLink = "http://www.anime-story.com/mangas/akamegakiru/";
	            	genres = true;
	            	summary = true;
	            	cover = "http://www.anime-story.com/images/mangas/akamegakiru.jpg";
	            	rating = 1;
	            	status = 1;
	            	readRightToLeft = true;
	            	minChapters = 7;
	        }};
	    }
}
