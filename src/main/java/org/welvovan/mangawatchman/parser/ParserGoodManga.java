/*
 * Parses one manga source in two steps. The manga page gives the title, the description and the
 * link to a separate chapter-list page, which is kept in the MangaChaptersLink field.
 * afterMangaComplete then fetches that page over HTTP and reads chapters from its chapter select.
 * So getMangaCompleteFromString has to run before afterMangaComplete on the same instance, and the
 * field is state shared between those calls. For a chapter, page links come from the select after
 * id="asset_2". Each link is made absolute, and only the first page gets the image from the manga
 * viewer.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserGoodManga extends ParserClass {
	public static final String HOST = "http://www.goodmanga.net/";
	public static final String CATALOG = "assets://goodmanga.dump";
	public static final String DIRECTORY_NAME = "goodmanga";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String TITLE = "GOOD MANGA";
	private static final String TAG = "ParserGoodManga";
	public static final long ID = 5120L;
	
	/**
	 * The description runs from this span up to the next "<a href".
	 */
	private final static String MangaNoteUniq = "<span id=\"full_notes\">";

	private final static String RealChaptersUniq = "class=\"chapter_select\"><";

	private final static String LinkToken1 = "value=\"";
	private final static String LinkToken2 = "\"";

	private final static String TitleToken1 = ">";
	private final static String TitleToken2 = "</";


	private final static String ChptersLineBefore = "<div id=\"chapters\">";
	private final static String ChapterLinkToken1 = "<a href=\"";
	private final static String ChapterLinkToken2 = "\"";
	
	private final static String ChapterImageUniq1 = "id=\"manga_viewer\"";
	private final static String ChapterImageUniq2 = "<img";
	private final static String ChapterImageToken1 = "src=\"";
	private final static String ChapterImageToken2 = "\"";

	private final static String ChapterPagesLineBefore = "id=\"asset_2\"";
	private final static String ChapterPagesToken1 = "value=\"";
	private final static String ChapterPagesToken2 = "\"";

	public ParserGoodManga(int image_id) {
		super(TITLE, CATALOG, DIRECTORY, HOST, "http://w2.goodmanga.net/images/series/", ID, image_id);
	}
	
	
	/**
	 * Holds the chapter-list link between getMangaCompleteFromString and afterMangaComplete. It is
	 * reset to null after use, so a repeat call without a new link does nothing.
	 */
	String MangaChaptersLink = null;
	
	@Override
	public String getPublicCatalog() {
		return "http://www.goodmanga.net/manga-list";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem,
			BufferedReader reader, ArrayList<String> chapters) {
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
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem,
			StringBuilder content, ArrayList<String> chapters) {
		
		if(needTitleSet) mItem.setTitle(getFromTitleSB(content, null, "Manga - "));

		int index = content.indexOf(MangaNoteUniq);
		if(index >= 0) {
			String s = getLineValueSB(content, MangaNoteUniq, MangaNoteUniq, "<a href", index);
			if(s != null) mItem.setDescription(s);
		}
		
		// The full chapter list lives on a separate page, loaded in afterMangaComplete
		index = content.indexOf(ChptersLineBefore);
		if(index >= 0) {
			String sLink = getLineValueSB(content, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2, index);
			// A relative link is resolved against the host field.
			if(sLink != null) MangaChaptersLink = getAbsolutLink(sLink, host);
		}
		
		return true;
	}

	@Override
	protected void afterMangaComplete(BaseMangaItem mItem) {
		if(MangaChaptersLink != null) {
			GetMangaChaptersComplete(mItem, MangaChaptersLink);
			MangaChaptersLink = null;
		}
	}

	/**
	 * Encodes the link, sets request headers, and rejects any response other than HTTP 200. The
	 * whole body is read as UTF-8 and then parsed. A malformed URL or an I/O error returns false.
	 */
	public boolean GetMangaChaptersComplete(BaseMangaItem mItem, String link) {
		try {
			URL url = new URL(GlobalLinksUtils.encodeURLPath(saveURLPercentSymbol, link));
			HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
			
			setCookieContent(httpConnection);
			
			if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				log(0, TAG, "ERROR Response code not HTTP OK");
				return false;
			}

			InputStream input = getInputEncoding(httpConnection);

			if(input == null) {
				log(0, TAG, "ERROR Input Stream is null");
				
				return false;
			}
			
			StringBuilder content = null;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));  
				content = getReaderToStringBuilder(reader);
			} finally {
				// The stream is closed even if reading fails.
				input.close();
			}

			return GetMangaChaptersCompleteFromString(mItem, content);
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
            e.printStackTrace();
        }

		return false;
	}
	
	protected boolean GetMangaChaptersCompleteFromString(
			BaseMangaItem mItem, StringBuilder content) {
		int index = 0;
		long time = System.currentTimeMillis();
		
		index = content.indexOf(RealChaptersUniq);
		if(index > 0) {
			// If there is no closing select tag, selectEnd is -1 and the end limit is not applied.
			int selectEnd = content.indexOf("</select>", index);
			// Each pass takes the next value="..." as the link and the text between the following
			// '>' and '</' as the title. The first missing token, or a link past the closing
			// </select>, ends the scan.
			do {
				index = content.indexOf(LinkToken1, index);
				// A value found past the closing select belongs to another element, so the scan
				// stops there.
				if(index < 0 || (selectEnd >= 0 && index > selectEnd)) break;
				index += LinkToken1.length();
				
				int end = content.indexOf(LinkToken2, index);
				if(end < 0) break;
				
				// For example, value="/x/12">Ch 12</ gives link "/x/12" and title "Ch 12".
				String link = content.substring(index, end).trim();

				index = end;
				index = content.indexOf(TitleToken1, index);
				if(index < 0) break;
				
				index += TitleToken1.length();
				end = content.indexOf(TitleToken2, index);
				if(end < 0) break;
				
				String title = content.substring(index, end).trim();
				
				index = end;

				String uniq = getPageName(link);
				// The store directory is mItem.Directory plus getPageName of the link plus a
				// slash.
				String dir = mItem.Directory + uniq + "/";
				
				if(mItem.getChapterBy(title, link, dir) == null) {
					BaseChapterItem chItem = mItem.createChapterItem();

					chItem.setTitle(title);
					chItem.setLinkDir(link);
					chItem.setStoreDir(dir);
					// Dates rise in list order: the first new option gets time and each next one
					// gets one more.
					chItem.setDate(time);
					mItem.Chapters.add(chItem);
					time += 1;
				}
			} while(index >= 0);
		}
	
	    return true;
	}

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem,
			StringBuilder content) {
		ArrayList<String> pages = new ArrayList<String>();

		getPagesList(content, pages, ChapterPagesLineBefore, ChapterPagesToken1,
				ChapterPagesToken2, "</select>", "", "");
		
		String main_img = getPageImageFromString(content, chItem.linkDir);		
		for (String page : pages) {
			// Each page value is made absolute against the host field.
			chItem.addPage(main_img, getAbsolutLink(page, host));
			main_img = "";
		}

		return true;
	}

	@Override
	protected String getPageImageFromString(StringBuilder content,
			String pageLink) {
		int i = content.indexOf(ChapterImageUniq1);
		String link = getLineValueSB(content, ChapterImageUniq2, ChapterImageToken1,
				ChapterImageToken2, i);
		
		return getAbsolutLink(link, host);
	}

	@Override
	public void setCookieContent(HttpURLConnection httpConnection) {
		// Sends a fixed desktop browser User-Agent header. It is applied when
		// GetMangaChaptersComplete opens its connection.
		httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
	}
	
	@Override
	public String getLanguage() {
		return "EN";
	}

	@Override
	public MangaTestTemplate getTestTemplate() {
		return new MangaTestTemplate() {{
			title = "Fairy Tail";
			author = "Mashima Hiro";

			this.mangaLink = "http://www.goodmanga.net/1/fairy_tail";
			genres = true;
			summary = true;
			cover = "http://w2.goodmanga.net/images/series/large/1.jpg";
			rating = 1;
			status = 1;
			readRightToLeft = true;

			this.minChapters = 330;
		}};
	}
}
