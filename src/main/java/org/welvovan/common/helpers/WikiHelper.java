package org.welvovan.common.helpers;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.JSON;

/**
 * Finds the Wikipedia article of a title through the MediaWiki search API. The Java system
 * property belbero.wiki.url, when set, replaces the wiki host https://en.wikipedia.org/.
 */
public class WikiHelper {
	public static final String WIKI_URL_PROPERTY = "belbero.wiki.url";
	static final String WIKI_URL = "https://en.wikipedia.org/";

	/**
	 * The URL of the best matching article, "" when nothing matches, null when the search fails.
	 */
	public static String getWikiUrl(String title) throws JSONException, UnsupportedEncodingException {
		String host = GlobalLinksUtils.addPathSlash(System.getProperty(WIKI_URL_PROPERTY, WIKI_URL));
		JSONObject json;
		try {
			json = JSON.fromUrl(host + "w/api.php?action=query&list=search&format=json&srlimit=1&srsearch="
					+ URLEncoder.encode(title, "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if (json == null)
			return null;

		JSONArray found = json.getJSONObject("query").getJSONArray("search");
		if (found.length() == 0)
			return "";
		return host + "wiki/" + URLEncoder.encode(found.getJSONObject(0).getString("title").replace(' ', '_'), "UTF-8");
	}
}
