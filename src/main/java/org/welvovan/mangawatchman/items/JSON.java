/*
 * Loads JSON text from a file or URL into org.json objects and reads keys with fallbacks.
 * fromFile, fromFileArray and fromUrl return null when the helper yields no text. Each Safe getter
 * checks has() first and returns the default, or null, when the key is absent. A key that is
 * present but holds the wrong type still reaches the org.json getter, which throws JSONException.
 */
package org.welvovan.mangawatchman.items;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;

public class JSON {
	public static JSONObject fromFile(File file) throws IOException, JSONException {
		String s = GlobalFilesUtils.getStringFromFile(file);
		return s == null ? null : new JSONObject(s);
	}
	
	public static JSONArray fromFileArray(File file) throws IOException, JSONException {
		String s = GlobalFilesUtils.getStringFromFile(file);
		return s == null ? null : new JSONArray(s);
	}
	
	public static JSONObject fromUrl(String url) throws IOException, JSONException {
		String s = GlobalLinksUtils.getStringFromUri(url);
		return s == null ? null : new JSONObject(s);
	}
	
	/**
	 * The default is used only for a missing key, not for a key whose value is JSON null.
	 */
	public static String getStringSafe(JSONObject json, String key, String def) throws JSONException {
		if(json.has(key)) return json.getString(key);
		return def;
	}
	public static String getStringSafe(JSONObject json, String key) throws JSONException {
		if(json.has(key)) return json.getString(key);
		return null;
	}
	/**
	 * As with the other defaults here, only a missing key falls back. The conversion of a present
	 * value is left to org.json.
	 */
	public static int getIntSafe(JSONObject json, String key, int def) throws JSONException {
		if(json.has(key)) return json.getInt(key);
		return def;
	}
	
	public static boolean getBooleanSafe(JSONObject json, String key, boolean def) throws JSONException {
		if(json.has(key)) return json.getBoolean(key);
		return def;
	}
	
	/**
	 * Returns the raw stored value, so the caller must check its type.
	 */
	public static Object getSafe(JSONObject json, String key) throws JSONException {
		if(json.has(key)) return json.get(key);
		return null;
	}
	
	public static JSONObject getObjectSafe(JSONObject json, String key) throws JSONException {
		if(json.has(key)) return json.getJSONObject(key);
		return null;
	}
	
	public static JSONObject getObjectSafe(JSONObject json, String key, JSONObject def) throws JSONException {
		if(json.has(key)) return json.getJSONObject(key);
		return def;
	}
	
	public static JSONArray getArraySafe(JSONObject json, String key) throws JSONException {
		if(json.has(key)) return json.getJSONArray(key);
		return null;
	}
	
	public static long getLongSafe(JSONObject json, String key, long def) throws JSONException {
		if(json.has(key)) return json.getLong(key);
		return def;
	}
	
	/**
	 * Behaves the same as getSafe.
	 */
	public static Object get(JSONObject json, String key) throws JSONException {
		return json.has(key) ? json.get(key) : null;
	}
	
	/**
	 * Accepts either one string, which becomes a one-element array, or a JSON array. Any other
	 * type, or a missing key, returns null. Example: "a" gives {"a"}, and ["a","b"] gives
	 * {"a","b"}.
	 */
	public static String[] getStringArray(JSONObject json, String key) throws JSONException {
		String[] res = null;
		if(json.has(key)) {
			Object obj = get(json, key);
			if(obj instanceof String) {
				res = new String[] { (String)obj };
			} else if(obj instanceof JSONArray) {
				JSONArray arr = (JSONArray) obj;
				res = new String[arr.length()];
				for(int i=0; i<arr.length(); i++)
					res[i] = arr.getString(i);
			}
		}
		
		return res;
	}
}
