/*
 * Parses an English-language manga site. The reader overload passes each line to
 * mangaComleteReadLine while buffering it, then hands the text to the StringBuilder overload. That
 * overload flags licensed and age-gated pages, reads the summary and scans the chapter list. An
 * age-gated page is fetched again with ?skip=1 on the manga link. Both overloads strip that suffix
 * from Uniq and Directory, so the item's key and folder stay the same. Chapter pages come from the
 * pageselect options, and the image comes from the main content block.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserAnimeA extends ParserClass {
	public static final String TITLE = "animeA";
    public static final String HOST = "http://manga.animea.net/";
    public static final String DIRECTORY_NAME = "animeA";
    public static final String DIRECTORY = ParserClass.AppDirectory + DIRECTORY_NAME + "/";
    public static final String CATALOG = "assets://"+DIRECTORY_NAME+".dump";
    public static final long ID = 0x2100;

	public String getPublicCatalog() {
		return "http://manga.animea.net/browse.html";
	}
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}	
	
	public ParserAnimeA(int image_id) {
		super(TITLE, CATALOG, DIRECTORY , HOST, "", ID, image_id);
		useRatingSort = false;
		// The same ?skip=1 text is later removed from Uniq and Directory in both parse methods.
		mangaUriPostfix = "?skip=1";
	}	
	
	private static final String ChapterLinkToken1 = "href=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChaptersStart = "class=\"chapterlistfull\"";
	private static final String TAG = "MangaAnimeA";
	private static final String ChapterImagesLineBefore = "pageselect";
	private static final String ChapterImagesLinkToken1 = "value=\"";
	private static final String ChapterImagesLinkToken2 = "\"";
	private static final String ChapterImageToken1 = "src=\"";
	private static final String ChapterImageToken2 = "\"";
	private static final String ChaptersEnd = "</ul>";
	public static final String SummaryLineBefore = "og:description";
	public static final String SummaryToken1 = "content=\"";
	public static final String SummaryToken2 = "\"";
	private static final String MangaLicensedUniq = "This manga has been disabled for reading";
	private static final String MangaMatureUniq = "If you are above the age of 18";
	private static final String ChapterImageUniq = "class=\"maincontent_mr\"";

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
		// Stripping ?skip=1 keeps the key and folder identical whether or not the age skip was
		// used for the fetch.
		mItem.setUniq(mItem.Uniq.replace("?skip=1",""));
		mItem.setDirectory(mItem.Directory.replace("?skip=1",""));

		try {
			StringBuilder text = new StringBuilder();
			String line = reader.readLine();
			while (line != null) {
				// Lines are appended with no separator, so the buffered text holds no line breaks
				// between them.
				mangaComleteReadLine(mItem, line, reader);
				text.append(line);
				line = reader.readLine();
			}

			return getMangaCompleteFromString(mItem, text, null);
		} catch (IOException e) {
			// On a read error the trace is printed and the method falls through to return false.
			e.printStackTrace();
		}

		return false;
	}	
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder text, ArrayList<String> chapters) {
		// Repeated because the StringBuilder overload is also entered directly or through the
		// refetch below, not only from the reader overload.
		mItem.setUniq(mItem.Uniq.replace("?skip=1",""));
		mItem.setDirectory(mItem.Directory.replace("?skip=1",""));
		
		if (needTitleSet)
			mItem.setTitle(getFromTitleSB(text, null, " - "));
		
		long time = System.currentTimeMillis();
		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
		// Status 4 is set whenever the disabled-for-reading notice appears anywhere in the page.
		if (text.indexOf(MangaLicensedUniq) >= 0)
			mItem.Status = 4;
		int f_sum = text.indexOf(MangaMatureUniq);
		// On the age notice, ?skip=1 is added to the manga link and the whole manga is fetched
		// again through getMangaComplete. The endsWith check stops a second refetch once the
		// suffix is present.
		if (f_sum >= 0) {
			mItem.setMature(1);
			if (!mItem.getMangaLink().endsWith("?skip=1")) {
				mItem.setMangaLink(mItem.getMangaLink() + "?skip=1");
				return getMangaComplete(mItem, null);
			}
		}
		int offset = 0;
		// f_sum now holds the summary position. If it is -1, the later indexOf(ChaptersStart, -1)
		// searches from the start, because Java treats a negative fromIndex as 0.
		f_sum = text.indexOf(SummaryLineBefore);
		if (f_sum >= 0) {
			// The no-summary text anywhere in the page takes precedence over the meta description.
			if (text.indexOf("No summary found") >= 0) {
				mItem.Description = "No summary found";
			} else {
				// SummaryToken1 acts as both the line-before token and the value start, so the
				// value is the first content=" text after og:description.
				String s_line = getLineValueSB(text, SummaryToken1, SummaryToken1, SummaryToken2, f_sum);
				if (s_line != null) {
					mItem.setDescription(s_line);
				}
			}
		}
		int start = text.indexOf(ChaptersStart, f_sum);
		if (start >= 0) {
			// parse chapters
			int end = text.indexOf(ChaptersEnd, start);
			start = text.indexOf(ChapterLinkToken1, start);
			// The loop is bounded by the first </ul> after the chapter list starts.
			while (start > 0 && start < end) {
				String chapter_link = getLineValueSB(text, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2, start);
				if (chapter_link != null) {
					// The title is the text between "> and </a> of the same link.
					String chapter_title = getLineValueSB(text, ChapterLinkToken1, "\">", "</a>", start);
					// The folder is built from the raw href before it is made absolute against
					// host.
					String chapter_dir = mItem.Directory + getPageName(chapter_link);
					chapter_link = getAbsolutLink(chapter_link, host);
					if (mItem.getChapterBy(chapter_title, chapter_link, chapter_dir) == null) {
						BaseChapterItem chItem = mItem.createChapterItem();
						chItem.setTitle(chapter_title);
						chItem.setLinkDir(chapter_link);
						chItem.setStoreDir(chapter_dir);
						mItem.Chapters.add(chItem);
						ch_adds.add(chItem);
					}
				}
				start += ChapterLinkToken1.length();
				start = text.indexOf(ChapterLinkToken1, start);
			}
		}
		// Dates run backwards through the newly added chapters. With A, B and C added in page
		// order, C gets time, B gets time+1 and A gets time+2.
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
		String mainDir = chItem.linkDir.replace(".html", "");
		// The option values are joined with the chapter link minus .html plus -page- as prefix and
		// .html as suffix.
		getPagesList(text, pages, ChapterImagesLineBefore, ChapterImagesLinkToken1, ChapterImagesLinkToken2, "</select>", mainDir + "-page-", ".html");
		String mainImg = getPageImageFromString(text, chItem.linkDir);
		// Without an image no pages are added, but true is still returned.
		if (mainImg != null) {
			for (String addImg : pages) {
				chItem.addPage(mainImg, addImg);
				mainImg = "";
			}
		}
		return true;
	}
	
	   protected String getPageImageFromString(StringBuilder text, String pageLink) {
		   // The image search starts at the main content block and returns null when that block is
		   // missing.
		   int start = text.indexOf(ChapterImageUniq);
		   if (start < 0)
			   return null;
		   String img_link = this.getLineValueSB(text, "<img", ChapterImageToken1, ChapterImageToken2, start);
		   return img_link;
	   }

	@Override
	public String getLanguage() {
		return "EN";
	}
	
    @Override
	public MangaTestTemplate getTestTemplate() {
        // Expected values for the parser test on one sample manga, including cover, status and at
        // least 175 chapters.
        return new MangaTestTemplate() {{
            	title = "Bakuman"; 
            	author = "OHBA Tsugumi";
            	mangaLink = "http://manga.animea.net/bakuman.html";
            	genres = true;
            	summary = true;
            	cover = "http://cdn.animea.net/gfx/manga/series/thumbs200x275/585.jpg?a";
            	rating = 1;
            	status = 1;
            	readRightToLeft = true;
            	minChapters = 175;
        }};
    }	
}
