/*
 * Reuses the ParserMangaHere parsing for a Spanish-language mirror and supplies its host, catalog,
 * cover base, public directory and language code.
 */
package org.welvovan.mangawatchman.parser;

public class EsMangaHereParser extends ParserMangaHere {
    public final static String DIRECTORY_NAME = "mangahere_es";
    public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME +"/";
    public static final String TITLE = "MangaHere Español";
    public static final String HOST = "http://es.mangahere.co";
    public final static long ID = 12289;
    public final static String CATALOG = "assets://mangahere_es.dump";

    public EsMangaHereParser(int image_id) {
        super(TITLE, CATALOG, DIRECTORY, HOST, "http://s.mangahere.co/store/manga", ID, image_id);
        // Assigned after super, so the inherited chapter scan matches hrefs of the form "
        // href="/manga/.
        ChapterLineUniq = "\" href=\"/manga/";
    }

    public String getPublicCatalog()
    {
        return "http://es.mangahere.co/directory/";
    }

    public String getLanguage() {
        return "SPA";
    }
}
