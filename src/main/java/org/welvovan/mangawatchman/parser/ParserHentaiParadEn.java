/*
 * Configures a parser that reuses the inherited MangaEden page parsing for a second host. The
 * constructor passes this site's title, catalog dump, storage directory, host and id to the
 * parent, then swaps the dump host and sets the adult, hidden and external flags. After the
 * inherited manga-page parse runs, the manga is always marked mature.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserHentaiParadEn  extends ParserMangaEdenEn{

	public static final String TITLE = "HentaiParad";
	public static final String HOST = "http://www.perveden.com/";
	public static final String CATALOG = "assets://hentaiparadeEn.dump";
	public static final String DIRECTORY_NAME = "hentaiparadeEn";
	public static final String DIRECTORY = AppDirectory+DIRECTORY_NAME+"/";
	public static final long ID = 9984L;

	@Override
	public String getPublicCatalog(){
		return "http://www.perveden.com/en-directory/";
	}

	@Override
	public String getDirectoryName(){
		return DIRECTORY_NAME;
	}
	
	public ParserHentaiParadEn(int image_id) {
		super(TITLE, CATALOG, DIRECTORY, HOST, "http://cdn.mangaeden.com/mangasimg/", ID, image_id);
		// Assigned after super returns, so this replaces any value the parent constructor gave
		// hostDump.
		hostDump = "http://www.perveden.com/en-manga/";
		isAdultContent = true;
		this.isHidden = true;
		this.external = true;
	}
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem,
			BufferedReader reader,ArrayList<String> chapters) {
		// The parent's result is returned unchanged, and Mature is set to 1 even when the parent
		// reports failure.
		boolean result = super.getMangaCompleteFromString(mItem, reader,chapters);
		mItem.Mature = 1;
		return result;
	}

	
	/**
	 * Expected values for one known manga on this site, including at least 23 chapters.
	 */
	public MangaTestTemplate getTestTemplate(){
		return new MangaTestTemplate(){{
			this.title = "Sinful Mother"; 
			this.author = "BAI Asuka";
			this.mangaLink = "http://www.perveden.com/en-manga/sinful-mother/"; 
			this.genres = true;
			this.summary = true;
			this.cover = "http://cdn.perveden.com/mangasimg/2a/2a7922b7f663e11187d68e96a36452f16a2b498f31eb2d15d3137ef2_r.jpg";
			this.rating = 1;
			this.status = 2;
			this.readRightToLeft = true;
			this.minChapters = 23;
		}};
	}

	
}
