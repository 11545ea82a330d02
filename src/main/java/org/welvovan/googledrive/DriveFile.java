/*
 * Fills a Drive file's fields from a v2 JSON item, with missing keys giving empty strings, 0 or
 * false. It reads the parents array into Parent entries, and isFolder tells folders by their mime
 * type.
 */
package org.welvovan.googledrive;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Metadata of one Drive file or folder (Drive API v2).
 */
public class DriveFile {
	public static final String FOLDER = "application/vnd.google-apps.folder";

	public static class Parent {
		public String id;
		public boolean isRoot;
	}

	public String id;
	public String title;
	public String mimeType;
	public long fileSize;
	public List<Parent> parents = new ArrayList<Parent>();

	public DriveFile() {
	}

	DriveFile(JSONObject json) {
		id = json.optString("id");
		title = json.optString("title");
		mimeType = json.optString("mimeType");
		fileSize = json.optLong("fileSize");
		JSONArray array = json.optJSONArray("parents");
		// A missing parents array leaves the list empty.
		for (int i = 0; array != null && i < array.length(); i++) {
			Parent p = new Parent();
			p.id = array.optJSONObject(i).optString("id");
			p.isRoot = array.optJSONObject(i).optBoolean("isRoot");
			parents.add(p);
		}
	}

	public boolean isFolder() {
		return FOLDER.equals(mimeType);
	}
}
