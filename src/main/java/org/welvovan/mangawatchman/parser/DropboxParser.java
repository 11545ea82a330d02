/*
 * Serves Dropbox as a browsable folder tree for BrowserParser, with a Dropbox path as each entry's
 * link. setApi builds the DropboxApi client from the kept token and uid. loadCredentalsFromJson
 * fills the fields and passes them to that client, and credentalsToJson writes the fields back.
 * getFromUri lists a folder through the client, and downloadFile writes a file to local storage.
 */
package org.welvovan.mangawatchman.parser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.dropbox.DropFile;
import org.welvovan.dropbox.DropboxApi;
import org.welvovan.mangawatchman.items.JSON;
import org.welvovan.mangawatchman.items.WrapDir;
import org.welvovan.mangawatchman.items.WrapFile;

/**
 * Browses and downloads files from Dropbox. The OAuth token, user id and user name are kept as
 * JSON credentials.
 */
public class DropboxParser extends BrowserParser implements CloudStorage {
	public static final long ID = 32784L;
	public static final String DIRECTORY_NAME = "dropbox";

	public static final String APP_KEY = "YOUR_APP_KEY";
	public static final String APP_SECRET = "YOUR_APP_SECRET";

	protected static final String KEY_TOKEN = "db_token";
	protected static final String KEY_UID = "db_uid";
	protected static final String KEY_USER_NAME = "db_name";

	public String accessToken;
	public String uid;
	public String userName;
	public DropboxApi dropbox;

	public DropboxParser(int image_id) {
		super("Dropbox", DIRECTORY_NAME, "", ID, image_id);
		setApi(null);
	}

	/**
	 * A new client that returns to redirectUri after sign-in, signed in with the kept token.
	 */
	public void setApi(String redirectUri) {
		dropbox = new DropboxApi(APP_KEY, APP_SECRET, redirectUri);
		// At construction the token fields are still null, so the client starts signed out until
		// credentials are loaded.
		dropbox.setAccessToken(accessToken, uid);
	}

	@Override
	public boolean isAuth() {
		// Checks the client's token, not the accessToken field that credentalsToJson saves.
		return dropbox.accessToken != null;
	}

	@Override
	public String getKey() {
		return "dropbox";
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public void loadCredentalsFromJson(JSONObject mainObj) throws JSONException {
		accessToken = JSON.getStringSafe(mainObj, KEY_TOKEN, null);
		uid = JSON.getStringSafe(mainObj, KEY_UID, null);
		userName = JSON.getStringSafe(mainObj, KEY_USER_NAME, null);
		dropbox.setAccessToken(accessToken, uid);
		saveCredentals();
	}

	@Override
	public JSONObject credentalsToJson() throws JSONException {
		return new JSONObject().put(KEY_TOKEN, accessToken).put(KEY_UID, uid).put(KEY_USER_NAME, userName);
	}

	@Override
	public String downloadUrl(String path) {
		return dropbox.getMediaUrl(path);
	}

	@Override
	public WrapFile getStartDir() {
		return getWrapFile("/");
	}

	@Override
	public WrapDir getFromUri(WrapFile dir, ContentBrowser.OnWrapFileListener listener) {
		// When signed out, or when the listing fails, the result is null as ContentBrowser
		// requires.
		ArrayList<DropFile> files = isAuth() ? dropbox.getFiles(dir.getFileLink()) : null;
		if (files == null)
			return null;
		WrapDir result = new WrapDir(dir);
		String upDir = dir.getParent();
		// The ".." entry is a folder entry for the parent path; WrapDir.sort keeps it first.
		if (upDir != null) {
			WrapFile up = getWrapFile(upDir);
			up.setName("..");
			result.files.add(up);
		}
		// Folders are always listed, files only when the listener accepts their name.
		for (DropFile f : files) {
			if (f.isDir || (listener != null && listener.onFileAdd(f.name)))
				result.files.add(new WrapFile(f));
		}
		return result;
	}

	@Override
	public long downloadFile(String src, String dst) {
		File f = new File(dst);
		FileOutputStream out = null;
		try {
			// The parent folders of dst are created first so that the FileOutputStream can be
			// opened.
			GlobalFilesUtils.createDirIfNotExist(f.getAbsoluteFile().getParent());
			out = new FileOutputStream(f);
			return dropbox.downloadFile(src, out);
		} catch (IOException e) {
			e.printStackTrace();
			GlobalFilesUtils.closeQuietly(out);
			// A failed transfer removes the partial file and returns 0, the failure value of
			// ContentBrowser.
			f.delete();
			return 0;
		} finally {
			GlobalFilesUtils.closeQuietly(out);
		}
	}

	@Override
	protected WrapFile getWrapFile(String path) {
		DropFile file = new DropFile();
		file.path = path;
		file.root = "dropbox";
		// Entries built from a bare path are always marked as folders; no request is made to
		// check.
		file.isDir = true;
		file.name = GlobalLinksUtils.getPageName(path);
		return new WrapFile(file);
	}
}
