/*
 * Parses a German-language reader site. A manga page gives a description and chapter links, and
 * each new chapter gets a timestamp one below the previous one. A chapter page gives image URLs
 * from a JavaScript pages array. After the inherited headers are applied, every request is sent as
 * a POST whose body is adult=true.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class MangaTubeParser extends ParserClass {
    public static final String DIRECTORY_NAME = "manga-tube";
    public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME +"/";
    public static final String TITLE = "MangaTube";
    public static final String HOST = "http://www.manga-tu.be/";
    public static final String CATALOG = "assets://manga-tube.dump";
    public static final long ID = 20992;

    /**
     * The description follows this bold label and is read from the next colon up to the next
     * closing tag.
     */
    public static final String DescriptionUniq = "<b>Beschreibung</b>";

    private static final String ChapterLinkUniq = "href=\"http://www.manga-tu.be/reader/read";
    private static final String ChapterLinkToken1 = "href=\"";
    private static final String ChapterLinkToken2 = "\"";
    private static final String ChapterTitleToken1 = "title=\"";
    private static final String ChapterTitleToken2 = "\"";

    public MangaTubeParser(int image_id) {
        super(TITLE, CATALOG, DIRECTORY, HOST, "http://www.manga-tu.be/content/comics/", ID, image_id);
    }

    @Override
    public String getDirectoryName() {
        return DIRECTORY_NAME;
    }

    public String getPublicCatalog()
    {
        return "http://www.manga-tu.be/reader/list/";
    }

    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> new_urls) {
        try {
            StringBuilder text = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                mangaComleteReadLine(mItem, line, reader);
                if(needTitleSet && line.contains("<title>")) mItem.setTitle(getFromTitle(line, null, "::"));
                text.append(line);


            }
            return getMangaCompleteFromString(mItem, text, null);


        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder text, ArrayList<String> new_urls) {
        long dateStart = System.currentTimeMillis();

        int i = text.indexOf(DescriptionUniq);
        if(i >= 0)
        {
            String d = getLineValueSB(text, DescriptionUniq, ":", "</", i);
            if(d != null) mItem.setDescription(d);
        }

        // With no description label, i is -1, which indexOf treats as 0, so the scan starts at the
        // beginning.
        i = text.indexOf(ChapterLinkUniq, i);
        while (i > 0) {
            String ch_link =  getLineValueSB(text, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2, i);
            // Both values come from the anchor at i, and the title is that anchor's title
            // attribute.
            String ch_title =   getLineValueSB(text, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2, i);
            String storeDir = mItem.Directory + getPageName(ch_link);
            // The lookup keeps repeated parses from duplicating chapters, and only chapters
            // created here get a date.
            BaseChapterItem ch_item = mItem.getChapterBy(ch_title, ch_link, storeDir );
            if(ch_item == null) //create a chapter for the manga
            {
                ch_item = mItem.createChapterItem();
                ch_item.setTitle(ch_title);
                ch_item.setLinkDir(ch_link);
                ch_item.setStoreDir(storeDir);
                ch_item.setDate(dateStart);
                // The first link on the page is newest: three new links get t, t-1 and t-2.
                dateStart--;
                mItem.Chapters.add(ch_item);
            }
            // When the caller supplies a list, every link found is reported, whether new or
            // already known.
            if(new_urls != null)
            {
                new_urls.add(ch_link);
            }
            // Moving past the marker keeps indexOf from returning the same link again.
            i += ChapterLinkUniq.length();
            i = text.indexOf(ChapterLinkUniq, i);
        }

        return true;
    }

    @Override
    protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text) {
        ArrayList<String> pages = new ArrayList<String>();
        // Each URL comes from a "url":"..." entry between var pages and the closing ], with no
        // prefix or suffix added.
        getPagesList(text, pages,"var pages", "\"url\":\"", "\"", "]", "", "");
        // Stripping backslashes turns JSON-escaped forms such as http:\/\/ into plain URLs.
        for(String page: pages) chItem.addPage(page.replace("\\", ""), "");
        return true;


    }

    @Override
    public String getLanguage() {
        return "GER";
    }

    @Override
    public void setCookieContent(HttpURLConnection httpConnection) {
        super.setCookieContent(httpConnection);
        // Output must be enabled before getOutputStream, and the method must be set before the
        // stream connects, so this order is required.
        httpConnection.setDoOutput(true);

        try {
            httpConnection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            e.printStackTrace();
        }

        String urlParameters  = "adult=true";
        try {
            // Getting the output stream connects, which fixes the headers and method from this
            // point. The body is written as one byte per character.
            DataOutputStream wr = new DataOutputStream( httpConnection.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public MangaTestTemplate getTestTemplate() {
        return new MangaTestTemplate() {
            {
                title = "11eyes";
                mangaLink = "http://www.manga-tu.be/reader/series/11eyes/";
                summary = true;
                cover = "http://www.manga-tu.be/content/comics/11eyes_50ea80b2f0cea/thumb_cover_(1).jpg";
                minChapters = 5;
            }
        };
    }
}
