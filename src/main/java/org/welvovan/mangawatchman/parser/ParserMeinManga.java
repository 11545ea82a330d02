/*
 * Parses a German-language manga site in three steps. The manga page supplies the title,
 * description and the address of a separate chapter-list page, which is kept in a field. After the
 * manga page is done, that page is downloaded and its option list becomes chapter items. Each
 * chapter page supplies its page links and the image of the page being viewed. Pages are flagged
 * as two-half pages, and the second half's image is derived from the first half's name.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserMeinManga extends ParserClass {
	public static final String TAG = "ParserMeinManga";
	public static final String TITLE = "MeinManga";
    public static final String CATALOG = "assets://meinmanga.dump";
    public static final long ID = 0x1100;
    public static final String DIRECTORY_NAME = "meinmanga";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://www.meinmanga.com/";

    @Override public String getPublicCatalog() { return "http://www.meinmanga.com/DIRECTORY/all/"; }
    @Override public String getDirectoryName(){ return DIRECTORY_NAME; }

	public ParserMeinManga(int parserConfIndex) {
		super(TITLE, CATALOG, DIRECTORY, HOST, "http://www.meinmanga.com/pic/logo",  ID, parserConfIndex);
		// Dump downloads use the site's manga path rather than the bare host.
		hostDump = "http://www.meinmanga.com/manga";
        // Turns on two-half page handling, which relies on getPageItemSecondHalf to build the
        // second image address.
        useTwoHalfePage = true;
        // Passed to GlobalLinksUtils.encodeURLPath when the chapter-list address is encoded.
        saveURLPercentSymbol = false;
    }

	/*
	 * MainPage
	 */

	@Override protected MangaItems GetMangaListFromString(BufferedReader reader) { return null; }

	/*
	 * TITLE PAGE METHODS
	 */
	/* Chapter list FindToken */
	private static final String ChaptersLinkLineBefore = "<select";
	private static final String ChaptersLinkToken1 = "value=\"";
	private static final String ChaptersLinkToken2 = "\"";
	/* Description FindToken*/
	private static final String MangaDescriptionLineBefore = "Kurzbeschreibung</h1>";
	private static final String ChapterLinkLineBefore = "align=\"absmiddle\"";
	private static final String ChapterLinkToken1 = "<a href=\"";
	private static final String ChapterLinkToken2 = "\"";

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
		// Every line is passed to mangaComleteReadLine and also collected, so the whole page can
		// be searched as one StringBuilder by the overload below.
		try {
			StringBuilder text = new StringBuilder();
			String line;
			while((line=reader.readLine())!=null) {
                mangaComleteReadLine(mItem,line,reader);
                text.append(line);
			}
			return getMangaCompleteFromString(mItem, text, null);
		} catch (IOException e) { e.printStackTrace(); }
		return false;
	}

    /**
     * Chapter-list address found on the manga page; it stays set only between
     * getMangaCompleteFromString and afterMangaComplete.
     */
    String MangaChaptersLink = null;
    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder str, ArrayList<String> chapters) {
        // The title is read only when the caller asks for it, from the element with class chrname.
        if (needTitleSet)
        mItem.setTitle(getLineValueSB(str, "class=\"chrname\"",">","</",0));

        int index = str.indexOf(MangaDescriptionLineBefore);
        if (index>=0){
            String value = getLineValueSB(str,MangaDescriptionLineBefore,">","</div>",index);
            if (value!=null)
                mItem.setDescription(value);
        }
        // The marker only positions the search; the link itself is the first href that follows it,
        // made absolute against the manga's own link.
        index = str.indexOf(ChapterLinkLineBefore);
        if (index>=0){
            String link = getLineValueSB(str,ChapterLinkToken1,ChapterLinkToken1,ChapterLinkToken2,index);
            MangaChaptersLink = getAbsolutLink(link,mItem.getMangaLink());
        }
        // Returns true even when no description or chapter link was found.
        return true;
    }

    @Override
    protected void afterMangaComplete(BaseMangaItem mItem) {
        // Clearing the field after use keeps a later manga from reusing this manga's chapter-list
        // address.
        if (MangaChaptersLink!=null){
            GetMangaChaptersComplete(mItem, MangaChaptersLink);
            MangaChaptersLink = null;
        }
    }

    /**
     * Downloads the chapter-list page and hands its text to GetMangaChaptersCompleteFromString; it
     * returns false on a non-200 response, a null stream, or any URL or I/O error, which are only
     * logged or printed.
     */
    public boolean GetMangaChaptersComplete(BaseMangaItem mItem, String chaptersLink){
        boolean ret = false;

        try {
            final URL url = new URL(GlobalLinksUtils.encodeURLPath(saveURLPercentSymbol,chaptersLink));
            final HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            // Request headers come from setCookieContent before the response code is read, because
            // reading the code sends the request.
            setCookieContent(httpConnection);
            int httpRC = httpConnection.getResponseCode();
            if (httpRC!= HttpURLConnection.HTTP_OK){
                log(0, TAG, "ERROR Response code not HTTP OK");
            } else {
                final InputStream input = getInputEncoding(httpConnection);
                if (input == null) {
                    log(0, TAG, "ERROR Input Stream is null");
                } else {
                    try {
						// The page is read as UTF-8 and the stream is closed in the finally block
						// even if parsing throws.
						StringBuilder str = getReaderToStringBuilder(new BufferedReader(new InputStreamReader(input, "UTF-8")));
						ret = GetMangaChaptersCompleteFromString(mItem,str);
                    } finally { input.close(); }
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * Walks the value attributes inside the first select element; each one is a chapter link, and
     * the text after the option's next ">" up to "</" is its title. Only chapters that
     * getChapterBy does not find are created.
     */
    protected boolean GetMangaChaptersCompleteFromString(BaseMangaItem manga, StringBuilder str){
        long time = System.currentTimeMillis();
        ArrayList<BaseChapterItem> chAdds = new ArrayList<>();
        int index = str.indexOf(ChaptersLinkLineBefore);
        if (index>=0){
            index = str.indexOf(ChaptersLinkToken1,index);
            int end = str.indexOf("</select>",index);
            // The loop ends when no further value attribute exists or the next one lies past the
            // closing select tag.
            while (index > 0 && index < end){
                String value = getLineValueSB(str,ChaptersLinkToken1, ChaptersLinkToken1, ChaptersLinkToken2, index);
                // Moving past the token makes the title search and the next indexOf start after
                // the current attribute.
                index += ChaptersLinkToken1.length();
                if (value!=null){
                    String link = value;
                    String uniq = getPageName(link);
                    // The store folder is the manga directory plus the page name of the link, e.g.
                    // a link ending in "s658/" gives "<dir>s658/".
                    String folder = manga.Directory + uniq + "/";
                    value = getLineValueSB(str,">",">","</",index);
                    if (value!=null){
                        BaseChapterItem chItem = manga.getChapterBy(value, link, folder);
                        if (chItem == null) {
                            chItem = manga.createChapterItem();
                            chItem.setTitle(value);
                            chItem.setLinkDir(link);
                            chItem.setStoreDir(folder);
                            chAdds.add(chItem);
                            manga.Chapters.add(chItem);
                        }
                    }
                }
                index = str.indexOf(ChaptersLinkToken1,index);
            }
        }
        // New chapters get dates counting back through the list: with A, B, C added in that order,
        // C gets now, B now+1 ms and A now+2 ms.
        int offset = 0;
        for (int i= chAdds.size()-1;i>=0;i--){
            BaseChapterItem ch_item = chAdds.get(i);
            ch_item.setDate(offset+time);
            offset++;
        }
        return true;
    }

    // Next CHAPTER COMPLETE

    //>Seite
    private static final String ChapterPagesLineBefore = ">Seite";
    //   value="/manga/Detective_Conan/s658/1303612320.html"
    private static final String ChapterPagesToken1 = "value=\"";
    private static final String ChapterPagesToken2 = "\"";
    //<img class="pic_" src="http:/.jpg">
    private static final String ChapterImageUniq = "<img class=\"pic_";
    private static final String ChapterImageToken1 = "src=\"";
    private static final String ChapterImageToken2 = "\"";

    @Override
    protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder str) {
        ArrayList<String> links = new ArrayList<>();
        getPagesList(str,links, ChapterPagesLineBefore,ChapterPagesToken1,ChapterPagesToken2, "</select>", chItem.linkDir, ".html");

        String mainImg = getPageImageFromString(str,chItem.linkDir);
        // Without an image on the current page the chapter fails, even if page links were found.
        if (mainImg == null)
            return false;
        for (String image: links) {
            chItem.addPage(mainImg,image);
            mainImg = "";
        }
        return true;
    }

    @Override
    protected String getPageImageFromString(StringBuilder str, String pageLink) {
        // The first img with class starting "pic_" is taken; a protocol-relative source gets
        // "http:", and one starting with "/pic" is resolved against the host.
        String image = getLineValueSB(str,ChapterImageUniq,ChapterImageToken1,ChapterImageToken2,0);
        if (image == null)
            return null;
        if (image.startsWith("//"))
            image = "http:"+image;
        else if (image.startsWith("/pic"))
            image = getAbsolutLink(image,host);
        return image;
    }

    @Override
    public String getPageItemSecondHalf(String urlToMiddlePage){
        return urlToMiddlePage.replace("_0.","_1.");
    }
    @Override public String getLanguage(){ return "GER"; }
	@Override public MangaTestTemplate getTestTemplate() {
		// Expected values checked by the parser test; fields marked catalog are taken from the
		// catalog, not from the manga page.
		return new MangaTestTemplate() {
			{
				title = "FAIRY TAIL";
				author = "Hiro Mashima";
				mangaLink = "http://www.meinmanga.com/manga/FAIRY_TAIL/";
				// catalog
				genres= true;
				summary = true;
				cover = HOST+"pic/logo/eab6e1a99a91a301bd3294ffd50aded6.jpg";
				rating = 1; // catalog
				status = 1; // catalog
				readRightToLeft = true;
				minChapters = 330;
			}
		};
    }
}
