/*
 * Extracts a list of strings from page text using a rule read from JSON. createArrayString builds
 * the rule, and getValue appends matches to a list the caller supplies. With a split pattern, one
 * block of text is cut into pieces; without one, delimited matches are gathered through
 * CustomParser.getPagesList. Each piece goes through the optional ReplacerString and is trimmed
 * before it is added.
 */
package org.welvovan.mangawatchman.parser.engine;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.mangawatchman.items.JSON;
import org.welvovan.mangawatchman.parser.CustomParser;
import org.welvovan.mangawatchman.parser.ParserClass;

public class GetArrayString{
    String start;
    String end;
    String after;
    String split;
    String token1;
    String token2;

    boolean details;

    ReplacerString replacer;

    /**
     * Returns null when json is null, when the key holds no object, or when parsing throws; the
     * exception is printed, not rethrown.
     */
    public static GetArrayString createArrayString(JSONObject json, String key){
        GetArrayString result = null;
        if(json != null){
            try {
                JSONObject jsonObject = JSON.getObjectSafe(json, key);
                if(jsonObject != null){
                    result = new GetArrayString(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    GetArrayString(JSONObject json) throws JSONException {
        start = JSON.getStringSafe(json,"start");
        end= JSON.getStringSafe(json,"end");


        after = JSON.getStringSafe(json, "after");
        split= JSON.getStringSafe(json,"split");

        token1 = JSON.getStringSafe(json, "token1");
        token2 = JSON.getStringSafe(json, "token2");


        // details starts false, so a missing flag keeps logging off.
        details = JSON.getBooleanSafe(json, "details", details);

        JSONObject replace = JSON.getObjectSafe(json, "replace");
        if(replace != null) {
            replacer = new ReplacerString(replace);
        }
    }


    public void getValue(ArrayList<String> values, StringBuilder content) {
        getValue(values, content, 0);
    }

    public void getValue(ArrayList<String>  values, StringBuilder content, int startValue) {

        if (split != null){
            if (start != null) {
                // If the start marker is missing, startValue becomes -1 and nothing is added.
                startValue = content.indexOf(start, startValue);
            }

            if (startValue >= 0) {
                // This writes token1 into the field, so every later call on this instance keeps it
                // as the anchor.
                if (after == null) {
                    after = token1;
                }


                String lineValue = null;

                if (token1 != null && token2 != null) {
                    lineValue = ParserClass.getLineValueSB(content, after, token1, token2, startValue);
                } else if (content.length() < 20000) {
                    lineValue = content.toString();
                }

                if (lineValue != null) {
                    // split is a regular expression; for example "a, b" split on "," gives "a" and
                    // " b", and replaceIfNeeded trims the second to "b".
                    String[] results = lineValue.split(split);
                    for(String attData : results){
                        attData = replaceIfNeeded(attData);

                        if(details){
                            System.out.println(String.format("[GetArrayString.add]%s", attData));
                        }
                        values.add(attData);
                    }
                }
            }
        }else {
            ArrayList<String> attValues = new ArrayList<>();
            CustomParser.getPagesList(content, attValues, start, token1, token2, end, "", "");
            for (int i = 0; i < attValues.size(); i++) {
                String attData = attValues.get(i);
                attData = replaceIfNeeded(attData);

                if(details){
                    System.out.println(String.format("[GetArrayString.add]%s", attData));
                }

                values.add(attData);
            }
        }
    }

    String replaceIfNeeded(String attData){
        String result = attData;
        if(replacer != null){
            result = replacer.replaceIfNeeded(attData);
        }
        // Trimming happens after replacement, so whitespace the replacer leaves at the ends is
        // removed too.
        return result.trim();
    }
}
