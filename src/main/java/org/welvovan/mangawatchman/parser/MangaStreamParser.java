/*
 * Parses a site whose chapter list and page list are both HTML select menus. Option values are
 * turned into chapter and page URLs by rewriting the .html suffix of the manga or chapter link.
 * Only the image of the page already loaded is read from the HTML, and the other pages keep just
 * their page link.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class MangaStreamParser extends ParserClass {
    public final static String DIRECTORY_NAME = "mangastreamto";
    public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME +"/";
    public static final String TITLE = "MangaStream";
    public static final String HOST = "http://www.mangastream.to/";
    public final static String CATALOG = "assets://mangastreamto.dump";
    public final static long ID = 24576;

    public final static String TAG = "MangaStreamParser";

    static final String ChaptersUniq = "id=\"id_chapter\"";

    static final String PagesUniq = "id=\"id_page\"";
    static final String PagesToken1 = "value=\"";
    static final String PagesToken2 = "\"";

    static final String ImageUniq = "class=\"manga-page\"";
    static final String ImageToken1 = "src=\"";
    static final String ImageToken2 = "\"";



    static final String ChapterLinkToken1 = "value=\"";
    static final String ChapterLinkToken2 = "\"";
    static final String ChapterTitleToken1 = ">";
    static final String ChapterTitleToken2 = "</option>";


    public MangaStreamParser(int image_id) {
        super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, image_id);
        isHidden = true;
    }

    public String getLanguage() {
        return "EN";
    }

    public String getPublicCatalog()  {

        return "http://www.mangastream.to/series.html";
    }

    @Override
    public String getDirectoryName() {
        return DIRECTORY_NAME;
    }

    /**
     * Lines are joined without separators, and the <title> line, cut at " - ", sets the title when
     * one is needed. The text is then parsed with no URL list, and a read error is printed and
     * returns false.
     */
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> new_urls) {
        try {
            StringBuilder text = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                text.append(line);
                if(needTitleSet && line.contains("<title>")) mItem.setTitle(getFromTitle(line, null, " - "));
            }
            return getMangaCompleteFromString(mItem, text, null);



        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder text, ArrayList<String> new_urls) {
        long firstDate = System.currentTimeMillis();

        int i = text.indexOf(ChaptersUniq);
        if(i > 0)
        {
            // Options are read only up to the select's closing tag, and a value found past max
            // ends the loop.
            int max = text.indexOf("</select>", i);
            i = text.indexOf(ChapterLinkToken1, i);
            while (i > 0 && i < max)
            {
                String c_link = getLineValueSB(text, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2,  i );
                // The first > after the value attribute closes the option tag, so the title is the
                // option text.
                String c_title = getLineValueSB(text, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2,  i);
                // A missing value or title stops the whole scan instead of skipping that option.
                if(c_link != null && c_title != null)
                {
                    // Using the test link .../fairy-tail.html and value 330 gives
                    // .../fairy-tail-chapter-330.html, stored under a directory ending in 330/.
                    String linkChapter = mItem.getMangaLink().replace(".html", "-chapter-") + c_link + ".html";
                    // Every option becomes a new chapter; no lookup of an existing chapter is made
                    // here.
                    BaseChapterItem ch_item = mItem.createChapterItem();
                    ch_item.setLinkDir(linkChapter);
                    ch_item.setTitle(c_title);
                    ch_item.setStoreDir(mItem.Directory+ c_link + "/");
                    // Times rise by one per option, so the first option in the menu gets the
                    // oldest time.
                    ch_item.date = firstDate;
                    firstDate++;
                    mItem.Chapters.add(ch_item);

                }else break;

                i += ChapterLinkToken1.length();
                i = text.indexOf(ChapterLinkToken1, i);
            }
        }

        return true;
    }

    @Override
    protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text) {
        ArrayList<String> pages = new ArrayList<String>();
        // Each page value is wrapped in this -page- prefix and the .html suffix passed below.
        String base_link = chItem.linkDir.replace(".html", "-page-");
        getPagesList(text, pages, PagesUniq, PagesToken1, PagesToken2, "</select>", base_link, ".html");

        String main_img = getPageImageFromString(text, chItem.linkDir);

        // Only the first page gets the image found in this HTML. Clearing main_img afterwards
        // leaves the later pages with an empty image and just their link.
        for(String page: pages)
        {
            chItem.addPage(main_img, page);
            main_img = "";
        }

        // Without a page menu no pages are collected, and the result is false.
        return (pages.size() > 0);

    }

    @Override
    protected String getPageImageFromString(StringBuilder text, String page_link) {
        String main_img = "";
        int i = 0;
        i=text.indexOf(ImageUniq);
        if(i < 0)
            return main_img;

        // The class marker can follow src inside the tag, so the search steps back to the start of
        // the enclosing <img before reading src.
        i=text.lastIndexOf("<img", i);
        main_img = getLineValueSB(text, ImageToken1, ImageToken1, ImageToken2, i);
        return main_img;
    }

    @Override
    public MangaTestTemplate getTestTemplate() {
        return new MangaTestTemplate() {
            {
                title = "Fairy Tail";
                mangaLink = "http://www.mangastream.to/fairy-tail.html";
                minChapters = 330;
            }
        };
    }
}
