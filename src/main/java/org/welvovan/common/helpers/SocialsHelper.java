/*
 * Gets share and like counts for a URL from several social counter services and adds them up. Each
 * getter URL-encodes the address, appends it to a fixed endpoint and finds a marker in the raw
 * response with plain string searches. It takes the text up to a terminator and parses it, with 0
 * as the default. Any missing marker, unparsable number or null response counts as 0, so the sums
 * never fail.
 */
package org.welvovan.common.helpers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalTypeUtils;

public class SocialsHelper {

	public SocialsHelper() {}

	final static String FB_LIKES_COUNT = "http://graph.facebook.com/";
	final static String TWITT_COUNT = "http://urls.api.twitter.com/1/urls/count.json?url=";
	final static String VK_SHARES_COUNT = "http://vk.com/share.php?act=count&index=1&url=";
	final static String GPLUS_COUNT = "https://plusone.google.com/u/0/_/+1/fastbutton?count=true&url=";

	/**
	 * For JSON replies the number follows the key and ends at the next comma or closing brace,
	 * whichever comes first.
	 */
	private static final String RESP_FB_LIKES_COUNT = "\"shares\":";
	private static final String RESP_TWITT_COUNT = "\"count\":";
	private static final String RESP_GPLUS_COUNT = "id=\"aggregateCount\"";
	private static final String RESP_GPLUS_COUNT_END = "</div>";
	private static final String RESP_VK_COUNT = "VK.Share.count(1,";
	private static final String RESP_VK_COUNT_END = ")";
	private static final String RESP_JSON_END = "}";
	private static final String RESP_JSON_NEXT = ",";

	/**
	 * Example: for {"count":12,"url":"x"} the comma comes before the brace, giving "12" and a
	 * result of 12; for {"count":5} only the brace is found, giving 5.
	 */
	public static int getTwittCount(String url) {
		int twittCount = 0;
		try {
			String result = GlobalLinksUtils.getStringFromUri(TWITT_COUNT + URLEncoder.encode(url, "utf-8"));
			if (result != null) {
				int startIndx = result.indexOf(RESP_TWITT_COUNT);
				if (startIndx >= 0) {
					startIndx+=RESP_TWITT_COUNT.length();
					int endIndx = result.indexOf(RESP_JSON_NEXT, startIndx);
					int endIndxFinal = result.indexOf(RESP_JSON_END, startIndx);
					if (endIndx>0 && endIndxFinal>0) endIndx = Math.min(endIndx, endIndxFinal);
					else if (endIndxFinal>0) endIndx = endIndxFinal;
					// When neither terminator is found endIndx stays -1, this check fails, and the
					// count stays 0.
					if (endIndx>startIndx) {
						String countS = result.substring(startIndx, endIndx).trim();
						twittCount = GlobalTypeUtils.getIntDef(countS, 0);
					}
				}
			}
		} catch (UnsupportedEncodingException e) {e.printStackTrace();}
		return twittCount;
	}

	/**
	 * Same scheme as getTwittCount, keyed on "shares":.
	 */
	public static int getFacebookLikesCount(String url) {
		int countLike = 0;
		try {
			String result = GlobalLinksUtils.getStringFromUri(FB_LIKES_COUNT + URLEncoder.encode(url, "utf-8"));
			if (result != null) {
				int startIndx = result.indexOf(RESP_FB_LIKES_COUNT);
				if (startIndx >= 0) {
					startIndx+=RESP_FB_LIKES_COUNT.length();
					int endIndx = result.indexOf(RESP_JSON_NEXT, startIndx);
					int endIndxFinal = result.indexOf(RESP_JSON_END, startIndx);
					if (endIndx>0 && endIndxFinal>0) endIndx = Math.min(endIndx, endIndxFinal);
					else if (endIndxFinal>0) endIndx = endIndxFinal;
					if (endIndx>startIndx) {
						String countS = result.substring(startIndx, endIndx).trim();
						countLike = GlobalTypeUtils.getIntDef(countS, 0);
					}
				}
			}
		} catch (UnsupportedEncodingException e) {e.printStackTrace();}
		return countLike;
	}

	/**
	 * The reply wraps the count in a call: for VK.Share.count(1, 7); the text before ")" is " 7",
	 * which trims to 7.
	 */
	public static int getVKSharesCount(String url) {
		int countLike = 0;
		try {
			String result = GlobalLinksUtils.getStringFromUri(VK_SHARES_COUNT + URLEncoder.encode(url, "utf-8"));
			if (result != null) {
				int startIndx = result.indexOf(RESP_VK_COUNT);
				if (startIndx >= 0) {
					startIndx+=RESP_VK_COUNT.length();
					int endIndx = result.indexOf(RESP_VK_COUNT_END, startIndx);
					if (endIndx>startIndx) {
						String countS = result.substring(startIndx, endIndx).trim();
						countLike = GlobalTypeUtils.getIntDef(countS, 0);
					}
				}
			}
		} catch (UnsupportedEncodingException e) {e.printStackTrace();}
		return countLike;
	}

	/**
	 * Finds the element carrying the aggregateCount id, skips to the end of its opening tag and
	 * reads up to "</div>".
	 */
	public static int getGooglePlusCount(String url) {
		int countLike = 0;
		try {
			String result = GlobalLinksUtils.getStringFromUri(GPLUS_COUNT + URLEncoder.encode(url, "utf-8"));
			if (result != null) {
				int startIndx = result.indexOf(RESP_GPLUS_COUNT);
				if (startIndx >= 0) {
					int endIndx = result.indexOf('>', startIndx);
					startIndx = endIndx + 1;
					endIndx = result.indexOf(RESP_GPLUS_COUNT_END, startIndx);
					if (endIndx>startIndx) {
						String countS = result.substring(startIndx, endIndx);
						// Group spaces are removed so that "26 432" parses as 26432.
						countS = countS.replace(" ", ""); // 26 432
						countS = countS.trim();
						countLike = GlobalTypeUtils.getIntDef(countS, 0);
					}
				}
			}
		} catch (UnsupportedEncodingException e) {e.printStackTrace();}
		return countLike;
	}

	public static int getSocialsCount(String url) {
		if (url==null) return 0;
		if (!url.startsWith("http")) url = "http://" + url;
		int res = getTwittCount(url) + getFacebookLikesCount(url) +
				getGooglePlusCount(url);
		return res;
	}

	/**
	 * Like getSocialsCount, but the VK share count is added as well.
	 */
	public static int getRussianSocialsCount(String url) {
		if (url==null) return 0;
		if (!url.startsWith("http")) url = "http://" + url;
		int res = getTwittCount(url) + getFacebookLikesCount(url) +
				getVKSharesCount(url) +
				getGooglePlusCount(url);
		return res;
	}

}
