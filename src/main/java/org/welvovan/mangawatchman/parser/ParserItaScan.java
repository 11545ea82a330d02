/*
 * Parses an Italian manga site. A line-by-line scan of a manga page extracts the title,
 * description and chapter links. A chapter page's HTML yields the list of page links and the image
 * of the current page. Chapter links are read only between a start marker and the closing article
 * tag, tracked by a flag that each line updates after the chapter check. Newly added chapters get
 * synthetic dates, and requests carry a fixed User-Agent and a Referer of the site root.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.HtmlUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

public class ParserItaScan extends ParserClass {

	public static final String TITLE = "itaScan.info";
	public static final String HOST = "http://www.itascan.info/";
	public static final String CATALOG = "assets://itascan.dump";
	public static final String DIRECTORY_NAME = "itascan";
	public static final String DIRECTORY = AppDirectory+DIRECTORY_NAME+"/";
	public static final long ID = 16640;
	/** <!-- Capitolo */
	public static final String ChapterLineBefore = "<!-- Capitolo";
	/** href=" */
	public static final String ChapterLinkToken1 = "href=\"";
	/** " */
	public static final String ChapterLinkToken2 = "\"";
	/** > */
	public static final String ChapterTitleToken1 = ">";
	/** </a> */
	public static final String ChapterTitleToken2 = "</a>";
	/** <div style="min-height */
	public static final String DescriptionUniq = "<div style=\"min-height";
	private static final String ChapterImagesLineBefore = "<select name=\"task\"";
	private static final String ChapterImagesLinkToken1 = "value=\"";
	private static final String ChapterImagesLinkToken2 = "\"";
	private static final String START_SECT_CHAPTERS = "sopra20";
	private static final String END_SECT_CHAPTERS = "</article>";
	
	private static final String ChapterImageToken1 ="src=\"";
	private static final String ChapterImageToken2 ="\"";
	//id="image"
	private static final String ChapterImageUniq = "id=\"image\"";
	
	public ParserItaScan(int image_id) {
		// Both host arguments are the site root, and rating sort and the YQL proxy are turned off
		// for this site.
		super(TITLE, CATALOG, DIRECTORY, HOST, HOST, ID, image_id);
		useRatingSort = false;
		allowYQLProxy = false;
	}
	
	public String getDirectoryName(){
		return DIRECTORY_NAME;
	};
	@Override
	public String getPublicCatalog(){
		return "http://itascan.info/directory/";
	};	

	@Override
	protected
	Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader,ArrayList<String> chapters){
		String line;
		long time = System.currentTimeMillis();
		// Set by a line containing the start marker. That check runs after the chapter test, so a
		// chapter comment on the marker's own line is not read.
		boolean isSectChapters = false;
		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>(); 
		try {
			while((line = reader.readLine())!= null){
				// This message marks a manga the site does not have, so parsing stops with false.
				if(line.contains("Manga non presente nei nostri database!"))
					return false;
				mangaComleteReadLine(mItem, line,reader);

				if(needTitleSet && line.contains("<title>"))
				{
					mItem.setTitle(getFromTitle(line, null, " Manga - "));	
				}
				if(line.contains(DescriptionUniq)){
					// The description text is the line after the marker, with <br /> turned into
					// newlines before unescaping. continue skips the chapter and section checks
					// for that line.
					line  = reader.readLine();
					mItem.setDescription(HtmlUtils.unescape(line.replace("<br />", "\n")).trim());
					continue;
				}
				if(isSectChapters && line.contains(ChapterLineBefore)){
					// The anchor sits three lines below the chapter comment. Two lines are skipped
					// unseen, and neither mangaComleteReadLine nor the section checks see them, so
					// the third line can be parsed for both href and anchor text.
					reader.readLine();
					reader.readLine();
					line  = reader.readLine();
					String value = getLineValue(line, ChapterLinkToken1,ChapterLinkToken1, ChapterLinkToken2);
					if(value != null){
						value = getAbsolutLink(value, host);
						String title   = getLineValue(line, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2);
						// The manga directory with a trailing slash, plus the page name taken from
						// the absolute link.
						String dir     = GlobalLinksUtils.addPathSlash(mItem.Directory) + getPageName(value);
						// Anchors without title text are dropped, and a chapter that getChapterBy
						// already matches is not added again.
						if(title!=null && mItem.getChapterBy(title, value, dir)==null)
						{
							BaseChapterItem chItem = mItem.createChapterItem();
							chItem.setTitle(title);
							chItem.setLinkDir(value);
							chItem.setStoreDir(dir);
							mItem.Chapters.add(chItem);
							ch_adds.add(chItem);
						}	
					}
				};
				if(isSectChapters && line.contains(END_SECT_CHAPTERS)){
					isSectChapters =false;
				};
				if(line.contains(START_SECT_CHAPTERS)){
					isSectChapters =true;
				};
				
			}
			//data generator
			int j = 0;
			// Dates count up from the last added chapter. With three new chapters and time T, the
			// third gets T, the second T+1 and the first T+2, so chapters higher on the page get
			// later dates.
			for(int i=ch_adds.size()-1; i >=0 ; i--){
				BaseChapterItem ch_item = ch_adds.get(i);
				ch_item.setDate(time+j);
				j++;
			}

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	@Override
	protected 
	boolean getChapterCompleteFromString(BaseChapterItem ch,StringBuilder html){
		ArrayList<String> pages = new ArrayList<String>();
		// The chapter's own link is the first page. getPagesList then receives the selector
		// marker, the value tokens, the closing select tag and HOST to collect the others.
		pages.add(ch.linkDir);
		getPagesList(html,pages, ChapterImagesLineBefore,ChapterImagesLinkToken1,
				ChapterImagesLinkToken2,"</select>",HOST,"");
		String pageImage = getPageImageFromString(html,ch.linkDir);
		// Only the first page gets the image found in this HTML, which is the chapter link's own
		// page. The others get an empty image. If no image is found, no pages are added and false
		// is returned.
		if(pageImage != null){
			for(String page:pages){
				ch.addPage(pageImage, page);
				pageImage = "";
			}
		}else{
			return false;
		}
		return true;		
	}

	protected
	String   getPageImageFromString(StringBuilder html,String link){
		// The src value after the first id="image" marker, searched from offset 0, made absolute
		// against the host.
		String value = getLineValueSB(html,ChapterImageUniq,ChapterImageToken1,ChapterImageToken2,0);
		return getAbsolutLink(value, host);
	}

	public void setCookieContent(HttpURLConnection httpConnection)
    {
		// Every request from this parser carries this fixed User-Agent and a Referer of the site
		// root.
		httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13");
		httpConnection.setRequestProperty("Referer", HOST);
    }	
	
	
	public String getLanguage(){
		return "IT";
	}
}
