/*
 * Reuses the ParserMangaReader parsing for another host and adds only the catalog URL, directory
 * name, request headers and a test manga link.
 */
package org.welvovan.mangawatchman.parser;

import java.net.HttpURLConnection;

import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class MangaPandaParser extends ParserMangaReader {
    public final static String DIRECTORY_NAME = "mangapanda";
    public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME +"/";
    public static final String TITLE = "MangaPanda";
    public static final String HOST = "http://www.mangapanda.com/";
    public final static String CATALOG = "assets://mangapanda.dump";
    public final static long ID = 528;

    public MangaPandaParser(int image_id) {
        super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, image_id);

    }

    public String getPublicCatalog()
    {
        return "http://www.mangapanda.com/popular/";
    }

    @Override
    public String getDirectoryName() {
        return DIRECTORY_NAME;
    }


    @Override
    public void setCookieContent(HttpURLConnection httpConnection) {
        // Every connection passed in gets a desktop browser User-Agent and the site root as
        // Referer before it is used.
        httpConnection.setRequestProperty("User-Agent","Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
        httpConnection.setRequestProperty("Referer","http://www.mangapanda.com/");

    }

    @Override
    public MangaTestTemplate getTestTemplate() {
        // Starts from the parent's template and changes only the manga link, so the other test
        // expectations stay as inherited.
        MangaTestTemplate temp = super.getTestTemplate();
        temp.mangaLink = "http://www.mangapanda.com/93/naruto.html";
        return temp;
    }
}
