package org.welvovan.common.helpers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.welvovan.common.GlobalLinksUtils;

/**
 * Finds the Wikipedia article of a title through the MediaWiki open search API, which answers
 * [search, [titles], [descriptions], [urls]]. The Java system property belbero.wiki.url, when set,
 * replaces the wiki host https://en.wikipedia.org/.
 */
public class WikiHelper {
	public static final String WIKI_URL_PROPERTY = "belbero.wiki.url";
	static final String WIKI_URL = "https://en.wikipedia.org/";

	/**
	 * The URL of the best matching article, "" when nothing matches, null when the search fails.
	 */
	public static String getWikiUrl(String title) throws JSONException, UnsupportedEncodingException {
		String host = GlobalLinksUtils.addPathSlash(System.getProperty(WIKI_URL_PROPERTY, WIKI_URL));
		String s = GlobalLinksUtils.getStringFromUri(host + "w/api.php?action=opensearch&format=json&limit=1&search="
				+ URLEncoder.encode(title, "UTF-8"));
		if (s == null)
			return null;

		JSONArray urls = new JSONArray(s).getJSONArray(3);
		return urls.length() == 0 ? "" : urls.getString(0);
	}
}
