/*
 * Talks to the Drive v2 API. finishOAuthFlow and token() fill accessToken, refreshToken and the
 * expiry time, and open() adds the token as a Bearer header to each request. Before opening a
 * non-OAuth URL, open() refreshes the access token when the expiry has passed and a refresh token
 * is held, so callers never refresh by hand. call() returns a 200 answer as JSON, or null.
 * getAbout, getFiles and getFile build results from it, while downloadFile streams raw bytes.
 */
package org.welvovan.googledrive;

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
 * Google Drive REST client (Drive API v2 with OAuth 2; the token is refreshed when it expires).
 * The system property "googledrive.host" points both the API and the token calls at another host.
 */
public class GoogleDriveApi {
	static String host() {
		return System.getProperty("googledrive.host", "https://www.googleapis.com");
	}

	/**
	 * When the property is set, this is the same base as host(); the default is the sign-in host.
	 */
	static String accounts() {
		return System.getProperty("googledrive.host", "https://accounts.google.com");
	}

	static String files() {
		return host() + "/drive/v2/files";
	}

	final String clientId, clientSecret, redirectUri;
	public String accessToken;
	public String refreshToken;
	/** When the access token expires, in milliseconds. */
	public long expiresIn;

	public GoogleDriveApi(String clientId, String clientSecret, String redirectUri) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.redirectUri = redirectUri;
	}

	public String getAuthorizationUrl() {
		return accounts() + "/o/oauth2/auth?response_type=code&access_type=offline&client_id=" + encode(clientId) + "&redirect_uri="
				+ encode(redirectUri) + "&scope=" + encode("https://www.googleapis.com/auth/drive.readonly");
	}

	/**
	 * Trades the code of the sign-in callback ("...?code=XYZ", or the code alone) for tokens.
	 */
	public boolean finishOAuthFlow(String callback) {
		int i = callback.indexOf("code=");
		// Example: "cb?code=XYZ#frag" gives "XYZ" after the split at the first & or #. Without
		// "code=", the whole callback is used as the code.
		String code = i < 0 ? callback : callback.substring(i + 5).split("[&#]")[0];
		return token("grant_type=authorization_code&code=" + encode(code) + "&redirect_uri=" + encode(redirectUri));
	}

	/**
	 * Shared by the code exchange and the refresh: it appends the client credentials and, on a 200
	 * answer, stores the new tokens. It returns false when there is no answer or the answer holds
	 * no access token.
	 */
	boolean token(String form) {
		JSONObject json = call(accounts() + "/o/oauth2/token", form + "&client_id=" + encode(clientId) + "&client_secret=" + encode(clientSecret));
		if (json == null)
			return false;
		accessToken = json.optString("access_token", null);
		// A refresh answer without refresh_token keeps the one already held.
		refreshToken = json.optString("refresh_token", refreshToken);
		// Stored as an absolute time: expires_in 3600, which is also the default, sets it to now
		// plus 3,600,000 ms.
		expiresIn = System.currentTimeMillis() + json.optLong("expires_in", 3600) * 1000;
		return accessToken != null;
	}

	public About getAbout() {
		JSONObject json = call(host() + "/drive/v2/about", null);
		if (json == null)
			return null;
		About about = new About();
		JSONObject user = json.optJSONObject("user");
		// Reads user.displayName, or a top-level name when the user object is absent.
		about.displayName = user != null ? user.optString("displayName") : json.optString("name");
		return about;
	}

	public void signOut() {
		if (accessToken != null)
			call(accounts() + "/o/oauth2/revoke?token=" + encode(accessToken), null);
		accessToken = null;
		refreshToken = null;
		expiresIn = 0;
	}

	/**
	 * The entries of a folder; null on error.
	 */
	public ArrayList<DriveFile> getFiles(String folderId) {
		// For folderId "root", the query is "'root' in parents and trashed=false", URL-encoded;
		// one request asks for up to 1000 entries.
		JSONObject json = call(files() + "?maxResults=1000&q=" + encode("'" + folderId + "' in parents and trashed=false"), null);
		JSONArray items = json == null ? null : json.optJSONArray("items");
		if (items == null)
			return null;
		ArrayList<DriveFile> files = new ArrayList<DriveFile>();
		for (int i = 0; i < items.length(); i++)
			files.add(new DriveFile(items.optJSONObject(i)));
		return files;
	}

	public DriveFile getFile(String id) {
		JSONObject json = call(files() + "/" + encode(id), null);
		return json == null ? null : new DriveFile(json);
	}

	/**
	 * Builds the URL only; no request is made.
	 */
	public String getDownloadUrl(String id) {
		return files() + "/" + encode(id) + "?alt=media";
	}

	public long downloadFile(String id, OutputStream out) throws IOException {
		HttpURLConnection conn = open(getDownloadUrl(id));
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + conn.getResponseCode() + " for " + id);
		InputStream in = conn.getInputStream();
		try {
			return copy(in, out);
		} finally {
			in.close();
		}
	}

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
			return URLEncoder.encode(s != null ? s : "", "UTF-8");
		} catch (IOException e) {
			return s;
		}
	}

	HttpURLConnection open(String url) throws IOException {
		// OAuth paths are excluded because token() itself goes through call() and open(); without
		// this check, a refresh would try to refresh again.
		if (refreshToken != null && System.currentTimeMillis() > expiresIn && !url.contains("/o/oauth2/"))
			token("grant_type=refresh_token&refresh_token=" + encode(refreshToken));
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
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			copy(in, body);
			String s = body.toString("UTF-8");
			// A 200 with a blank body becomes an empty object instead of a parse error, so callers
			// still see success.
			return new JSONObject(s.trim().length() > 0 ? s : "{}");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			GlobalFilesUtils.closeQuietly(in);
		}
		return null;
	}
}
