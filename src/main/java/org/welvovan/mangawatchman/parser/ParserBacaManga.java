/*
 * Turns one manga site's HTML into chapter and page records. The manga page is read line by line
 * only until the line holding the chapter select box. Each option value on that line becomes a
 * chapter: its link is the manga link plus "/" plus the value, and its store directory is the
 * manga directory plus the value. Newly added chapters are then stamped with dates. For a chapter
 * page, the page select box gives the page links. The first matching image tag gives the image of
 * the first page, and every later page gets an empty image string.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserBacaManga extends ParserClass {

	public final static String TAG = "ParserMangaAr";
	public static final String HOST = "http://komikbaru.com/";
	public static final String CATALOG = "assets://bacamanga.dump";
	public static final String DIRECTORY_NAME = "bacamanga";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String TITLE = "BacaManga";
	public static final long ID = 16384L;

	/**
	 * Marks the line that holds the chapter select. The option values on that line are used both
	 * as chapter titles and as path parts.
	 */
	private final static String ChapterLinkUniq = "<select name=\"chapter\"";
	private final static String ChapterLinkToken1 = "value=\"";
	private final static String ChapterLinkToken2 = "\"";

	private final static String ChapterImageUniq = "><img src=\"mangas";
	private final static String ChapterImageToken1 = "<img src=\"";
	private final static String ChapterImageToken2 = "\"";

	private static final String ChapterPagesUniq = "<select name=\"page\"";
	private static final String ChapterPagesToken1 = "<option value=\"";
	private static final String ChapterPagesToken2 = "\"";

	/**
	 * HOST is passed for both host arguments. The inherited useRatingSort and allowYQLProxy flags
	 * are switched off for this source.
	 */
	public ParserBacaManga(int image_id) {
		super(TITLE, CATALOG, DIRECTORY, HOST, HOST, ID, image_id);
		
		useRatingSort = false;
		allowYQLProxy = false;
	}

	@Override
	public String getPublicCatalog() {
		return "http://bacamanga.com/daftar-manga";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
		long time = System.currentTimeMillis();
		
		try {
			String line = null;
			int pos;
			int pos_end;
			// Only the first line that contains the chapter select is scanned. The break after it
			// stops reading, so options split across later lines are not seen.
			while((line = reader.readLine()) != null) {
				pos = line.indexOf(ChapterLinkUniq);
				if(pos >= 0) {
					// Chapter names are the option values of the chapter select box
					pos = line.indexOf(ChapterLinkToken1, pos);
					// Each pass skips past value=" and reads up to the next quote. For example,
					// value="12" gives title "12" and link mangaLink + "/12".
					while(pos > 0) {
						pos += ChapterLinkToken1.length();
						pos_end = line.indexOf(ChapterLinkToken2, pos);
						if(pos_end < 0) break; else {
							String title = line.substring(pos, pos_end);
							String link = mItem.getMangaLink() + "/" + title;
							String dir = GlobalLinksUtils.addPathSlash(mItem.Directory + title);
							// Values with a slash or backslash, and the values "." and "..", are
							// skipped. A chapter already known by title, link or directory is not
							// added again.
							if(link != null && title != null && isDirectoryName(title) && mItem.getChapterBy(title, link, dir) == null) {
								BaseChapterItem chItem = mItem.createChapterItem();

								chItem.setTitle(title);
								chItem.setLinkDir(link);
								chItem.setStoreDir(dir);
								mItem.Chapters.add(chItem);
								ch_adds.add(chItem);
							} 
							// The next search starts at the closing quote of the current value.
							pos = line.indexOf(ChapterLinkToken1, pos_end);  
						}
					}
					break;
				}
			}
			
			// Dates run backwards over the new chapters, so the first option gets the largest
			// time. For chapters A, B and C added in that order: C gets time, B gets time+1, A
			// gets time+2.
			int offset = 0;
			for (int i = ch_adds.size()-1; i >= 0; i--) {
				BaseChapterItem ch_item = ch_adds.get(i);
				ch_item.setDate(offset + time);
				offset++;
			}
				
		} catch (IOException e) {
			e.printStackTrace();
			// On a read error the method returns false, but chapters already appended to
			// mItem.Chapters stay there.
			return false;
		}
		
		return true;
	}

	/**
	 * An empty string passes this check.
	 */
	private static boolean isDirectoryName(String name) {
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !name.equals(".") && !name.equals("..");
	}

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder content) {
		ArrayList<String> pages = new ArrayList<String>();
		
		// Every collected page value is prefixed with the chapter link plus "/".
		getPagesList(content, pages, ChapterPagesUniq, ChapterPagesToken1, ChapterPagesToken2,
				"</select>",
				chItem.linkDir + "/", "");

		String main_img = getPageImageFromString(content, chItem.linkDir);
		for (String page : pages) {
			// If no pages are found, nothing is added and the method still returns true.
			chItem.addPage(main_img, page);
			main_img = "";
		}
		
		return true;
	}

	@Override
	protected String getPageImageFromString(StringBuilder content, String pageLink) {
		String link = getLineValueSB(content, ChapterImageUniq, ChapterImageToken1,
				ChapterImageToken2, 0);
		
		// A relative image link is resolved against HOST.
		link = getAbsolutLink(link, HOST);
		
		return link;
	}

	@Override
	public String getLanguage() {
		return "IND";
	}

	@Override
	public MangaTestTemplate getTestTemplate() {
		return new MangaTestTemplate() {{
			title = "Fairy Tail Indonesia";
			this.mangaLink = "http://komikbaru.com/Fairy_Tail_Indonesia";
			this.minChapters = 190;
		}};
	}
}
