/*
 * Parser for an English-language site that is marked deleted, with a message shown to the user.
 * The manga page is read line by line: a summary line sets the description, and every other line
 * with a chapter-link marker yields a chapter with its title and folder. A chapter page either
 * points to another chapter address, which is followed once, or lists page names that are turned
 * into image addresses using the directory of the first image.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItems;

public class ParserOurManga extends ParserClass {
    private static final String TAG = "ParserOurManga";
    public static final String TITLE = "OurManga.com";
    public static final String CATALOG = "assets://ourmanga.dump";
    public static final long ID = 0x0700;
    public static final String DIRECTORY_NAME = "ourmanga";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
    public static final String HOST = "http://www.ourmanga.com";

    @Override public String getPublicCatalog() { return "http://www.ourmanga.com/directory/"; }
    @Override public String getDirectoryName(){ return DIRECTORY_NAME; }

    public ParserOurManga(int parserConfIndex) {
		super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, parserConfIndex);
		// Requests to this site are not sent through the YQL proxy.
		allowYQLProxy = false;
        deleted = true;
        deletedMessage = "Unfortunately site "+TITLE+" no longer available!";
	}

	/**
	 * The catalog comes from the bundled dump, so no manga list is parsed from the site.
	 */
	@Override protected MangaItems GetMangaListFromString(BufferedReader reader) { return null; }

    /*
	 * TITLE PAGE METHODS
	 */
	/* Title Token*/
	private static final String MangaDescriptionUniq = "Summary:";
	private static final String MangaDescriptionToken1 = "</b>";
	private static final String MangaDescriptionToken2 = "</p>";
	//
	private static final String ChapterLinkUniq = "manga_naruto_title";
	private static final String ChapterRedirectUniq = "view_chapter.jpg";
	private static final String ChapterTitleToken1 = ">";
	private static final String ChapterTitleToken2 = "</a>";
	private static final String ChapterLinkToken1 = "<a href=\"";
	private static final String ChapterLinkToken2 = "\"";
	/**
	 * Redirect links use the same href delimiters as chapter links.
	 */
	private static final String ChapterRedirectToken1 = ChapterLinkToken1;
	private static final String ChapterRedirectToken2 = ChapterLinkToken2;
	//
	/* Chapter Token*/
	private static final String ChapterPagesUniq = "<select name=\"page\"";
	private static final String ChapterPagesToken1 = "value=\"";
	private static final String ChapterPagesToken2 = "\"";
    private static final String ChapterPageToken1 = "<img src=\"";
    private static final String ChapterPageToken2 = "\"";
    private static final String ChapterPageUniq = "inner_full_view";

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem manga, BufferedReader reader, ArrayList<String> chapters) {
		long time = System.currentTimeMillis();
        ArrayList<BaseChapterItem> chpt_to_add = new ArrayList<>();
		// The cover address is built from the manga's Uniq, not read from the page.
		manga.setImageLink("http://www.ourmanga.com/manga/"+manga.Uniq+"/logo.jpg");
		try {
			String line;
			while((line=reader.readLine())!=null){
                int index;
				index = line.indexOf(MangaDescriptionUniq);
				if (index >=0){
                    String value = getLineValue(line,MangaDescriptionUniq,MangaDescriptionToken1,MangaDescriptionToken2);
                    // When the closing "</p>" is not on the same line, the description is
                    // everything after "</b>" up to the end of the line.
                    if (value==null) {
                        index = line.indexOf(MangaDescriptionToken1, index);
                        if (index >= 0)
                            value = line.substring(index+MangaDescriptionToken1.length());
                    }
                    if (value!=null)
                        manga.setDescription(value);
					// A summary line is never treated as a chapter line.
					continue;
				}
				/* Chapters */
				String link = getLineValue(line,ChapterLinkUniq,ChapterLinkToken1,ChapterLinkToken2);
				if (link!=null){
					String s_uniq = getPageName(link);
					String folder = manga.Directory+s_uniq+"/";
                    // The title is the anchor text that follows the chapter's href on the same
                    // line.
                    String title = getLineValueAfterUniq(line, ChapterLinkToken1, ChapterTitleToken1, ChapterTitleToken2);
					if (title!=null) {
						BaseChapterItem chItem = manga.getChapterBy(title,link,folder);
						if (chItem == null) {
							chItem = manga.createChapterItem();
							chItem.setTitle(title);
							chItem.setLinkDir(link);
							chItem.setStoreDir(folder);
							manga.Chapters.add(chItem);
                            chpt_to_add.add(chItem);
						}
					}
				}
			}
            // Dates count back through the new chapters: the last one added gets the current time
            // and each earlier one gets one more millisecond.
            int offset = 0;
            for (int i= chpt_to_add.size()-1;i>=0;i--){
                BaseChapterItem ch_item = chpt_to_add.get(i);
                ch_item.setDate(offset+time);
                offset++;
            }

        } catch (IOException e) { e.printStackTrace(); return false; }
		return true;
	}

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder str) {
        ArrayList<String> links = new ArrayList<>();
        // A view_chapter marker means the page only links to the real chapter, whose address
        // replaces linkDir before the chapter is loaded again.
        String redirect = getLineValueSB(str,ChapterRedirectUniq,ChapterRedirectToken1,ChapterRedirectToken2,0);
        if (redirect!=null){
            // A redirect to the same address would load the same page again and again, so it ends
            // here with false.
            if (chItem.linkDir.equals(redirect)){
                log(0, TAG, "ERROR redirect ChapterComplete " + redirect);
                return false;
            }
            chItem.setLinkDir(redirect);
            log(2, TAG, "redirect");
            return getChapterComplete(chItem, "null");
        }
        // Page values are taken as they stand, with no base link and no suffix.
        getPagesList(str,links,ChapterPagesUniq,ChapterPagesToken1,ChapterPagesToken2,"</select>","","");
		String image = getLineValueSB(str,ChapterPageUniq,ChapterPageToken1,ChapterPageToken2,0);

        if (image!=null) {
            // Page addresses are formed from the directory of the first image plus a page name and
            // ".*", which leaves the file extension open.
            String host = GlobalLinksUtils.getDirName(image);
            String s_test = image.toLowerCase();
            // When the image found does not end in jpg or png and page names exist, the first page
            // is also built from the directory and the first name.
            if (!s_test.endsWith("jpg") && !s_test.endsWith("png") && links.size()>0)
                image = host+links.get(0)+".*";
            chItem.addPage(image, "");
            // The loop starts at 1 because the first page was already added from the image.
            for (int i = 1; i < links.size(); i++) {
                String page = links.get(i);
                chItem.addPage(host + page+".*", "");
            }
        }
        // Returns true even when no image was found and so no pages were added.
        return true;
	}

    @Override public String getLanguage(){ return "EN"; }
}
