package org.welvovan.common.yandexdisk;

/**
 * One entry of a WebDAV folder listing. path is the decoded path on the disk, folders without a
 * trailing slash (the root is "/").
 */
public class WebDavFile {
	public String name;
	public String path;
	public boolean isDir;
	public String contentType;
	public long fileLength;

	/**
	 * Folder that holds this entry, ending with "/"; null for the root.
	 */
	public String getParentPath() {
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		int i = p.lastIndexOf('/');
		return p.length() == 0 || i < 0 ? null : p.substring(0, i + 1);
	}
}
