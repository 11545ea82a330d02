/*
 * Parses a Turkish-language site. The manga page holds a chapter select menu, and the chapter page
 * holds a page select menu plus the current page image. Chapter options become links under the
 * manga URL, are checked against known chapters and get timestamps as a batch. Page options become
 * links under the chapter URL. The image URL is resolved against the page's <base href> when there
 * is one, and otherwise against the page link.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class MangaVadisiParser extends ParserClass {
    private static final String TAG = "MangaVadisiParser";

    public final static String DIRECTORY_NAME = "mangavadisi";
    public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME +"/";
    public static final String TITLE = "mangavadisi.net";
    public static final String HOST = "http://www.mangavadisi.net";
    public static final String HOST_MANGAS = "http://www.mangavadisi.net/hemenoku/";
    public final static String CATALOG = "assets://mangavadisi.dump";
    public final static long ID = 8961;

    // <select name="chapter"><option selected ... </option></select>
    private static final String ChapterLinkLineBefore="<select name=\"chapter\"";

    private static final String ChapterLinkToken1 = "value=\"";
    private static final String ChapterLinkToken2 = "\"";
    private static final String ChapterTitleToken1 = ">";
    private static final String ChapterTitleToken2 = "</option>";


    /* media/en-A/11-eyes/11-eyes-001/Page1 */
    private static final String ChapterImagesLineBefore = "<select name=\"page\"";
    private static final String ChapterImagesLinkToken1 = "value=\"";
    private static final String ChapterImagesLinkToken2 = "\"";

    // <img src="media/en-A/11-eyes/11-eyes-001/o_Page1.png" id="picture" alt="11 eyes chapter 1 page 1 o_Page1.png Hosted by Imageshack.us" class="continue" />
    private static final String ChapterImageUniq = "class=\"picture\"";
    private static final String ChapterImageToken1 = "<img src=\"";
    private static final String ChapterImageToken2 = "\"";

    public String getPublicCatalog()
    {
        return HOST_MANGAS;
    }

    public String getDirectoryName()
    {
        return DIRECTORY_NAME;
    }

    public MangaVadisiParser(int image_id) {
        super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, image_id);

    }

    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> new_urls) {
        // The inherited helper buffers the whole reader, and the text is parsed with no URL list.
        StringBuilder text = getReaderToStringBuilder(reader);
        return getMangaCompleteFromString(mItem, text, null);
    }

    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder text, ArrayList<String> new_urls) {
        long firstDate = System.currentTimeMillis();
        ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();

        // When a title is still needed, it is cut from the page title with " - " as both
        // delimiters.
        if(needTitleSet) mItem.setTitle(getFromTitleSB(text, " - "," - "));

        int i = text.indexOf(ChapterLinkLineBefore);
        // Chapters are read only between this select and its closing </select>.
        if(i>0)
        {
            i = text.indexOf(ChapterLinkToken1, i);
            int max = text.indexOf("</select>", i);
            while (i > 0 && i < max)
            {
                String c_link = getLineValueSB(text, ChapterLinkToken1,ChapterLinkToken1,ChapterLinkToken2,  i );
                String c_title = getLineValueSB(text, ChapterTitleToken1,ChapterTitleToken1,ChapterTitleToken2,  i);
                if(c_link != null && c_title != null)
                {
                    // Option values are relative, so they are appended to the manga link with a
                    // slash ensured between them.
                    c_link = GlobalLinksUtils.addPathSlash(mItem.getMangaLink()) + c_link;
                    // Option text "Chapter 5 -" under the manga "Fairy Tail" becomes "Fairy Tail
                    // Chapter 5".
                    c_title = mItem.Title + " " + c_title.replace(" -", "").trim();
                    String store_dir = mItem.Directory+ getPageName(c_link) +"/";
                    // The lookup prevents duplicates across parses, and only chapters created here
                    // receive a date.
                    BaseChapterItem ch_item = mItem.getChapterBy(c_title, c_link, store_dir);
                    if(ch_item == null)
                    {
                        ch_item = mItem.createChapterItem();
                        ch_item.setLinkDir(c_link);
                        ch_item.setTitle(c_title);
                        ch_item.setStoreDir(store_dir);
                        mItem.Chapters.add(ch_item);
                        ch_adds.add(ch_item);
                    }

                }
                // An option with a missing value or title is skipped, and the scan goes on to the
                // next one.
                i += ChapterLinkToken1.length();
                i = text.indexOf(ChapterLinkToken1, i);
            }
        }
        int k = 0;
        // Walking backwards gives the last new option the earliest time, so the first option in
        // the menu ends up newest.
        for(int j=ch_adds.size()-1; j >= 0; j--) {  //add the order from left to right descending time
            BaseChapterItem ch_item = ch_adds.get(j);
            ch_item.setDate(firstDate + k);
            k++;
        }
        return true;
    }


    @Override
    protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text) {
        ParserClass.log(2, TAG, "Start GetChapterCompleteFromString");
        boolean output = false;
        String main_img = null;
        ArrayList<String> pages = new ArrayList<String>();
        int i = text.indexOf(ChapterImagesLineBefore);
        if(i >= 0)
        {
            // Each page value is joined to the chapter link with a slash ensured before it, and is
            // later resolved through getAbsolutLink against HOST_MANGAS.
            getPagesList(text, pages, ChapterImagesLineBefore, ChapterImagesLinkToken1, ChapterImagesLinkToken2, "</select>",
                    GlobalLinksUtils.addPathSlash(chItem.linkDir), "");
        }

        main_img = getPageImageFromString(text, chItem.linkDir);

        // A null image means the marker, its <img src=" or the closing quote was missing. In that
        // case no page is added and false is returned, even when the page menu was read.
        if(main_img != null)
        {
            System.out.println("main img: " + main_img);
            for(String s : pages)
            {
                chItem.addPage(main_img, getAbsolutLink(s, HOST_MANGAS));
                // Only the first page carries the image found in this HTML; later pages get an
                // empty image.
                main_img = "";
            }
            output = true;
        }

        return output;
    }

    @Override
    protected String getPageImageFromString(StringBuilder text, String pageLink) {
        String image = null;
        int i = text.indexOf(ChapterImageUniq);
        if(i >= 0)
        {
            // The class marker follows src in the tag, so the search steps back to the last <img
            // src=" before it.
            i = text.lastIndexOf(ChapterImageToken1, i);
            if(i >= 0)
            {
                // Moving past the token makes the substring start at the URL itself.
                i += ChapterImageToken1.length();
                int j = text.indexOf(ChapterImageToken2, i);
                if(j >= 0)
                {
                    // A <base href> on the page takes precedence, as in browser resolution of
                    // relative src values, and without one the page link serves as the base.
                    String baseUrl = getLineValueSB(text, "<base", "href=\"", "\"", 0);
                    if(baseUrl == null) baseUrl = pageLink;
                    String url_part_img = text.substring(i, j); //media/en-A/11-eyes/11-eyes-001/o_Page1.png
                    image = GlobalLinksUtils.getAbsolutTrueUrl(baseUrl, url_part_img);
                }
            }
        }
        return image;
    }

    @Override
    public String getLanguage() {
        return "TUR";
    }

    @Override
    public MangaTestTemplate getTestTemplate() {
        return new MangaTestTemplate() {
            {
                title = "Fairy Tail";
                mangaLink = "http://www.turkcraft.com/Fairy_Tail";
                minChapters = 270;
            }
        };
    }


}
