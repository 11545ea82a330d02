/*
 * Parses one Portuguese-language manga site. A manga page is read into one buffer, from which the
 * description and chapter links are taken, and a chapter page is searched for the JavaScript array
 * that lists its images. A chapter is created only when the manga item has no matching one, and
 * each batch found in a pass gets consecutive timestamps.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

public class CentralDeMangasParser extends ParserClass {
    public final static String DIRECTORY_NAME = "centraldemangas";
    public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME +"/";
    public static final String TITLE = "Central de Mangás";
    public static final String HOST = "http://centraldemangas.com.br";
    public final static String CATALOG = "assets://centraldemangas.dump";
    public final static long ID = 28688;
    /**
     * Chapter anchors are found by ChapterUniq. The link is read between href=" and the next
     * quote, and the title between the tag's > and the following </.
     */
    static final String ChapterLinkToken1 = "href=\"";
    static final String ChapterLinkToken2 = "\"";
    static final String ChapterTitleToken1 = ">";
    static final String ChapterTitleToken2 = "</";
    static final String ChapterUniq = "href=\"/online/";
    static final String DescriptionLineBefore = ">Sinopse<";
    static final String MangaRatingToken1 = "\">";
    static final String MangaRatingToken2 = "<";
    static final String MangaRatingUniq = "class=\"counter\"";
    /**
     * The page list sits between [" and "]; after "var pages", so the extracted text is the array
     * body without its outer quotes.
     */
    static final String PagesToken1 = "[\"";
    static final String PagesToken2 = "\"];"; //["http://mangas.centraldemangas.com.br/a_love_for_a-lifetime/00/0.jpg","http://mangas.centraldemangas.com.br/a_love_for_a-lifetime/00/0-1.jpg","http:\/\/mangas.centraldemangas.com.br\/a_love_for_a-lifetime\/00\/3.jpg","http:\/\/mangas.centraldemangas.com.br\/a_love_for_a-lifetime\/00\/4.jpg","http:\/\/mangas.centraldemangas.com.br\/a_love_for_a-lifetime\/00\/5-1.jpg","http:\/\/mangas.centraldemangas.com.br\/a_love_for_a-lifetime\/00\/6-1.jpg"];
    static final String PagesUniq = "var pages";

    public CentralDeMangasParser(int image_id) {
        super(TITLE, CATALOG, DIRECTORY, HOST, "http://mangas.centraldemangas.com.br/_capas/" , ID, image_id);
    }

    public String getPublicCatalog()
    {
        return "http://centraldemangas.com.br/mangas";
    }

    public String getLanguage() {
        return "POR";
    }

    @Override
    public String getDirectoryName() {
        return DIRECTORY_NAME;
    }

    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> new_urls) {
        try {
            StringBuilder text = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                mangaComleteReadLine(mItem, line, reader);
                if(needTitleSet && line.contains("<title>")) mItem.setTitle(getFromTitle(line, null, "||"));
                text.append(line);
            }
            return getMangaCompleteFromString(mItem, text, null);


        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder text,  ArrayList<String> new_urls) {
        long firstDate = System.currentTimeMillis();
        ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();

        // With no <p>, i stays -1, and indexOf treats a negative start as 0, so the chapter scan
        // still covers the whole text.
        int i = text.indexOf("<p>");
        if(i >= 0) {
            String d = getLineValueSB(text, "<p>", "<p>", "</p>", i);
            if (d != null) mItem.setDescription(d);
        }

        i = text.indexOf(ChapterUniq, i);
        while (i >= 0) {
            // Hrefs are site-relative (/online/...), so they are resolved against the manga link.
            String chLink = GlobalLinksUtils.getAbsolutTrueUrl(mItem.getMangaLink(), getLineValueSB(text, ChapterUniq, ChapterLinkToken1, ChapterLinkToken2, i));
            String chTitle = mItem.Title + " " +getLineValueSB(text, ChapterUniq, ChapterTitleToken1, ChapterTitleToken2, i);
            String storeDir = mItem.Directory + getPageName(chLink);
            // The lookup by title, link and store directory keeps chapters known from an earlier
            // parse from being added twice.
            BaseChapterItem ch_item = mItem.getChapterBy(chTitle, chLink, storeDir);

            if (ch_item == null){ //create a chapter for the manga
                ch_item = mItem.createChapterItem();
                ch_item.setTitle(chTitle);
                ch_item.setLinkDir(chLink);
                ch_item.setStoreDir(storeDir);
                mItem.Chapters.add(ch_item);
                ch_adds.add(ch_item);
            }
            i += ChapterUniq.length();
            i = text.indexOf(ChapterUniq, i);
        }

        i = 0;
        // Walking backwards gives the last new chapter the earliest time. For new chapters A, B
        // and C in page order, C gets t, B gets t+1 and A gets t+2, so the topmost entry is
        // newest.
        for(int k=ch_adds.size()-1; k >= 0; k--) {  //add the order from left to right descending time
            BaseChapterItem ch_item = ch_adds.get(k);
           ch_item.setDate(firstDate + i);
            i++;
        }

        return true;
    }

    @Override
    protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text) {

        String pagesStr = getLineValueSB(text, PagesUniq, PagesToken1, PagesToken2, 0);

        if(pagesStr != null) {
            // Escaped slashes are unescaped, then each "," separator becomes a marker that the
            // split uses. For example a.jpg","b\/c.jpg yields a.jpg and b/c.jpg.
            String[] pages = pagesStr.replace("\\/", "/").replace("\",\"", "###").split("###");
            for (String img : pages) chItem.addPage(img, "");
        }
        // Pages the chapter already held before this call also count toward success.
        return (chItem.pages.size() > 0);
    }

    @Override
    public String getEncoding() {
        return "iso-8859-1";
    }

    @Override
    public void setCookieContent(HttpURLConnection httpConnection) {
        httpConnection.setRequestProperty("User-Agent","Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13");
        httpConnection.setRequestProperty("Referer",HOST);
    }
}
