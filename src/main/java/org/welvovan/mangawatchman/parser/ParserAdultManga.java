/*
 * Reuses ParserReadManga parsing for an adult-content site. It changes only the identity
 * constants, the catalog path and two fields set in the constructor. The test template gives the
 * expected fields for one sample manga.
 */
package org.welvovan.mangawatchman.parser;

import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserAdultManga extends ParserReadManga {

	public static final String TITLE = "AdultManga";
    public static final String HOST = "http://adultmanga.ru";
    public static final String DIRECTORY_NAME = "adultmanga";
    public static final String DIRECTORY = ParserClass.AppDirectory + DIRECTORY_NAME + "/";
    public static final String CATALOG = "assets://"+DIRECTORY_NAME+".dump";
    public static final long ID = 0x600;

	@Override
	public String getPublicCatalog() {		
		return HOST + "/list";
	}
	
	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	public ParserAdultManga(int image_id) {
		super(TITLE, CATALOG, DIRECTORY , HOST, ID, image_id);
		// These run after super, so they replace whatever the parent constructor assigned: the
		// source is marked adult and the chapter postfix becomes ?mature=1.
		isAdultContent = true;
		chapterUriPostfix = "?mature=1";
	}	
	
	@Override
	public MangaTestTemplate getTestTemplate() {
        // The test compares these expected values against a parsed sample; an empty cover and at
        // least 480 chapters are expected.
        return new MangaTestTemplate() {{
            	title = "Strongest Disciple Kenichi"; 
            	author = "Matsuena Syun";
            	mangaLink = "http://adultmanga.ru/strongest_disciple_kenichi";
            	genres = true;
            	summary = true;
            	cover = "";
            	rating = 1;
            	status = 1;
            	readRightToLeft = true;
            	minChapters = 480;
        }};
    }	
}
