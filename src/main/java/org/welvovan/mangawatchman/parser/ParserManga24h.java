/*
 * Parses a Vietnamese manga site. The reader overload joins all lines into one string. The
 * StringBuilder overload sets the title from the page title, then reads every href between the
 * chapter table marker and the next closing table tag as a chapter. A chapter page lists its
 * images in a single-quoted, bar-separated string inside a load function, and each piece becomes a
 * page. Requests carry a 20-second connect timeout and fixed browser headers.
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

public class ParserManga24h extends ParserClass {
	
	public static final String TITLE = "Manga24h.com";
	public static final String HOST = "http://manga24h.com/";
	public static final String CATALOG = "assets://manga24h.dump";
	public static final String DIRECTORY_NAME = "manga24h";
	public static final String DIRECTORY = AppDirectory+DIRECTORY_NAME+"/";
	public static final long ID = 16896;
	/** <p> */
	public static final String DescriptionLineBefore = "<p>";
	/** href=" */
	public static final String ChapterLinkToken1 = "href=\"";
	/** " */
	public static final String ChapterLinkToken2 = "\"";
	/** > */
	public static final String ChapterTitleToken1 = ">";
	/** </ */
	public static final String ChapterTitleToken2 = "</";
	/** table_manga */
	public static final String ChaptersStart = "table_manga";
	/** </table> */
	public static final String ChaptersEnd   = "</table>";
	
	private static final String ChapterImageUniq = "<div id=\"image\"";
	/** src=" */
	private static final String ChapterImageToken1 = "src=\"";
	/** " */
	private static final String ChapterImageToken2 = "\"";
	/* src=" */
	private static final String ChapterImagesLinkToken1 = "src=\"";
	/* " */
	private static final String ChapterImagesLinkToken2 = "\"";

	public ParserManga24h(int image_id) {
		super(TITLE, CATALOG, DIRECTORY, HOST, HOST, ID, image_id);
	}

	@Override
	public String getDirectoryName(){
		return DIRECTORY_NAME;
	};
	@Override
	public String getPublicCatalog(){
		return "http://manga24h.com/";
	};	
	
	@Override
	protected
	Boolean getMangaCompleteFromString(BaseMangaItem mItem,BufferedReader reader,ArrayList<String> chapters){
		String line;
		try {
			StringBuilder html = new StringBuilder();
			while((line = reader.readLine())!= null){
				mangaComleteReadLine(mItem, line,reader);
				// Lines are joined without separators before the whole page is parsed at once.
				html.append(line);
			}
			// The chapters list is not passed on. The overload gets null in its place.
			return getMangaCompleteFromString(mItem,html,null);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	protected
	Boolean getMangaCompleteFromString(BaseMangaItem mItem,StringBuilder html,ArrayList<String> chapters){
		long   time  = System.currentTimeMillis();
		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
		if(needTitleSet)
			mItem.setTitle(getFromTitleSB(html, null, " - "));
		int index = html.indexOf(ChaptersStart);
		// The test is > 0 rather than >= 0, so a marker at offset 0 counts as missing.
		if(index >0)
		{
			// If no closing table follows, end is -1, index < end fails at once, and no chapters
			// are read.
			int end = html.indexOf(ChaptersEnd,index);
			for(index = html.indexOf(ChapterLinkToken1,index);index >0 && index < end; index = html.indexOf(ChapterLinkToken1,index+ChapterLinkToken1.length())){
				String link   = getLineValueSB(html, ChapterLinkToken1,ChapterLinkToken1,ChapterLinkToken2,index);
				// The text from the first > after the href up to the next </, which is normally
				// the anchor text.
				String title  = getLineValueSB(html,ChapterTitleToken1,ChapterTitleToken1,ChapterTitleToken2,index);
				link = getAbsolutLink(link, HOST);
				String dir     = GlobalLinksUtils.addPathSlash(mItem.Directory) + getPageName(link);
				// Anchors without title text are dropped, and a chapter that getChapterBy already
				// matches is not added again.
				if(title!=null && mItem.getChapterBy(title, link, dir)==null)
				{
					BaseChapterItem chItem = mItem.createChapterItem();
					chItem.setTitle(title);
					chItem.setLinkDir(link);
					chItem.setStoreDir(dir);
					mItem.Chapters.add(chItem);
					ch_adds.add(chItem);
				}
			}
		}
		//data generator
		int j = 0;
		// Dates count up from the last added chapter. With three new chapters and time T, the
		// third gets T and the first T+2, so chapters higher in the table get later dates.
		for(int i=ch_adds.size()-1; i >=0 ; i--){
			BaseChapterItem ch_item = ch_adds.get(i);
			ch_item.setDate(time+j);
			j++;
		}
		return true;
	}
	
	
	@Override
	protected 
	boolean getChapterCompleteFromString(BaseChapterItem ch,StringBuilder html){
		boolean result = false;
		// The image list is the first single-quoted string after "function load()". For example,
		// 'a.jpg| |b.jpg' yields the pages a.jpg and b.jpg, and the blank middle piece is skipped
		// after trimming.
		String value = getLineValueSB(html,"function load()","'","'",0);
		if(value != null){
			// The bar sits in a character class so it is matched literally instead of as regex
			// alternation.
			for(String link : value.split("[|]")){
				link = link.trim();
				if(link.length() != 0){
					ch.addPage(link, "");
				}
			}
			// true is returned once the quoted list is found, even if every piece was blank.
			result = true;
		}
		return result;
	}
	
	public void setCookieContent(HttpURLConnection httpConnection)
    {
		// The connect timeout is 20000 ms, that is 20 seconds, set alongside the fixed headers
		// below on each connection passed in.
		httpConnection.setConnectTimeout (20000);
		httpConnection.setRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		httpConnection.setRequestProperty("Accept-Charset","windows-1251,utf-8;q=0.7,*;q=0.3");
		httpConnection.setRequestProperty("Accept-Encoding","gzip,deflate,sdch");
		httpConnection.setRequestProperty("Cookie","location.href");
		httpConnection.setRequestProperty("User-Agent","Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_3) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.78 Safari/535.11");
    }	

	public String getLanguage(){
		return "VIE";
	}	
	
	@Override
	public MangaTestTemplate getTestTemplate(){
		return new MangaTestTemplate(){{
			this.title = "Fairy Tail"; 
			this.author = "Hiro Mashima";
			this.mangaLink = "http://manga24h.com/66/Fairy-Tail.html"; 
			this.genres = true;
			this.summary = true;
			this.cover = "https://lh3.googleusercontent.com/-uGQ-bCIgHlg/UUxaRyqXV2I/AAAAAAAA_i4/guVpwU6Ai5I/s512/fairy-tail-3270599.jpg";
			this.rating = 1;
			this.status = 1;
			this.minChapters = 332;
		}};
	}

}
