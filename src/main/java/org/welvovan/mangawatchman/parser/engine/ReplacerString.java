package org.welvovan.mangawatchman.parser.engine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.mangawatchman.items.JSON;

/**
 * One replace rule: {"from": text, "to": text} replaces every occurrence of a text, and
 * {"regex": pattern, "to": text} every match of a regular expression ($1 names a group). In "to",
 * {url}, {host}, {path}, {page} and {pagename} stand for the address being parsed.
 */
public class ReplacerString {
    final String from;
    final Pattern pattern;
    final String to;

    /**
     * The key may hold one rule or an array of rules. Null when it is absent or broken.
     */
    public static ReplacerString[] createCorrectionArray(JSONObject json, String key){
        ReplacerString[] result = null;
        if(json != null){
            try {
                Object data = JSON.getSafe(json, key);
                if(data instanceof JSONArray){
                    JSONArray array = (JSONArray) data;
                    result = new ReplacerString[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        result[i] = new ReplacerString(array.getJSONObject(i));
                    }
                }else if(data instanceof JSONObject){
                    result = new ReplacerString[] { new ReplacerString((JSONObject) data) };
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result = null;
            }
        }
        return result;
    }

    public ReplacerString(JSONObject json) throws JSONException {
        from = JSON.getStringSafe(json, "from");
        String regex = JSON.getStringSafe(json, "regex");
        pattern = regex != null ? Pattern.compile(regex) : null;
        to = JSON.getStringSafe(json, "to", "");
    }

    /**
     * The text with the rule applied, or the text itself when the rule does not match.
     */
    public String replaceIfNeeded(String s){
        if(s == null){
            return null;
        }
        String to = GetEnvironment.getEnvironment.apply(this.to);
        if(pattern != null){
            Matcher m = pattern.matcher(s);
            return m.find() ? m.replaceAll(to) : s;
        }
        return from != null && s.contains(from) ? s.replace(from, to) : s;
    }
}
