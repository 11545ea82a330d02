/*
 * Parses a Russian-language manga site and is also the base for parsers built through the
 * protected constructor. The manga page is read once line by line, so the title can be taken from
 * the title tag, and then searched as one StringBuilder for the description and the chapter table.
 * Chapter links carry a mature flag, and chapters marked vip are skipped. A chapter's page images
 * are read from a script array of objects, each with a url field.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserReadManga extends ParserClass {
    public static final String TITLE = "ReadManga";
    public static final String CATALOG = "assets://readmanga.dump";
    public static final long ID = 0x0500L;
    public static final String DIRECTORY_NAME = "readmanga";
    public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
    public static final String HOST = "http://readmanga.me";

    /**
     * Two description markers are tried in order; these are instance fields, not constants, unlike
     * the rest.
     */
    protected String MangaDescriptionLineBefore1 = "class=\"manga-description\"";
    protected String MangaDescriptionLineBefore2 = "itemprop=\"description\"";
    protected static final String MangaDescriptionToken2 = "<";

    protected static final String ChapterLinkToken1 = "<a href=\"";
    protected static final String ChapterLinkToken2 = "\"";
    protected static final String ChapterTitleToken1 = ">";
    protected static final String ChapterTitleToken2 = "</a>";
    protected static final String ChapterStart = "class=\"expandable";
    protected static final String ChapterEnd = "</table>";

    @Override public String getPublicCatalog() { return HOST+"/list"; }
    @Override public String getDirectoryName(){ return DIRECTORY_NAME; }

    public ParserReadManga(int parserConfIndex) {
        super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, parserConfIndex);
        // The postfix is used for chapter addresses, and the same text is removed again when
        // folder names are built.
        chapterUriPostfix = "?mature=1";
    }

	/**
	 * Lets subclasses for other sites reuse this parsing while supplying their own title, catalog,
	 * directory, host and id.
	 */
	protected ParserReadManga(String title, String catalog, String dir, String host, long id, int parserConfIndex){
		super(title, catalog, dir, host, "", id, parserConfIndex);
        chapterUriPostfix = "?mature=1";
	}

    private static final String ChapterImageToken1 = "var pictures = [{";
    private static final String ChapterImageToken2 = "}];";
    private static final String ChapterPageToken1 = "url:";
    private static final String ChapterPageToken2 = ",";

    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
        // The adult-content setting marks the manga as mature before the page is read.
        if (isAdultContent)
            mItem.Mature = 1;
        try {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                mangaComleteReadLine(mItem, line, reader);
                // The title is tried three ways: the text in parentheses; failing that, the text
                // before the first "." with braces and the site phrase removed; failing that, the
                // whole title line.
                if (needTitleSet && line.contains("<title>")) {
                    String title = getFromTitle(line, "(", ")");
                    if (GlobalStringUtils.isEmpty(title)) {
                        title = getFromTitle(line, null, ".");
                        // strip the site's "read manga in Russian" phrase from the page title
                        if (title != null)
                            title = GlobalStringUtils.removeBraces(title, true)
                                    .replace("\u0427\u0438\u0442\u0430\u0442\u044c \u043c\u0430\u043d\u0433\u0443 \u043d\u0430 \u0440\u0443\u0441\u0441\u043a\u043e\u043c", "").trim();
                    }
                    if (GlobalStringUtils.isEmpty(title))
                        title = getFromTitle(line, null, null);
                    mItem.setTitle(title);
                }
                text.append(line);
            }
            // The collected text is passed on with null chapters, so the second overload does the
            // description and chapter parsing.
            return getMangaCompleteFromString(mItem, text, null);
        } catch (IOException e) { e.printStackTrace(); }
        return false;
    }

    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder str, ArrayList<String> chapters) {
        if (isAdultContent)
            mItem.Mature = 1;
        long time = System.currentTimeMillis();
        ArrayList<BaseChapterItem> chAdds = new ArrayList<>();
        // After this block, index points to the description found, or is -1 when neither marker
        // exists; StringBuilder.indexOf treats a negative start as 0, so the chapter search then
        // starts at the top.
        int index = str.indexOf(MangaDescriptionLineBefore1);
        if (index>=0) {
	        index = str.indexOf(">",index);
            String value = getLineValueSB(str,">",">","</",index);
            if (value!=null)
                mItem.setDescription(value);
        } else {
            index = str.indexOf(MangaDescriptionLineBefore2);
            if (index >= 0) {
                String value = getLineValueSB(str, MangaDescriptionLineBefore2, ">", "</", index);
                if (value != null)
                    mItem.setDescription(value);
            }
        }

        // The chapter table runs from the expandable class marker to the next "</table>".
        index = str.indexOf(ChapterStart, index);
        int end =  str.indexOf(ChapterEnd,index);
        // A do-while runs at least once, so the first link after the table start is always tried;
        // the loop stops when no link is found or the next link lies past the table end.
        do {
            index = str.indexOf(ChapterLinkToken1,index);
            String link = getLineValueSB(str,ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2,index);
            if (link==null)
                break;
            // The folder name is the link with the "?mature=" text removed, taken before the link
            // is made absolute.
            String uniq = link.replace("?mature=","");
            link = getAbsolutLink(link,host);

            String folder = mItem.Directory+uniq;
            String title = getLineValueSB(str, "\">", "\">","<",index).trim();
            int begin = str.indexOf("</a>",index);
            // A ">vip<" marker counts only if it appears before the anchor's closing "</a>"; one
            // further on belongs to a later chapter.
            int vip = str.indexOf(">vip<",index);
            // skip chapters marked as vip
            if (vip<0 || vip>begin) {
                BaseChapterItem chItem = mItem.getChapterBy(title,link,folder);
                if (chItem == null) {
                    chItem = mItem.createChapterItem();
                    chItem.setTitle(title);
                    chItem.setLinkDir(link);
                    chItem.setStoreDir(folder);
                    mItem.Chapters.add(chItem);
                    chAdds.add(chItem);
                }
            }
            index += ChapterLinkToken1.length();
            index = str.indexOf(ChapterLinkToken1,index);
        } while (index > 0 && index < end);

        // The last chapter added gets the current time and each earlier one gets one more
        // millisecond, so earlier rows get later dates.
        int offset = 0;
        for (int i= chAdds.size()-1;i>=0;i--){
            BaseChapterItem ch_item = chAdds.get(i);
            ch_item.setDate(offset+time);
            offset++;
        }
        return true;
    }

    @Override
    protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder str) {
        // The image list is the content of the pictures array. Splitting on "},{" gives one string
        // per object, from which the url value is read up to the next comma.
        String value = getLineValueSB(str, ChapterImageToken1, ChapterImageToken1, ChapterImageToken2, 0);
        if (value != null) {
            value = value.replace("},{", "###");
            String[] pages = value.split("###");
            for (String page : pages) {
                value = getLineValue(page, ChapterPageToken1, ChapterPageToken1, ChapterPageToken2);
                if (value != null) {
                	// Quotes are stripped, addresses on the "d." subdomain are moved to "a.", and
                	// the result is resolved against the chapter link.
                	String link = value.replace("\"","").replace("'","").replace("http://d.","http://a.");
                    link = GlobalLinksUtils.getAbsolutTrueUrl(chItem.linkDir,link);
                    chItem.addPage(link, "");
                }
            }
        }
        // Returns true even when the pictures array is missing and no pages are added.
        return true;
    }

    @Override public void setCookieContent(HttpURLConnection httpConnection) {
        // Every request from this parser is sent with a desktop browser User-Agent.
        httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13");
    }

    @Override public String getLanguage(){ return "RU"; }
	@Override public MangaTestTemplate getTestTemplate() {
		// Expected values checked by the parser test; the cover is left empty, and fields marked
		// catalog are taken from the catalog.
		return new MangaTestTemplate() {
			{
				title = "One Piece";
				author = "Oda Eiichiro";
				mangaLink = "http://readmanga.me/one__piece";
				// catalog
				genres= true;
				summary = true;
				cover = "";
				rating = 1; // catalog
				status = 1; // catalog
				readRightToLeft = true;
				minChapters = 700;
			}
		};
	}
}
