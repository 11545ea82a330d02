/*
 * Parses a Russian manga site. The reader overload takes the title from the first <h2> line when
 * needed, joins the whole page into one string and hands it to the StringBuilder overload. That
 * overload pulls the description and the chapter list. With no list, it takes one chapter from a
 * button link and titles it with the manga's own title. On a chapter page, script data gives an
 * image directory and an image array, from which page URLs are built.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserManga24 extends ParserClass {
	
	public static final String TITLE = "Manga24.ru";
	public static final String HOST = "http://manga24.ru";
	public static final String CATALOG = "assets://manga24.dump";
	
	public static final String DIRECTORY_NAME = "manga24";
	public static final String DIRECTORY = AppDirectory+DIRECTORY_NAME+"/";
	public static final long   ID = 256;
	
	
	/** <h2> */
	private static final String TitleToken1 =  "<h2>";
	/** </h2> */
	private static final String TitleToken2 =  "</h2>";
	/** href=" */
	private static final String ChapterLinkToken1 =  "href=\"";
	/** " */
	private static final String ChapterLinkToken2 =  "\"";
	/** images: [[ */
	private static final String ChapterImagesToken1 =  "images: [[";
	/** ]],  */
	private static final String ChapterImagesToken2 =  "]],";
	/** dir: "*/
	private static final String ChapterImageHostToken1 =  "dir: \"";
	/** ", */
	private static final String ChapterImageHostToken2 =  "\",";
	
	/** ">*/
	private static final String ChapterTitleToken1 =  "\">";
	/** </a>*/
	private static final String ChapterTitleToken2 =  "</a>";
	/** class="chapter-info" */
	private static final String ChapterUniq = "class=\"chapter-info\"";
	/** class="chapters */
	private static final String ChaptersUniq = "class=\"chapters";
	/** class="manga-description" */
	private static final String MangaDesciptionLineBefore = "class=\"manga-description\"";

	public ParserManga24(int image_id) {
		// The catalog address is the host followed by /catalog.
		super(TITLE, CATALOG, DIRECTORY, HOST, HOST+"/catalog", ID, image_id);
		useRatingSort = false;
	}
	
	@Override
	public String getPublicCatalog(){
		return "http://manga24.ru/all/";
	};	
	
	public String getDirectoryName(){
		return DIRECTORY_NAME;
	};	
	
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader,ArrayList<String> chapters){
		String line;
		try {
			StringBuilder html = new StringBuilder();
			while((line = reader.readLine())!= null){
				mangaComleteReadLine(mItem, line,reader);
				// needTitleSet is cleared after the first match, so only the first <h2> line sets
				// the title, and later parses on this instance skip it.
				if(needTitleSet && line.contains(TitleToken1)){
					mItem.setTitle(getLineValue(line, TitleToken1,TitleToken1,TitleToken2));
					needTitleSet = false;
				}
				// Lines are joined with no separator, so a marker split across two lines still
				// matches, and text from neighbouring lines runs together.
				html.append(line);
			}
			// The chapters list is not passed on. The overload gets null in its place.
			return getMangaCompleteFromString(mItem,html,null);
		} catch ( IOException error){
			error.printStackTrace();
			return false;
		}
	}
	
	
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem,StringBuilder html,ArrayList<String> chapters){
		long time             = System.currentTimeMillis();
		String   value;
		String   title;
		String   dir;
		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
		// The description is the first <p>…</p> found after the description marker.
		int index = html.indexOf(MangaDesciptionLineBefore);
		if(index >= 0){
			value = getLineValueSB(html, MangaDesciptionLineBefore, "<p>", "</p>",index); 
			if(value!=null)
				mItem.setDescription(value);
		}
		index = html.indexOf(ChaptersUniq);
		if(index >= 0){
			// Each step searches past the current chapter marker, and indexOf returning -1 ends
			// the loop.
			for(index = html.indexOf(ChapterUniq,index); index>0; index = html.indexOf(ChapterUniq,index+ChapterUniq.length())){
				// The title is the text of the first "> … </a> after the marker, and the link is
				// the first href after it.
				value  = getLineValueSB(html,ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2,index);
				title  = htmlToText(value);
				value  = getLineValueSB(html,ChapterLinkToken1, ChapterLinkToken1,ChapterLinkToken2,index);
				if(value != null){
					String link = getAbsolutLink(value, host);
					// The store directory joins the manga directory with the raw href, while the
					// link itself is made absolute against the host.
					dir   = mItem.Directory + value;
					if(mItem.getChapterBy(title, link, dir)==null){
						BaseChapterItem chItem = mItem.createChapterItem();
						chItem.setTitle(title);
						chItem.setLinkDir(link);
						chItem.setStoreDir(dir);
						mItem.Chapters.add(chItem);
						ch_adds.add(chItem);
					}
				}
			}
		}else{
			// No chapter list means the page is taken as a single chapter reached through its
			// button.
			index = html.indexOf("class=\"button\"");
			if(index>=0){
				// Backs up to the last > before the button class, and the first href after that
				// point is read.
				index = html.lastIndexOf(">",index);
				value  = getLineValueSB(html,ChapterLinkToken1, ChapterLinkToken1,ChapterLinkToken2,index);
				if(value != null){
					title = mItem.Title;
					String link = getAbsolutLink(value, host);
					dir   = mItem.Directory + value;
					if(mItem.getChapterBy(title, link, dir)==null){
						BaseChapterItem chItem = mItem.createChapterItem();
						chItem.setTitle(title);
						chItem.setLinkDir(link);
						chItem.setStoreDir(dir);
						mItem.Chapters.add(chItem);
						ch_adds.add(chItem);
					}
				}
			}
		}
		//data generator
		int j = 0;
		// Dates count up from the last added chapter. With two new chapters and time T, the second
		// gets T and the first T+1.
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
		// The image directory is the value between dir: " and ",.
		String host    = getLineValueSB(html, ChapterImageHostToken1,ChapterImageHostToken1,ChapterImageHostToken2,0);
		String images  = null;
		if(host != null)
			host = getAbsolutLink(host, ParserManga24.this.host).replace("\\", "");
		images = getLineValueSB(html, ChapterImagesToken1,ChapterImagesToken1,ChapterImagesToken2,0);		
		if(images != null && host != null){
			// Brackets and quotes are stripped to leave a flat comma list. For example,
			// [["x",1,2],["y",3,4]] becomes x,1,2,y,3,4, which gives the pages host+x and host+y.
			images    = images.replace("]","").replace("[","").replace("\"","");
			int    i  = 0;
			// only the first of every three entries is a page file name
			for(String page:images.split(",")){
				if(i==0)
					ch.addPage(host+page.trim(), "");
				i++;
				if(i==3)
					i =0;
			}
			// true is returned once both the directory and the array are found, however many pages
			// were added.
			result = true;
		}
		return result;
	}
	
	protected
	String   GetPageImageFromString(BufferedReader reader){
		return null;
	}

	public void setCookieContent(HttpURLConnection httpConnection)
    {
        // Every request from this parser sends this fixed User-Agent.
        httpConnection.setRequestProperty("User-Agent","Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
    }	


	public String getLanguage(){
		return "RU";
	}	

	@Override
	public MangaTestTemplate getTestTemplate(){
		// Expected values for one known manga on this site, including at least 330 chapters.
		return new MangaTestTemplate(){{
			this.title = "Fairy Tail"; 
			this.author = "MASHIMA Hiro";
			this.mangaLink = "http://manga24.ru/fairytail/"; 
			this.genres = true;
			this.summary = true;
			this.cover = "http://manga24.ru/catalog/fairytail.jpg";
			this.status = 1;
			this.readRightToLeft = true;
			this.minChapters = 330;
		}};
	}

}
