/*
 * Parses one site's manga and chapter HTML into BaseMangaItem and BaseChapterItem objects, and its
 * protected constructor lets subclasses reuse that parsing. The stream overload joins all lines
 * into one buffer for the StringBuilder overload. That overload reads the description near the
 * chapter block and walks each chapter anchor. Chapter pages come from the pagination block, with
 * the main image URL resolved against the chapter link.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.HtmlUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserMangaEdenEn extends ParserClass {
	public static final String DIRECTORY_NAME = "mangaedenEn";
	public static final String DIRECTORY = ParserClass.AppDirectory + DIRECTORY_NAME+"/";
	public static final String TITLE = "MangaEden English";
	public final static String HOST = "http://www.mangaeden.com/";
	public final static String CATALOG = "assets://mangaedenEn.dump";
	public final static long ID = 9472L;
	
    public String getPublicCatalog() {
    	return "http://www.mangaeden.com/en-directory/";
    }
    
	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}
		
	public ParserMangaEdenEn(int imageId) {
		super(TITLE, CATALOG, DIRECTORY, HOST,"http://cdn.mangaeden.com/mangasimg/", ID,imageId);
		hostDump = HOST+"en-manga/";
	}

	protected ParserMangaEdenEn(String title, String catalog, String directory,
			String host, String COVER_HOST, long id,int imageId) {
		super(title, catalog, directory, host, COVER_HOST, id,imageId);
		// This constructor also builds hostDump from this class's HOST, not from the host
		// argument, so a subclass resets hostDump afterwards.
		hostDump = HOST+"en-manga/";
	}
	
	@Override
	protected MangaItems GetMangaListFromString(BufferedReader buffreader) {
		return null;
	}
	
	public void setCookieContent(HttpURLConnection httpConnection) {
		// Only sets a desktop browser User-Agent header; no cookie is added.
		httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13");
    }
	
	private static final String MangaDescriptionUniq = "id=\"chapterBlocks\"";
	private static final String MangaDescriptionToken1 = "<p>";
	private static final String MangaDescriptionToken2 = "</p>";
	
	private static final String ChapterLinkUniq = "class=\"chapterLink\"";
	private static final String ChapterLinkToken1 = "href=\"";
	private static final String ChapterLinkToken2 = "\"";	
	private static final String ChapterImageUniq = "id=\"mainImg\"";
	private static final String ChapterImageToken1 = "src=\"";
	private static final String ChapterImageToken2 = "\"";
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem,
			BufferedReader buffreader, ArrayList<String> mangasLinkList) {
		Boolean result = false;
		try {
			StringBuilder str = new StringBuilder();
			String line; 
			// Lines are joined with no separator into one buffer; an IOException gives false.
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
		if (needTitleSet) mItem.setTitle(getFromTitleSB(str, null," - "));
		
		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
		
		int pos = str.indexOf(MangaDescriptionUniq);
		if (pos >= 0) {
			// The description is the last <p> before the chapter block, taken only when it comes
			// after the last <hr> before that block. If no <p> precedes the block, start < pos
			// fails and nothing is set.
			int start = str.lastIndexOf("<hr",pos);
			pos = str.lastIndexOf("<p>",pos);			
			
			if (start < pos) {
				String value = getLineValueSB(str,MangaDescriptionToken1,MangaDescriptionToken1,MangaDescriptionToken2,pos);
				if (value != null) mItem.setDescription(value);
			}
		}
		
		pos = str.indexOf(ChapterLinkUniq);
		while (pos > 0) {
						
			// Each match of the chapterLink class is inside an anchor tag, so pos backs up to that
			// <a before reading href.
			pos = str.lastIndexOf("<a",pos);
			String link = getLineValueSB(str, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2, pos);
			if (link == null) break;
			pos += ChapterLinkUniq.length();
			// From the anchor start, skipping the marker length and finding the next > reaches the
			// end of the opening tag. The title is the text from there up to </a>.
			pos = str.indexOf(">",pos);
			int end = str.indexOf("</a>", pos);
			if ((pos < 0) || (end < 0)) break;
			pos++;
			String title = str.substring(pos,end).replace("</span>", " </span>");
			// Keeps a space between title parts separated by </span>
			title = HtmlUtils.unescape(GlobalStringUtils.fromHtmlToString(title));
			title = title.trim();
			
			link = getAbsolutLink(link,host);
			String dir = GlobalLinksUtils.delPathSlash(mItem.Directory) + GlobalLinksUtils.getPathDeepBy(link,2);
			
			if (mItem.getChapterBy(title, link, dir) == null) {
				BaseChapterItem chItem = mItem.createChapterItem();
				chItem.setTitle(title);
				chItem.setLinkDir(link);
				chItem.setStoreDir(dir);
				mItem.Chapters.add(chItem);
				
				ch_adds.add(chItem);
			}
			
			// The next search starts at the beginning of the current title, which is past this
			// anchor's marker, so each chapter is visited once.
			pos = str.indexOf(ChapterLinkUniq,pos);
		}
		
		// New chapters are stamped backwards: with two new chapters, the second gets time and the
		// first gets time+1 milliseconds.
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
		getPagesList(str,pages," class=\"pagination","href=\"","\"","</div>","","");
		
		// When at least two links are collected, the first and last links of the pagination block
		// are dropped. For example, twelve collected links leave ten pages.
		if (pages.size() > 1) {
			pages.remove(0);
			pages.remove(pages.size()-1);
		}
		
		String mainImg = getPageImageFromString(str, chItem.linkDir);

		// When mainImg is null, no pages are added. Otherwise only the first page gets the image
		// URL, and each page link is resolved against the chapter link.
		if (mainImg != null) {
			for (String page_link: pages) {			
				chItem.addPage(mainImg, GlobalLinksUtils.getAbsolutTrueUrl(chItem.linkDir, page_link));
				mainImg = "";
			}
		}
		
		
		return true;
	}

	
	@Override
	protected String getPageImageFromString(StringBuilder str, String pageLink) {
		// The src of the first mainImg element is resolved against pageLink, which is the chapter
		// link, instead of host.
		String res = GlobalLinksUtils.getAbsolutTrueUrl(pageLink, getLineValueSB(str, ChapterImageUniq, ChapterImageToken1,ChapterImageToken2, 0));
		return res;
	}

	@Override
	public String getLanguage() {
		return "EN";
	}

	@Override
	public MangaTestTemplate getTestTemplate() {
		return new MangaTestTemplate() {
		{
			title = "Fairy Tail";
			author = "MASHIMA Hiro";
			mangaLink = "http://www.mangaeden.com/en-manga/fairy-tail/";
			genres = true;
			summary = true;
			cover = "http://cdn.mangaeden.com/mangasimg/16/16ce1af742827a7ce506dc585a5893ba97e6d04f40f81785d3ab6e00.png";
			rating = 1;
			status = 1;
			readRightToLeft = true;
			minChapters = 330;
		}};
	}
}
