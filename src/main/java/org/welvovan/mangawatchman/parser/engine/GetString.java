/*
 * Extracts one string from page text using a rule read from JSON, or returns a fixed literal.
 * createString accepts either a JSON object with anchors and delimiter tokens or a plain string
 * used as the literal. getValue finds an anchor, takes the text between token1 and token2 after
 * it, runs it through the optional ReplacerString and trims it. The deprecated getValues repeats
 * that extraction for every occurrence of the anchor.
 */
package org.welvovan.mangawatchman.parser.engine;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.mangawatchman.items.JSON;
import org.welvovan.mangawatchman.parser.ParserClass;

public class GetString {
    final String value;
    String tag;
    String after;
    String skip;
    String before;
    String token1;
    String token2;
    ReplacerString replacer;

    /**
     * Any other value type, or a missing key, gives null.
     */
    public static GetString createString(JSONObject json, String key){
        GetString result = null;
        if(json != null){
            try{
                Object data = JSON.getSafe(json,  key);
                if(data instanceof JSONObject){
                    result = new GetString((JSONObject) data);
                }else if(data instanceof String){
                    result = new GetString( (String) data);
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return result;
    }


    GetString(String jsonstr){
        value = jsonstr;
    }
    GetString(JSONObject json) throws JSONException {
        value = null;
        tag = JSON.getStringSafe(json,"tag");
        after = JSON.getStringSafe(json,"after");
        skip= JSON.getStringSafe(json,"skip");
        before= JSON.getStringSafe(json,"before");

        token1 = JSON.getStringSafe(json, "token1");
        token2 = JSON.getStringSafe(json, "token2");

        JSONObject replace = JSON.getObjectSafe(json, "replace");
        if(replace != null) {
            replacer = new ReplacerString(replace);
        }
    }

    public String getValue(StringBuilder content) {
        return getValue(content, 0);
    }

    public String getValue(StringBuilder content, int startValue) {
        String result = null;
        int index;
        int indexEnd;
        if (value != null) {
            result = value;
        } else {

            index = startValue;
            // Only one anchor is used, in the order tag, after, skip, before; with none, the
            // search starts at startValue.
            if (tag != null) {
                index = content.indexOf(tag, index);
                if (index >= 0) {

                    // Backs up to the "<" that opens the element holding tag. Example: in <a
                    // href="x"> with tag "href" and both tokens ", index goes 3 then 0, token1 is
                    // found at 8, the value starts at 9 and token2 is at 10, giving "x".
                    index = content.lastIndexOf("<", index);
                }
            } else if (after != null) {
                index = content.indexOf(after, index);
            } else if(skip != null) {
                index = content.indexOf(skip, index);

                if (index >= 0) {
                    // skip moves past the marker itself, so token1 is searched only after it,
                    // whereas with after token1 may match inside the marker.
                    index += skip.length();
                }
            } else if(before != null) {
                index = content.indexOf(before, index);
            }


            if (index >= 0) {
                if(before != null){
                    // With before, token1 is its last occurrence at or before the before marker;
                    // token2 is still searched forward from there.
                    index = content.lastIndexOf(token1, index);
                }else {
                    index = content.indexOf(token1, index);
                }
                if(index >= 0){
                    index += token1.length();

                    indexEnd = content.indexOf(token2, index);
                    if (index >= 0 && indexEnd >= 0) {
                        result = content.substring(index, indexEnd);
                        result = replaceIfNeeded(result).trim();
                    }
                }
            }
        }

        return result;
    }

    String replaceIfNeeded(String attData){
        String result = attData;
        if(replacer != null){
            result = replacer.replaceIfNeeded(attData);
        }
        return result.trim();
    }


    @Deprecated
    public ArrayList<String> getValues(StringBuilder content, int startValue) {
        ArrayList<String> result = new ArrayList<>();


        if (value == null) {
            String after = this.after;
            if (after == null) {
                after = token1;
            }

            // The local copy falls back to token1 without changing the field.
            int startindex = content.indexOf(after, startValue);

            while (startindex >= 0) {

                String currentValue = ParserClass.getLineValueSB(content, after, token1, token2, startindex);

                // Stops at the first occurrence for which getLineValueSB returns null.
                if(currentValue == null)break;

                result.add(replaceIfNeeded(currentValue));

                // Resumes past the current anchor so the same occurrence is not read twice.
                startindex = content.indexOf(after, startindex + after.length());

            }
        }else{
            result.add(value);
        }

        return result;
    }

}
