/*
 * Another ParserReadManga subclass for an adult-content site. It differs from the parent only in
 * its identity constants, its catalog path and three flags set in the constructor. Its test
 * template describes one sample manga.
 */
package org.welvovan.mangawatchman.parser;

import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserAllHentai extends ParserReadManga {

	public static final String TITLE = "AllHentai";
    public static final String HOST = "http://allhentai.ru";
    public static final String DIRECTORY_NAME = "allhentai";
    public static final String DIRECTORY = ParserClass.AppDirectory + DIRECTORY_NAME + "/";
    public static final String CATALOG = "assets://"+DIRECTORY_NAME+".dump";
    public static final long ID = 0x650;

	@Override
	public String getPublicCatalog() {		
		return HOST + "/list";
	}
	
	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	public ParserAllHentai(int image_id) {
		super(TITLE, CATALOG, DIRECTORY , HOST, ID, image_id);
		// All three flags are set to true after super, so they override any values the parent
		// constructor gave.
		external = true;
		isAdultContent = true;
		isHidden = true;
	}	
	
	@Override
	public MangaTestTemplate getTestTemplate() {
        // Expects status 2 and at least 18 chapters for the sample, where the AdultManga template
        // expects status 1.
        return new MangaTestTemplate() {{
            	title = "Sinful Mother"; 
            	mangaLink = "http://allhentai.ru/sinful_mother";
            	genres = true;
            	summary = true;
            	cover = "";
            	rating = 1;
            	status = 2;
            	readRightToLeft = true;
            	minChapters = 18;
        }};
    }	
}
