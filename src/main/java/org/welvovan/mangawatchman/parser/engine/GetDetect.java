/*
 * Tests whether page text contains a marker, optionally only inside a window bounded by start and
 * end markers. createDetect accepts a JSON object with start, end, value and values, a bare array
 * of candidate strings, or a plain string used as the single value. getIndex returns the position
 * of the first matching candidate, and detect turns that into a boolean.
 */
package org.welvovan.mangawatchman.parser.engine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.mangawatchman.items.JSON;

public class GetDetect {
    final String start;
    final String end;
    final String value;
    final String values[];

    /**
     * Returns null when json is null or the key is absent; a JSONException is printed and also
     * gives null.
     */
    public static GetDetect createDetect(JSONObject json, String key){
        GetDetect detect = null;
        if(json != null){
            try {
                Object data = JSON.getSafe(json,  key);
                if(data != null) {
                    if(data instanceof JSONObject){
                        detect = new GetDetect((JSONObject) data);
                    }else if(data instanceof JSONArray){
                        detect = new GetDetect((JSONArray) data);
                    }else{
                        detect = new GetDetect( (String) data);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return detect;
    }

    GetDetect(JSONObject json) throws JSONException {

        start = JSON.getStringSafe(json,"start");
        end= JSON.getStringSafe(json,"end");
        value= JSON.getStringSafe(json,"value");
        values = arrayToStrings(JSON.getArraySafe(json,"values"));
    }

    GetDetect(JSONArray jsonArray)throws JSONException {
        start = null;
        end = null;
        value = null;
        values = arrayToStrings(jsonArray);
    }

    GetDetect(String jsonstr){
        start = null;
        end = null;
        value = jsonstr;
        values = null;
    }

    /**
     * A null array gives null, so getIndex falls back to the single value.
     */
    String[] arrayToStrings(JSONArray json)throws JSONException{
        String[] strings;
        if(json == null){
            strings = null;
        }else {
            strings = new String[json.length()];
            for (int i = 0; i < json.length(); i++) {
                strings[i] = json.getString(i);
            }
        }
        return strings;
    }

    public boolean detect(StringBuilder content){
        return detect(content, 0);
    }

    public boolean detect(StringBuilder content, int startValue){
        int indexValue = getIndex(content, startValue);

        return indexValue >= 0;
    }

    public int getIndex(StringBuilder content){
        return getIndex(content, 0);
    }

    public int getIndex(StringBuilder content, int startValue){
        int index = startValue;

        if(start != null){
            index = content.indexOf(start, index);
        }

        // A missing start marker means no match at all, not a search from startValue.
        if(index < 0){
            return -1;
        }
        int endIndex = content.length();
        if(end != null){
            endIndex = content.indexOf(end, index);
        }

        // Without end, the window runs to the end of the content; an endIndex of 0 is also treated
        // as a miss.
        if(endIndex <= 0){
            return -1;
        }

        int sIndex = -1;
        if(values != null){
            // Candidates are tried in array order, and the first one inside the window wins even
            // if a later candidate occurs earlier. Example: content "abcXdef" with start "b", end
            // "d" and value "X" gives index 1 and endIndex 4, and returns 3.
            for (String value : values) {
                sIndex = content.indexOf(value, index);
                if (sIndex >= 0 && sIndex < endIndex){
                    return sIndex;
                }
            }
        }else{
            sIndex = content.indexOf(value, index);
            if (sIndex >= 0 && sIndex < endIndex){
                return sIndex;
            }
        }

        return -1;
    }
}
