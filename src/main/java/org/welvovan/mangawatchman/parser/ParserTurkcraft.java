/*
 * Parses manga and chapter pages of the site at HOST, and the constructor marks this source as
 * deleted with a closing notice. Manga pages are read whole into a StringBuilder. Chapters come
 * from the options of the chapter select: each option value is appended to the manga link, and its
 * text is prefixed with the manga title. Chapter pages come from the page select, while an image
 * URL is found only for the current page, through the img tag carrying the picture class.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserTurkcraft extends ParserClass {
    public static final String HOST = "http://www.turkcraft.com";
    public static final String HOST_MANGAS = "http://www.turkcraft.com";
    public static final String CATALOG = "assets://turkcraft.dump";
    public static final String DIRECTORY = AppDirectory + "turkcraft/";
    public static final String DIRECTORY_NAME = "turkcraft";
    public static final String TITLE = "mangaturk.com";
    public static final long ID = 8960L;
    private static final String TAG = "ParserTurkcraft";
    private static final String ChapterLinkLineBefore = "<select name=\"chapter\"";
    private static final String ChapterLinkToken1 = "value=\"";
    private static final String ChapterLinkToken2 = "\"";
    private static final String ChapterImagesLineBefore = "<select name=\"page\"";
    private static final String ChapterImagesLinkToken1 = "value=\"";
    private static final String ChapterImagesLinkToken2 = "\"";
    private static final String ChapterImageUniq = "class=\"picture\"";
    private static final String ChapterImageToken1 = "<img src=\"";
    private static final String ChapterImageToken2 = "\"";
    private static final String ChapterTitleToken1 = ">";
    private static final String ChapterTitleToken2 = "</option>";

    public ParserTurkcraft(int image_id) {
        super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, image_id);
        // Sets the parent's deleted flag and the message shown for this source.
        deleted = true;
        deletedMessage = "Turkcraft Kapanış!";
    }

    @Override
    public String getPublicCatalog() {
        return "http://www.turkcraft.com";
    }

    @Override
    public String getDirectoryName() {
        return DIRECTORY_NAME;
    }

    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
        StringBuilder str = getReaderToStringBuilder(reader);
        // The chapters list argument is not passed on; null goes to the StringBuilder overload
        // instead.
        return getMangaCompleteFromString(mItem, str, null);
    }

    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder str, ArrayList<String> chapters) {
        long date = System.currentTimeMillis();
        ArrayList<BaseChapterItem> chAdds = new ArrayList<>();
        if (needTitleSet) {
            mItem.setTitle(getFromTitleSB(str, " - ", " - "));
        }
        int pos, end;
        pos = str.indexOf(ChapterLinkLineBefore);
        // pos > 0 skips chapter parsing when the chapter select is missing.
        if (pos > 0) {

            pos = str.indexOf(ChapterLinkToken1, pos);
            // end is the close of this select; without one it is -1 and the loop does not run.
            end = str.indexOf("</select>", pos);
            // Each round starts at one value=" token, and link and title are both read from that
            // position, so they come from the same option.
            while (pos > 0 && pos < end) {
                //Get Link
                String link = getLineValueSB(str, ChapterLinkToken1, ChapterLinkToken1,
                        ChapterLinkToken2, pos);

                //Get Title
                String title = getLineValueSB(str, ChapterTitleToken1, ChapterTitleToken1,
                        ChapterTitleToken2, pos);
                if (link != null && title != null) {
                    // Option values are relative and are joined to the manga link through
                    // addPathSlash.
                    link = GlobalLinksUtils.addPathSlash(mItem.getMangaLink()) + link;
                    // The title drops " -" and is trimmed, then prefixed with the manga title:
                    // manga "X" and option text "270 -" give "X 270".
                    title = mItem.Title + " " + title.replace(" -", "").trim();
                    String storeDir = mItem.Directory + getPageName(link) + '/';
                    if (mItem.getChapterBy(title, link, storeDir) == null) {
                        BaseChapterItem chItem = mItem.createChapterItem();
                        chItem.setTitle(title);
                        chItem.setLinkDir(link);
                        chItem.setStoreDir(storeDir);
                        mItem.Chapters.add(chItem);
                        chAdds.add(chItem);
                    }
                }
                // Stepping past the current token lets indexOf find the next option; after the
                // last one pos lands beyond end or at -1, which ends the loop.
                pos += ChapterLinkToken1.length();
                pos = str.indexOf(ChapterLinkToken1, pos);
            }
        }
        // New chapters are dated as consecutive timestamps counting up from the last one found, so
        // the first listed option gets the highest.
        long i = 0;
        for (int x = chAdds.size()-1; x >= 0; x--) {
            BaseChapterItem ch_item = chAdds.get(x);
            ch_item.setDate(i + date);
            i++;
        }
        return true;
    }

    @Override
    protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder str) {

        log(2, TAG, "Start GetChapterCompleteFromString");
        ArrayList<String> pages = new ArrayList<>();
        int pos;
        pos = str.indexOf(ChapterImagesLineBefore);
        // Page links are the page select's option values prefixed with the chapter link and a
        // slash.
        if (pos >= 0)
            getPagesList(str, pages, ChapterImagesLineBefore, ChapterImagesLinkToken1,
                    ChapterImagesLinkToken2, "</select>",
                    GlobalLinksUtils.addPathSlash(chItem.linkDir), "");
        //Get Chapter Image
        String main_img = getPageImageFromString(str, chItem.linkDir);
        // Without the picture image the chapter fails, even if page links were found.
        if (main_img == null) {
            return false;
        }
        System.out.println("main img: " + main_img);
        // Only the first page gets the already known image link
        for (String s : pages) {
            // The page link is made absolute against HOST_MANGAS before it is stored.
            chItem.addPage(main_img, getAbsolutLink(s, HOST_MANGAS));
            main_img = "";
        }
        return true;
    }

    @Override
    protected String getPageImageFromString(StringBuilder str, String pageLink) {
        int pos;
        String main_img = null;
        // The picture marker comes after src inside the img tag, so the search runs backwards from
        // the marker to the nearest <img src=": for <img src="/m/1.jpg" class="picture"> it yields
        // /m/1.jpg, then makes it absolute against HOST_MANGAS. If any step fails, null is
        // returned.
        pos = str.indexOf(ChapterImageUniq);
        if (pos >= 0) {
            pos = str.lastIndexOf(ChapterImageToken1, pos);
            if (pos >= 0) {
                pos += ChapterImageToken1.length();
                int end = str.indexOf(ChapterImageToken2, pos);
                if (end >= 0) {
                    String imgLink = str.substring(pos, end);
                    main_img = getAbsolutLink(imgLink, HOST_MANGAS);
                }
            }
        }
        return main_img;
    }

    @Override
    public String getLanguage() {
        return "TUR";
    }

    @Override
    public MangaTestTemplate getTestTemplate() {
        // Reference values for one series page, checked through MangaTestTemplate.
        return new MangaTestTemplate(){{
            title = "Fairy Tail";
            mangaLink = "http://www.turkcraft.com/Fairy_Tail";
            minChapters = 270;
        }};
    }
}
