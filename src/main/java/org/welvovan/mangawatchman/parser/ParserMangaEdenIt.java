/*
 * Reuses the parent parser's page parsing for the Italian section of the same site. Only the site
 * constants, catalog page, language code and test expectations change.
 */
package org.welvovan.mangawatchman.parser;

import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserMangaEdenIt extends ParserMangaEdenEn {
	public static final String DIRECTORY_NAME = "mangaedenIt";
	public static final String DIRECTORY = ParserClass.AppDirectory + DIRECTORY_NAME+"/";
	public static final String TITLE = "MangaEden Italian";
	public final static String HOST = "http://www.mangaeden.com/";
	public final static String CATALOG = "assets://mangaedenIt.dump";
	public final static long ID = 9728L;
	
	@Override
    public String getPublicCatalog() {
    	return "http://www.mangaeden.com/it-directory/";
    }

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}
		
	public ParserMangaEdenIt(int imageId) {
		super(TITLE, CATALOG, DIRECTORY, HOST, "http://cdn.mangaeden.com/mangasimg/", ID,imageId);
		// Overwrites the English manga path that the parent constructor put in hostDump, so this
		// line has to stay after super.
		hostDump = HOST+"it-manga/";
	}

	@Override
	public String getLanguage() {
		return "IT";
	}
	
	@Override
	public MangaTestTemplate getTestTemplate() {
		// Expected results for the same known title in this language section.
		return new MangaTestTemplate() {
		{
			title = "Fairy Tail";
			author = "MASHIMA Hiro";
			mangaLink = "http://www.mangaeden.com/it-manga/fairy-tail/";
			genres = true;
			summary = true;
			cover = "http://mangachan.ru/uploads/posts/2011-09/thumbs/1315697697_fairy-tail.png";
			rating = 1;
			status = 1;
			readRightToLeft = true;
			minChapters = 330;
		}};
	}

}
