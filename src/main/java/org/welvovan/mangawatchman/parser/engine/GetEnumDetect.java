package org.welvovan.mangawatchman.parser.engine;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.mangawatchman.items.JSON;

/**
 * Picks one of several named values by what the page holds, e.g. {"ongoing": "Ongoing",
 * "complete": ["Completed", "Finished"], "default": "ongoing"}. Each name takes a GetDetect rule.
 */
public class GetEnumDetect {
    final GetDetect[] detects;
    public int defaultValue = -1;

    public static GetEnumDetect createEnumDetect(JSONObject json, String key, String[] names){
        GetEnumDetect result = null;
        if(json != null){
            try {
                JSONObject data = JSON.getObjectSafe(json, key);
                if(data != null){
                    result = new GetEnumDetect(data, names);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public GetEnumDetect(JSONObject json, String[] names) throws JSONException {
        detects = new GetDetect[names.length];
        String def = JSON.getStringSafe(json, "default");
        for (int i = 0; i < names.length; i++) {
            detects[i] = GetDetect.createDetect(json, names[i]);
            if(names[i].equals(def)){
                defaultValue = i;
            }
        }
    }

    /**
     * Index of the first name whose rule matches; otherwise defaultValue when set, else def.
     */
    public int get(StringBuilder content, int def){
        for (int i = 0; i < detects.length; i++) {
            if(detects[i] != null && detects[i].detect(content)){
                return i;
            }
        }
        return defaultValue >= 0 ? defaultValue : def;
    }
}
