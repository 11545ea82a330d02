package org.welvovan.dropbox;

import org.json.JSONObject;

/**
 * Metadata of one Dropbox file or folder.
 */
public class DropFile {
	public String name;
	public String path;
	public String root;
	public String mimeType;
	public long bytes;
	public boolean isDir;

	public DropFile() {
	}

	DropFile(JSONObject json) {
		path = json.optString("path", "/");
		root = json.optString("root", "dropbox");
		mimeType = json.optString("mime_type", null);
		bytes = json.optLong("bytes");
		isDir = json.optBoolean("is_dir");
		name = path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Folder that holds this entry; "/" for the top level.
	 */
	public String getParent() {
		int i = path.lastIndexOf('/');
		return i <= 0 ? "/" : path.substring(0, i);
	}
}
