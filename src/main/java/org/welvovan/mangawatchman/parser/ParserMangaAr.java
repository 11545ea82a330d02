/*
 * Parses one site's Arabic-language manga page into a BaseMangaItem and its new chapters, and
 * parses chapter HTML into page links. Unlike buffer-based parsing, getMangaCompleteFromString
 * works on the reader line by line. A marker line means the wanted value is on the following line,
 * which is read at once. Page images come from getPageImageFromString and are attached to the
 * first page only.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserMangaAr extends ParserClass {
	public static final String TAG = "ParserMangaAr";
	public static final String DIRECTORY_NAME = "manga-ar";
	public static final String DIRECTORY = ParserClass.AppDirectory + DIRECTORY_NAME+"/";
	public static final String TITLE = "www.manga-ar.com";
	public final static String HOST = "http://manga-ar.com/";
	public final static String CATALOG = "assets://manga-ar.dump";
	public final static long ID = 8192L; 

	
    /**
     * Reports windows-1256, an Arabic code page, as the page encoding.
     */
    public String getEncoding() {
    	return "windows-1256";
    }
    
    public String getPublicCatalog() {
    	return HOST + "directory";    	
    }
    
	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}
		
	public ParserMangaAr(int imageId) {
		super(TITLE, CATALOG, DIRECTORY, HOST,HOST, ID,imageId);
		// Passes HOST as the cover host too, and switches off the YQL proxy flag for this site.
		allowYQLProxy = false;
	}
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem,
			BufferedReader buffreader, ArrayList<String> mangasLinkList) {
		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
		long time = System.currentTimeMillis();
		
		try {
			String line;
			while(((line = buffreader.readLine()) != null)) {
				mangaComleteReadLine(mItem, line, buffreader);
				if (needTitleSet) {
					if (line.contains("<title>")) {
						mItem.setTitle(getFromTitle(line,null," - "));
					}						
				}
				// The description is on the line after the marker, between <p> and </p>. continue
				// stops that consumed line from also being tested as a chapter row.
				if (line.contains(DescriptionLineBefore)) {
					line = buffreader.readLine();
					String value = getLineValue(line,DescriptionToken1,DescriptionToken1,DescriptionToken2);
					if (value != null) mItem.setDescription(value);
					continue;
				}
				if (line.contains(ChapterLineBefore)) {
					// A chapter row's link and title are on the line after the table cell marker.
					// The title is the text after the link's closing quote and bracket.
					line = buffreader.readLine();
					
					String link = getLineValue(line, ChapterLinkToken1, ChapterLinkToken1,ChapterLinkToken2);
					String title = getLineValueAfterUniq(line, ChapterLinkToken1, ChapterTitleToken1,ChapterTitleToken2);		
					// The store directory is the link's directory name at depth 1, appended to the
					// manga directory with a trailing slash.
					String dir = GlobalLinksUtils.addPathSlash(mItem.Directory+GlobalLinksUtils.getPathDeepBy(GlobalLinksUtils.getDirName(link),1));
					
					if ((link == null) || (title == null)) continue;
					
					boolean chNeedAdd = (mItem.getChapterBy(title, link, dir) == null);
					
					if (chNeedAdd) {
						BaseChapterItem chItem = mItem.createChapterItem();
						chItem.setTitle(title);
						chItem.setLinkDir(link);
						chItem.setStoreDir(dir);
						mItem.Chapters.add(chItem);
						ch_adds.add(chItem);
					}						
				}
			}
			
			// The last new chapter gets time and each earlier one gets one more millisecond, so n
			// new chapters span time to time+n-1.
			int offset = 0;
			for (int i=ch_adds.size()-1; i >= 0; i--) {
				BaseChapterItem ch_item = ch_adds.get(i);
				ch_item.setDate(offset+time);
		    	offset++;
			}
		
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem,
			StringBuilder str) {
		
		ArrayList<String> pages = new ArrayList<String>();
		String mainDir = GlobalLinksUtils.getDirName(chItem.linkDir);
		// Collects option values inside the class="page"> block up to </select>, passing the
		// chapter link's directory plus a slash. The links are used as returned, without
		// getAbsolutLink.
		getPagesList(str,pages,ChapterPagesUniq,ChapterPagesToken1,ChapterPagesToken2,"</select>", mainDir+"/","");
		String mainImg = getPageImageFromString(str, chItem.linkDir);

		
		for (String page_link: pages) {			
			// The first page carries the parsed image URL; later ones get an empty string.
			chItem.addPage(mainImg, page_link);
			mainImg = "";
		}
		
		return true;
	}

	private static final String ChapterPagesUniq = "class=\"page\">";
	private static final String ChapterPagesToken1 = "value='";
	private static final String ChapterPagesToken2 = "'";

	private static final String ImageLineBefore = "id=\"PagePhoto\"";
	private static final String ImageToken1 = "src=\"";
	private static final String ImageToken2 = "\"";
	
	@Override
	protected String getPageImageFromString(StringBuilder str, String pageLink) {
		// pageLink is ignored. The src of the first PagePhoto element is read from the start of
		// the buffer and made absolute against host.
		String link = getLineValueSB(str, ImageLineBefore, ImageToken1,ImageToken2, 0);
		return getAbsolutLink(link, host);
		
	}

	private static final String ChapterLineBefore = "<td style=\"text-align: left;\">";
	/**
	 * Arabic marker text that comes just before the description paragraph line.
	 */
	private static final String DescriptionLineBefore = "القصة";
	private static final String DescriptionToken1 = "<p>";
	private static final String DescriptionToken2 = "</p>";
	private static final String ChapterLinkToken1 = "<a href=\"";
	private static final String ChapterLinkToken2 = "\">";			
	private static final String ChapterTitleToken1 = "\">"; 
	private static final String ChapterTitleToken2 = "</a>";

	@Override
	public String getLanguage() {
		return "ARA";
	}

	@Override
	public MangaTestTemplate getTestTemplate() {
		return new MangaTestTemplate() {
		{
			title = "Fairy Tail";
			author = "MASHIMA Hiro";
			mangaLink = "http://manga-ar.com/Fairy%20Tail/";
			genres = true;
			summary = true;
			cover = "http://manga-ar.com/upload/seriesphoto/1323257032.JPG";
			rating = 1;
			status = 1;
			readRightToLeft = true;
			minChapters = 330;
		}};
	}
	
}
