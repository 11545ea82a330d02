/*
 * Serves Google Drive as a browsable folder tree for BrowserParser. Links have the form
 * "id/title", and getWrapFile turns them back into DriveFile entries without a request. Sign-in
 * state lives in the GoogleDriveApi client: loadCredentalsFromJson writes tokens and expiry
 * straight into it, and credentalsToJson reads them back, so tokens the client refreshes are saved
 * too. getFromUri lists a folder by id and adds a ".." entry from its first parent; downloadFile
 * streams a file by id to local storage.
 */
package org.welvovan.mangawatchman.parser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.googledrive.DriveFile;
import org.welvovan.googledrive.GoogleDriveApi;
import org.welvovan.mangawatchman.items.JSON;
import org.welvovan.mangawatchman.items.WrapDir;
import org.welvovan.mangawatchman.items.WrapFile;

/**
 * Browses and downloads files from Google Drive. A file's link is "id/title" (see makeLink); the
 * tokens and user name are kept as JSON credentials.
 */
public class GoogleDriveParser extends BrowserParser implements CloudStorage {
	public static final long ID = 32816L;
	public static final String DIRECTORY_NAME = "googledrive";

	public static final String CLIENT_ID = "YOUR_CLIENT_ID";
	public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

	protected static final String KEY_TOKEN = "drive_token";
	protected static final String KEY_REFRESH_TOKEN = "drive_refresh_token";
	protected static final String KEY_EXPIRES = "drive_expires";
	protected static final String KEY_USER_NAME = "drive_sign";

	public String userName;
	public GoogleDriveApi googleDrive;

	public GoogleDriveParser(int image_id) {
		super("Google Drive", DIRECTORY_NAME, "", ID, image_id);
		makeGoogleDriveApiV2(null);
	}

	public static String makeLink(String id, String title) {
		// The id comes first and getWrapFile splits at the first slash, so a title that holds
		// slashes survives the round trip.
		return id + "/" + title;
	}

	protected void makeGoogleDriveApiV2(String redirectUri) {
		googleDrive = new GoogleDriveApi(CLIENT_ID, CLIENT_SECRET, redirectUri);
	}

	protected String getAccessToken() {
		return googleDrive.accessToken;
	}

	@Override
	public boolean isAuth() {
		return getAccessToken() != null;
	}

	@Override
	public String getKey() {
		return "google_drive";
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public void loadCredentalsFromJson(JSONObject mainObj) throws JSONException {
		googleDrive.accessToken = JSON.getStringSafe(mainObj, KEY_TOKEN, null);
		googleDrive.refreshToken = JSON.getStringSafe(mainObj, KEY_REFRESH_TOKEN, null);
		// The kept expiry is an absolute time; once it has passed, the client refreshes on its
		// next request.
		googleDrive.expiresIn = JSON.getLongSafe(mainObj, KEY_EXPIRES, 0);
		userName = JSON.getStringSafe(mainObj, KEY_USER_NAME, null);
		saveCredentals();
	}

	@Override
	public JSONObject credentalsToJson() throws JSONException {
		return new JSONObject().put(KEY_TOKEN, googleDrive.accessToken).put(KEY_REFRESH_TOKEN, googleDrive.refreshToken)
				.put(KEY_EXPIRES, googleDrive.expiresIn).put(KEY_USER_NAME, userName);
	}

	@Override
	public String downloadUrl(String link) {
		// Only the id part of the link is used, and no request is made.
		return googleDrive.getDownloadUrl(((DriveFile) getWrapFile(link).getObject()).id);
	}

	@Override
	public WrapFile getStartDir() {
		// makeLink gives "root//", which getWrapFile splits into id "root" and title "/".
		return getWrapFile(makeLink("root", "/"));
	}

	@Override
	public WrapDir getFromUri(WrapFile dir, ContentBrowser.OnWrapFileListener listener) {
		DriveFile folder = (DriveFile) dir.getObject();
		ArrayList<DriveFile> files = isAuth() ? googleDrive.getFiles(folder.id) : null;
		if (files == null)
			return null;
		WrapDir result = new WrapDir(dir);
		// Folders built by getWrapFile have no parents, so only entries that came from a listing
		// get a ".." row.
		if (folder.parents.size() > 0) {
			DriveFile.Parent parent = folder.parents.get(0);
			// A root parent reuses the start entry without a request; any other parent is fetched,
			// and if that fetch fails no ".." is added.
			DriveFile upFile = parent.isRoot ? (DriveFile) getStartDir().getObject() : googleDrive.getFile(parent.id);
			if (upFile != null) {
				WrapFile up = new WrapFile(upFile);
				up.setName("..");
				result.files.add(up);
			}
		}
		// Folders are always listed, files only when the listener accepts their name.
		for (DriveFile f : files) {
			if (f.isFolder() || (listener != null && listener.onFileAdd(f.title)))
				result.files.add(new WrapFile(f));
		}
		return result;
	}

	@Override
	public long downloadFile(String src, String dst) {
		File f = new File(dst);
		FileOutputStream out = null;
		try {
			GlobalFilesUtils.createDirIfNotExist(f.getAbsoluteFile().getParent());
			out = new FileOutputStream(f);
			return googleDrive.downloadFile(((DriveFile) getWrapFile(src).getObject()).id, out);
		} catch (IOException e) {
			e.printStackTrace();
			GlobalFilesUtils.closeQuietly(out);
			// A failed transfer removes the partial file and returns 0.
			f.delete();
			return 0;
		} finally {
			GlobalFilesUtils.closeQuietly(out);
		}
	}

	/**
	 * Entry for a link "id/title" (or a bare id), taken for a folder.
	 */
	@Override
	protected WrapFile getWrapFile(String link) {
		DriveFile file = new DriveFile();
		int i = link.indexOf('/');
		// Example: "abc/Vol 1" gives id "abc" and title "Vol 1"; a bare "abc" gives id "abc" and
		// an empty title.
		file.id = i < 0 ? link : link.substring(0, i);
		file.title = i < 0 ? "" : link.substring(i + 1);
		file.mimeType = DriveFile.FOLDER;
		return new WrapFile(file);
	}
}
