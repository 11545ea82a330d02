/*
 * Produces catalogue page addresses one at a time: build it with makeIterator, call next() and,
 * while it returns true, call get() for the current address; reset() rewinds to before the first.
 * The cursor index is the only mutable state, so one instance serves one walk at a time.
 */
package org.welvovan.mangawatchman.parser.engine;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.mangawatchman.items.JSON;

/**
 * Catalogue page addresses: {"url": "http://site/list?p={i}", "start": 1, "end": 9, "step": 1}
 * puts each number in place of {i}; with "values": [...] each value is used instead. A plain
 * string, or a url with no range, gives that one address.
 */
public class GetIterator {
    final String url;
    final String[] values;
    final int start;
    final int end;
    final int step;
    /**
     * Position of the current address; -1 means next() has not yet been called.
     */
    int index;

    public static GetIterator makeIterator(JSONObject json, String key){
        GetIterator result = null;
        if(json != null){
            try {
                Object data = JSON.getSafe(json, key);
                if(data instanceof JSONObject){
                    result = new GetIterator((JSONObject) data);
                }else if(data instanceof String){
                    result = new GetIterator(new JSONObject().put("url", data));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    GetIterator(JSONObject json) throws JSONException {
        url = json.getString("url");
        values = JSON.getStringArray(json, "values");
        start = JSON.getIntSafe(json, "start", 0);
        // The end defaults to start, so a url with no range yields exactly one address, the start
        // itself.
        end = JSON.getIntSafe(json, "end", start);
        int step = JSON.getIntSafe(json, "step", 1);
        this.step = step != 0 ? step : 1;
        reset();
    }

    public void reset(){
        index = -1;
    }

    public boolean next(){
        index++;
        if(values != null){
            return index < values.length;
        }
        int value = start + index * step;
        // Example: start 1, end 9, step 4 gives 1, 5 and 9, then 13 passes the end and next()
        // returns false; a negative step counts down to the end instead.
        return step > 0 ? value <= end : value >= end;
    }

    public String get(){
        return url.replace("{i}", values != null ? values[index] : String.valueOf(start + index * step));
    }
}
