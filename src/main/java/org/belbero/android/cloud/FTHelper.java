/*
 * Queries Google Fusion Tables over HTTPS. makeSelectRequest puts the SQL and API key into the
 * query string, fetches the response text and parses it as JSON. executeSql accepts only responses
 * that contain "rows". getCharsForManga builds a query for characters whose manga_list contains
 * the bracketed uuid and maps each row to a CharacterItem. The static helpers work with the
 * "[item],[item]" list format stored in those columns.
 */
package org.belbero.android.cloud;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.belbero.android.ApplicationEx;
import org.belbero.android.helpers.StorageHelper;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.CharacterItem;

/**
 *
 * Helper for google fusion table
 */
public class FTHelper {

    private static final String TABLE_MANGAS = "1LFVOik87sEjLbIcIfUcwpNDRTlkfqn1ABKyPH0c";
    private static final String TABLE_CHARS = "1YErHaPPaCdHG8xXvoOkEwIbj_8s7duRSeElDL2U";
    private static final String BASE_URL = "https://www.googleapis.com/fusiontables/v1/query";
    private static final String API_KEY = "YOUR_API_KEY";
    public static int QUERY_LIMIT = 100;

    public final ApplicationEx app;

    public FTHelper(ApplicationEx app) {
        this.app = app;
    }

    /**
     * Returns null when nothing was fetched. Malformed JSON throws ParseException, and the
     * response must be a JSON object. Uri.Builder encodes the query parameters. The Java system
     * property belbero.fusion.url, when set, replaces BASE_URL.
     */
    JSONObject makeSelectRequest(String sql) throws ParseException {
        Uri uri = Uri.parse(System.getProperty("belbero.fusion.url", BASE_URL));
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("sql", sql);
        builder.appendQueryParameter("key", API_KEY);
        uri = builder.build();

        String str = GlobalLinksUtils.getStringFromUri(uri.toString());

        JSONParser parser = null;
        if (str == null)
            return null;
        else {
            parser = new JSONParser();
            JSONObject json = (JSONObject) parser.parse(str);
            return json;
        }
    }

    JSONObject executeSql(String sql) {
        try {
            JSONObject ret = makeSelectRequest(sql);
            // A response without "rows" is treated the same as a failed request: the SQL is
            // printed to stdout and null is returned.
            if (ret != null && ret.containsKey("rows"))
                return ret;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        System.out.println("Error sql=" + sql);
        return null;
    }

    /**
     * Appends a number in the bracketed list form, so 5 becomes "[5]".
     */
    static void addEnum(StringBuilder str, int num) {
        str.append('[');
        str.append(num);
        str.append(']');
    }

    /**
     * Adds " AND " only when the clause already has content, so the first condition has no leading
     * AND.
     */
    static void addANDCond(StringBuilder sqlWhere) {
        if (sqlWhere.length() > 0)
            sqlWhere.append(" AND ");
    }



    public ArrayList<CharacterItem> getCharsForManga(String uuid) {
        // Escape the value so it stays inside the quoted SQL literal
        String value = uuid.toLowerCase(Locale.US).replace("\\", "\\\\").replace("'", "\\'");
        String sql = "SELECT name,summary,cover,link,manga_list FROM "+ TABLE_CHARS +" WHERE manga_list CONTAINS '["+value+"]' ORDER BY link;";
        JSONObject obj = executeSql(sql);
        if (obj == null) {
            // null means the request failed. A query that matches nothing gives an empty list.
            return null;
        }
        ArrayList<CharacterItem> list = new ArrayList<>();
        JSONArray rows = (JSONArray) obj.get("rows");
        for (int i = 0; i < rows.size(); i++) {
            // Column indexes follow the SELECT order: name, summary, cover, link, manga_list.
            JSONArray row = (JSONArray) rows.get(i);
            CharacterItem ch = new CharacterItem();
            ch.name = (String) row.get(0);
            ch.summary = (String) row.get(1);
            ch.cover = (String) row.get(2);
            ch.link = (String) row.get(3);
            ch.file = StorageHelper.CharsPhotoDir + GlobalLinksUtils.getPageName(ch.link);
            ch.setMainListLine((String) row.get(4));
            list.add(ch);
        }
        return list;
    }

    /**
     * Strips every bracket and splits on commas, so "[a],[b]" adds "a" and "b". Spaces are kept,
     * and an empty string adds one empty element.
     */
    public static void cloudStringToList(String value, ArrayList<String> intArray) {
        Collections.addAll(intArray, value.replace("[","").replace("]", "").split(","));


    }
}
