/*
 * Scrapes the site at HOST in two passes. The reader overload reads a series page line by line for
 * cover, description, genres and authors. Unless the link already ends in /completa, it then
 * switches the item's link to the /completa variant, calls getMangaComplete and restores the link
 * afterwards. A /completa page goes to the StringBuilder overload, which collects chapter links
 * and titles between two list markers, adds unseen chapters to the item and stamps them with
 * consecutive timestamps. Chapter pages are built from the option values of a select element
 * joined to the folder of the first http image on the page.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserSubmanga extends ParserClass {
    public static final String HOST = "http://submanga.com";
    public static final String CATALOG = "assets://submanga.dump";
    public static final String DIRECTORY = AppDirectory + "submanga/";
    public static final String DIRECTORY_NAME = "submanga";
    public static final String TITLE = DIRECTORY_NAME;
    public static final long ID = 6144L;
    private static final String TAG = "ParserSubmanga";
    public boolean allowRedirect = true;
    private static final String GenreUniq = "http://submanga.com/genero/";
    private static final String MangaCoverUniq = "Suscribirse</a>";
    private static final String MangaDescriptionToken1 = "<p>";
    private static final String MangaDescriptionToken2 = "</p>";
    private static final String AuthorUniq = ">Creado por";
    private static final String ChapterLinkLineBefore = ">Todos los cap\u00EDtulos.</";
    private static final String ChapterLinkToken1 = "<a href=\"";
    private static final String ChapterLinkToken2 = "\"";
    private static final String ChapterTitleToken1 = "\">";
    private static final String ChapterTitleToken2 = "</a>";
    private static final String ChapterPagesToken1 = "value=\"";
    private static final String ChapterPagesToken2 = "\"";
    private static final String ChapterPageUniq = "<img src=\"http";
    private static final String ChapterPageToken1 = "<img src=\"";
    private static final String ChapterPageToken2 = "\"";

    public ParserSubmanga(int image_id) {
        // The image base handed to the parent is the host plus /static/media, the same folder as
        // the cover link in the test template.
        super(TITLE, CATALOG, DIRECTORY, HOST, HOST + "/static/media", ID, image_id);
    }

    @Override
    public String getPublicCatalog() {
        return "http://submanga.com/series/n";
    }

    @Override
    public String getDirectoryName() {
        return DIRECTORY_NAME;
    }

    @Override
    protected MangaItems GetMangaListFromString(BufferedReader reader) {
        return null;
    }

    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
        try {
            // A /completa page is read whole and parsed by the StringBuilder overload instead of
            // line by line.
            if (mItem.getMangaLink().endsWith("/completa")) {
                StringBuilder str = getReaderToStringBuilder(reader);
                return getMangaCompleteFromString(mItem, str, chapters);
            }
            //Read Head---------------------------
            String line;
            int pos;
            while ((line = reader.readLine()) != null) {
                mangaComleteReadLine(mItem, line, reader);
                // Cover and description follow the subscribe link, and the description must be on
                // the very next line; the break ends this pass there, so genre and author lines
                // count only if they appear earlier in the page.
                if (line.indexOf(MangaCoverUniq) > 0) {
                    String cover = getLineValueAfterUniq(line, "<img", "src=\"", "\"");
                    if (cover != null)
                        mItem.setImageLink(cover);
                    line = reader.readLine();
                    String value = getLineValue(line, MangaDescriptionToken1, MangaDescriptionToken1, MangaDescriptionToken2);
                    if (value != null) {
                        // <br/> tags become newlines so the description keeps its line breaks.
                        value = value.replace("<br/>", "\n");
                        mItem.setDescription(value);
                    }
                    break;
                }
                // A genre line can hold several genre links; each round takes the text between the
                // next '>' and the following '</', then jumps to the next genre link, and stops
                // when none is left or a tag is not closed. For example, a genre link whose anchor
                // text is Drama adds Drama.
                if ((pos = line.indexOf(GenreUniq)) >= 0) {
                    int end;
                    while (pos > 0) {
                        pos = line.indexOf('>', pos);
                        if (pos < 0) {
                            break;
                        }
                        pos++;

                        end = line.indexOf("</", pos);
                        if (end < 0) {
                            break;
                        }
                        addGenreFromString(mItem.GenreList, line.substring(pos, end));
                        pos = line.indexOf(GenreUniq, end);
                    }
                }
                // Same walk for authors, but the search for '>' starts past the marker so the
                // marker's own leading '>' is skipped; names are joined with commas, so two
                // creators give "A,B".
                if ((pos = line.indexOf(AuthorUniq)) >= 0) {
                    int end;
                    StringBuilder authors = new StringBuilder();
                    while (pos > 0) {
                        pos = line.indexOf('>', pos + AuthorUniq.length());
                        if (pos < 0) {
                            break;
                        }
                        pos++;

                        end = line.indexOf("</", pos);
                        if (end < 0) {
                            break;
                        }
                        if (authors.length() > 0) authors.append(",");
                        authors.append(line.substring(pos, end));
                        pos = line.indexOf(AuthorUniq, end);
                    }
                    // The author is set even when no name was found, leaving it empty.
                    mItem.setAuthor(authors.toString());
                }
            }
            // This line pass collects no chapters, so the link is switched to /completa and
            // getMangaComplete is called with it; the finally block restores the original link
            // even if that call throws, so the item keeps its series URL.
            if (!mItem.getMangaLink().endsWith("/completa")) {
                String backUp = mItem.getMangaLink();
                mItem.setMangaLink(mItem.getMangaLink() + "/completa");
                log(2, TAG, "REDIRECT->" + mItem.getMangaLink());
                try {
                    return getMangaComplete(mItem, null);
                } finally {
                    mItem.setMangaLink(backUp);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder str, ArrayList<String> chapters) {
        long date = System.currentTimeMillis();

        if (needTitleSet) {
            // The page title is cut at " &mdash; " and the word "completa" is removed, since this
            // is the /completa page.
            String title = getFromTitleSB(str, null, " &mdash; ");
            if (title != null) {
                title = title.replace("completa", "");
                mItem.setTitle(title);
            }
        }

        String link, uniq, title, dir;
        BaseChapterItem ch_item;
        ArrayList<BaseChapterItem> ch_adds = new ArrayList<>();
        int pos, end, specials;
        pos = str.indexOf(ChapterLinkLineBefore);
        end = str.indexOf(">Ver todos");
        if(end < 0)end = str.length();
        specials = str.indexOf(">Especiales<"); 
        while (pos > 0 && pos < end) {

            link = getLineValueSB(str, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2, pos);
            if (link == null) {
                break;
            }
            // pos moves past this anchor before any skip, so the continue below still advances to
            // the next anchor instead of looping on the same one.
            pos = str.indexOf(ChapterLinkToken1, pos);
            if (pos >= end) {
                break;
            }
            pos += ChapterLinkToken1.length();
            title = getLineValueSB(str, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2, pos);
            if (title == null) {
                break;
            }
            // In-page anchors and links ending in /p/1 are not chapters and are skipped.
            if(link.startsWith("#") || link.endsWith("/p/1")){
                continue;
            }

            // The stored link is rebuilt as HOST/c/ plus the link's page name, and the same page
            // name is used for the chapter's storage folder under the manga directory.
            uniq = getPageName(link);
            link = HOST + "/c/" + uniq;
            dir = GlobalLinksUtils.addPathSlash(mItem.Directory) + uniq + '/';
            // A null from getChapterBy means the chapter is new; known chapters are neither added
            // again nor re-dated.
            if (mItem.getChapterBy(title, link, dir) == null) {
                ch_item = mItem.createChapterItem();
                ch_item.setTitle(title.trim());
                ch_item.setLinkDir(link);
                ch_item.setStoreDir(dir);
                // Only chapters found after the specials heading are tagged; without the heading
                // specials is -1 and nothing is tagged.
                if(specials > 0 && pos > specials){
                    ch_item.tags = "Especiales";
                }
                mItem.Chapters.add(ch_item);
                ch_adds.add(ch_item);
            }

        }

        // New chapters get consecutive timestamps counting up from the last one found, so the
        // first listed gets the highest: with new chapters A, B, C in page order, C gets date, B
        // date+1 and A date+2.
        long i = 0;
        for (int x = ch_adds.size()-1; x >= 0; x--) {
            ch_item = ch_adds.get(x);
            ch_item.setDate(i + date);
            i++;
        }

        return true;
    }



    @Override
    protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder str) {
        String img;
        ArrayList<String> pages = new ArrayList<>();

        // Page names are the option values inside the select element.
        getPagesList(str, pages, "<select", ChapterPagesToken1, ChapterPagesToken2,
                "</select>", "", "");
        // The first image whose src starts with http supplies the folder for every page; without
        // it the chapter fails.
        img = getLineValueSB(str, ChapterPageUniq, ChapterPageToken1, ChapterPageToken2, 0);
        if (img == null) return false;
        String imgDir = GlobalLinksUtils.getDirName(img);

        // Each page name becomes that folder plus the name plus ".jpg", so page 5 gives the folder
        // followed by 5.jpg; an empty select leaves the chapter without pages but still returns
        // true.
        for (String page : pages) {
            img = imgDir + page + ".jpg";
            chItem.addPage(img, page);
        }
        return true;
    }

    @Override
    public void setCookieContent(HttpURLConnection httpConnection) {
        // The connection gets a fixed desktop browser User-Agent string.
        httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13");
    }

    @Override
    public String getLanguage() {
        return "SPA";
    }

    @Override
    public MangaTestTemplate getTestTemplate() {
        // Reference values for one series page, checked through MangaTestTemplate.
        return new MangaTestTemplate(){{
            title = "Naruto"; author="Masashi Kishimoto"; mangaLink="http://submanga.com/Naruto";
            genres = true; summary = true;cover="http://submanga.com/static/media/Naruto.jpg";
            rating = 1;
            minChapters = 630;
        }};
    }
}
