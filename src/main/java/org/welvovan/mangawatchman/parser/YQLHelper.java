/*
 * Fetches a manga or chapter page through the YQL public HTML query service and hands the response
 * to the parser. Both methods wrap the parser's URL in the same "select * from html" statement and
 * URL-encode it as UTF-8 into the q parameter. They then open the stream and close it afterwards,
 * and any failure gives false.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

public class YQLHelper {

    static final String BASE_LINK = "http://query.yahooapis.com/v1/public/yql?";

    public static boolean getMangaComplete(ParserClass parser, BaseMangaItem mangaItem, ArrayList<BaseChapterItem> BaseChapterItems) {
        String link = null;
        try {
            String select = String.format("select * from html where url=\"%s\" and xpath=\"*\";", parser.getMangaURL(mangaItem).toString());
            // Encoding the whole statement keeps its quotes, spaces and the inner URL's own
            // characters from breaking the outer query string.
            link = BASE_LINK + "q=" + URLEncoder.encode(select, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }

        InputStream is = GlobalLinksUtils.getStreamFromUri(link, null);
        if (is != null) {
            try {
                // This reader uses the platform default charset, unlike the chapter path, which
                // uses parser.getEncoding().
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                return parser.getMangaCompleteProc(mangaItem, BaseChapterItems, br);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                GlobalFilesUtils.closeQuietly(is);
            }
        }
        return false;
    }


    public static boolean getChapterComplete(ParserClass parser, BaseChapterItem chItem) {
        // The timestamp is recorded before any network work, so it marks the attempt even when the
        // attempt fails.
        ParserClass.LastGetChapterComplete = System.currentTimeMillis();
        // Pages are cleared up front, so a failed attempt leaves the chapter with no pages rather
        // than stale ones.
        chItem.clearPages();

        String link;
        try {
            String select = String.format("select * from html where url=\"%s\" and xpath=\"*\";", parser.getChapterURL(chItem).toString());
            link = BASE_LINK + "q=" + URLEncoder.encode(select, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }

        InputStream is = GlobalLinksUtils.getStreamFromUri(link, null);
        if (is != null) {
            try {
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, parser.getEncoding()));
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are joined without separators, so the parser sees the response as one
                    // continuous string.
                    sb.append(line);
                }
                // Success also needs at least one page; a parse that reports true but finds none
                // still returns false.
                if (parser.getChapterCompleteFromString(chItem, sb) && chItem.pages.size() > 0) {
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                GlobalFilesUtils.closeQuietly(is);
            }
            return false;
        }
        return false;
    }
}
