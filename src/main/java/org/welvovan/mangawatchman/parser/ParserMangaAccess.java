/*
 * Parses one site's manga page and chapter pages into BaseMangaItem and BaseChapterItem objects.
 * The stream overload of getMangaCompleteFromString flattens the response into one buffer and
 * hands it to the StringBuilder overload, which finds the title, description and chapter links by
 * searching for markers. getChapterCompleteFromString collects page links and pairs the first one
 * with the image URL from getPageImageFromString.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserMangaAccess extends ParserClass {
	public static final String TAG = "ParserMangaAccess";
	public static final String DIRECTORY_NAME = "manga_access";
	public static final String DIRECTORY = ParserClass.AppDirectory + DIRECTORY_NAME+"/";
	public static final String TITLE = "STARKANA";
	public final static String HOST = "http://www.starkana.com";
	public final static String CATALOG = "assets://manga_access.dump";
	public final static long ID = 10240L;
	
	static String coverBaseHost = "http://www.starkana.com/upload/thumbs/default_eyeshield21.jpg";
	
    public String getPublicCatalog() {
    	return "http://www.starkana.com/manga/list";
    }
    
	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}
		
	public ParserMangaAccess(int imageId) {
		super(TITLE, CATALOG, DIRECTORY, HOST, coverBaseHost, ID,imageId);
		// Turns off rating sort and gives the base class a query suffix through mangaUriPostfix.
		useRatingSort = false;
		mangaUriPostfix = "?mature_confirm=1";
	}
	
	@Override
	public String getLanguage() {
		return "EN";
	}
	
	@Override
	protected MangaItems GetMangaListFromString(BufferedReader buffreader) {
		return null;
	}
	
	private static final String MangaDescriptionLineBefore = ">Summary:<";
	
	private static final String ChptersLineBefore = "class=\"download-link\"";
	private static final String ChapterLinkToken1 = "href=\"";
	private static final String ChapterLinkToken2 = "\"";
	
	private static final String ChapterTitleToken1 = "\">"; 
	private static final String ChapterTitleToken2 = "</a>";
	
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem,
			BufferedReader buffreader, ArrayList<String> mangasLinkList) {
		// Each line goes to mangaComleteReadLine first. The lines are then joined with no
		// separator into one flat buffer. An IOException yields false rather than a partial parse.
		Boolean result = false;
		try {
			StringBuilder str = new StringBuilder();
			String line; 
			while( ((line = buffreader.readLine()) != null) ) {
				mangaComleteReadLine(mItem, line, buffreader);
				str.append(line);
			}
			result = getMangaCompleteFromString(mItem, str, null);
	    }
	    catch (IOException e) {
		    e.printStackTrace();
	        result = false;
		}		
		
		return result;
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem,
			StringBuilder str, ArrayList<String> mangasLinkList) {
		
		long time = System.currentTimeMillis();
		
		if (needTitleSet) mItem.setTitle(getFromTitleSB(str, null," &lt; "));
		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
		
		//Description
		int pos = str.indexOf(MangaDescriptionLineBefore);
		if (pos >= 0) {
			String value = getLineValueSB(str,MangaDescriptionLineBefore,"<div>","</div>",pos);
			if (value != null) mItem.setDescription(value);
		}
		
		// With no summary marker, pos is -1, which indexOf treats as 0, so chapters are searched
		// from the start of the buffer. Otherwise the search starts at the summary.
		pos = str.indexOf(ChptersLineBefore, pos);
		while ((pos >= 0)) { 
			String link = getLineValueSB(str, ChapterLinkToken1, ChapterLinkToken1,ChapterLinkToken2,pos);
			String title = getLineValueSB(str, ChapterTitleToken1, ChapterTitleToken1,ChapterTitleToken2,pos);
			// A missing link or title ends the whole scan rather than skipping one chapter.
			if ((link == null) || (title == null)) break;
			link = getAbsolutLink(link, host);
			String dir = mItem.Directory + getPageName(link);
			
			
			if (mItem.getChapterBy(title,link,dir) == null) {
				BaseChapterItem chItem = mItem.createChapterItem();
				chItem.setTitle(title);
				chItem.setLinkDir(link);
				chItem.setStoreDir(dir);
				
				mItem.Chapters.add(chItem);
				ch_adds.add(chItem);
			}
			
			// Stepping past the marker makes indexOf find the next chapter instead of the same one
			// again.
			pos+= ChptersLineBefore.length();
			pos = str.indexOf(ChptersLineBefore, pos);
		}
		
		// New chapters are stamped counting back from the last one found. With three new chapters,
		// the third gets time, the second time+1 and the first time+2 milliseconds.
		int offset = 0;
		for (int i=ch_adds.size()-1; i >= 0; i--) {
			BaseChapterItem ch_item = ch_adds.get(i);
			ch_item.setDate(offset+time);
	    	offset++;
		}
		
		return true;
	}

	
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem,
			StringBuilder str) {
		
		ArrayList<String> pages = new ArrayList<String>();
		getPagesList(str,pages,ChapterPagesLineBefore,ChapterPagesToken1,ChapterPagesToken2,"</select>","","");
		String mainImg = getPageImageFromString(str, chItem.linkDir);

		
		for (String page_link: pages) {			
			// Only the first page gets the image URL parsed from this HTML; each later page gets
			// an empty string.
			chItem.addPage(mainImg, getAbsolutLink(page_link, host));
			mainImg = "";
		}
		
		return true;
	}

	private static final String ChapterPagesLineBefore = " id=\"page_switch\"";
	private static final String ChapterPagesToken1 = "value=\"";
	private static final String ChapterPagesToken2 = "\"";

	private static final String ChapterImageLineBefore = "id=\"pic\"";
	private static final String ChapterImageToken1 = "src=\"";
	private static final String ChapterImageToken2 = "\"";
	
	@Override
	protected String getPageImageFromString(StringBuilder str, String pageLink) {
		// pageLink is ignored. The src of the first id="pic" element is read from the start of the
		// buffer and made absolute against host.
		String link = getLineValueSB(str, ChapterImageLineBefore, ChapterImageToken1,ChapterImageToken2, 0);
		return getAbsolutLink(link, host);
	}

	@Override
	public MangaTestTemplate getTestTemplate() {
		// Expected parse results for one known title, used by the parser tests, such as at least
		// 330 chapters.
		return new MangaTestTemplate() {
		{
			title = "Fairy Tail";
			author = "Mashima Hiro";
			mangaLink = "https://starkana.org/manga/F/Fairy_Tail";
			genres = true;
			summary = true;
			cover = "https://starkana.org/upload/thumbs/default_fairytail.jpg";
			rating = 1;
			status = 1;
			readRightToLeft = true;
			minChapters = 330;
		}};
	}

}
