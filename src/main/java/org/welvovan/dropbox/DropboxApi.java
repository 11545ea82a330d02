/*
 * Talks to Dropbox over HttpURLConnection. The sign-in flow fills accessToken and uid, and open()
 * adds that token as a Bearer header to every later request. call() sends a GET, or a form POST
 * when a form string is given, and parses a 200 answer as JSON; any other status or error gives
 * null. accountInfo, getFiles and getMediaUrl build their results from that JSON, while
 * downloadFile streams raw bytes through copy().
 */
package org.welvovan.dropbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;

/**
 * Dropbox REST client (API v1 with OAuth 2). The system property "dropbox.host" points both the
 * API and the file-content calls at another host.
 */
public class DropboxApi {
	/**
	 * The property is read again on each call, so a change applies to the next request.
	 */
	static String api() {
		return System.getProperty("dropbox.host", "https://api.dropbox.com") + "/1";
	}

	/**
	 * File downloads use this base; when the property is set, it equals the base from api().
	 */
	static String content() {
		return System.getProperty("dropbox.host", "https://api-content.dropbox.com") + "/1";
	}
	static final String AUTHORIZE = "https://www.dropbox.com/1/oauth2/authorize";

	final String appKey, appSecret, redirectUri;
	public String accessToken;
	public String uid;

	public DropboxApi(String appKey, String appSecret, String redirectUri) {
		this.appKey = appKey;
		this.appSecret = appSecret;
		this.redirectUri = redirectUri;
	}

	public void setAccessToken(String accessToken, String uid) {
		this.accessToken = accessToken;
		this.uid = uid;
	}

	public String getAuthoriztionUrl() {
		return AUTHORIZE + "?response_type=code&client_id=" + encode(appKey) + "&redirect_uri=" + encode(redirectUri);
	}

	/**
	 * Trades the code of the sign-in callback ("...?code=XYZ", or the code alone) for a token.
	 */
	public void finishAuthoriztion(String callback) {
		int i = callback.indexOf("code=");
		String code = i < 0 ? callback : callback.substring(i + 5).split("[&#]")[0];
		// When no token is set yet, open() adds no Authorization header. If the exchange fails,
		// call() returns null and the previous token stays in place.
		JSONObject json = call(api() + "/oauth2/token", "grant_type=authorization_code&code=" + encode(code) + "&client_id=" + encode(appKey)
				+ "&client_secret=" + encode(appSecret) + "&redirect_uri=" + encode(redirectUri));
		if (json != null)
			setAccessToken(json.optString("access_token", null), json.optString("uid", null));
	}

	public AccountInfo accountInfo() {
		JSONObject json = call(api() + "/account/info", null);
		if (json == null)
			return null;
		AccountInfo info = new AccountInfo();
		info.displayName = json.optString("display_name");
		return info;
	}

	/**
	 * The empty form makes call() send a POST; the local token and uid are cleared whatever the
	 * answer.
	 */
	public void signOff() {
		call(api() + "/disable_access_token", "");
		setAccessToken(null, null);
	}

	/**
	 * The entries of a folder; null on error.
	 */
	public ArrayList<DropFile> getFiles(String path) {
		// The escaped path follows "auto", and list=true asks for the contents array; an answer
		// without that array also yields null.
		JSONObject json = call(api() + "/metadata/auto" + escape(path) + "?list=true", null);
		JSONArray contents = json == null ? null : json.optJSONArray("contents");
		if (contents == null)
			return null;
		ArrayList<DropFile> files = new ArrayList<DropFile>();
		for (int i = 0; i < contents.length(); i++)
			files.add(new DropFile(contents.optJSONObject(i)));
		return files;
	}

	/**
	 * A direct link to the file; null on error.
	 */
	public String getMediaUrl(String path) {
		JSONObject json = call(api() + "/media/auto" + escape(path), "");
		return json == null ? null : json.optString("url", null);
	}

	public long downloadFile(String path, OutputStream out) throws IOException {
		HttpURLConnection conn = open(content() + "/files/auto" + escape(path));
		// A non-200 status throws before any byte reaches out; out stays open and belongs to the
		// caller.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + conn.getResponseCode() + " for " + path);
		InputStream in = conn.getInputStream();
		try {
			return copy(in, out);
		} finally {
			in.close();
		}
	}

	/**
	 * Returns the total byte count; the loop stops once read reports end of stream with -1.
	 */
	static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buff = new byte[8192];
		long count = 0;
		int n;
		while ((n = in.read(buff)) > 0) {
			out.write(buff, 0, n);
			count += n;
		}
		return count;
	}

	static String encode(String s) {
		try {
			// A null value is encoded as an empty string rather than throwing.
			return URLEncoder.encode(s != null ? s : "", "UTF-8");
		} catch (IOException e) {
			return s;
		}
	}

	static String escape(String path) {
		try {
			return GlobalLinksUtils.getURLPathEscape(path);
		} catch (IOException e) {
			return path;
		}
	}

	/**
	 * Both timeouts use the same shared value; without a token, no Authorization header is sent.
	 */
	HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(GlobalLinksUtils.TIMEOUT_CONNECTION);
		conn.setReadTimeout(GlobalLinksUtils.TIMEOUT_CONNECTION);
		if (accessToken != null)
			conn.setRequestProperty("Authorization", "Bearer " + accessToken);
		return conn;
	}

	/**
	 * GET, or POST of the form when it is given; the JSON answer, or null unless the status is 200.
	 */
	JSONObject call(String url, String form) {
		InputStream in = null;
		try {
			HttpURLConnection conn = open(url);
			if (form != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			// The status is checked before the body is read, so any non-200 answer yields null
			// without being parsed.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			copy(in, body);
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			GlobalFilesUtils.closeQuietly(in);
		}
		return null;
	}
}
