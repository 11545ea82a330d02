package org.welvovan.mangawatchman.parser;

import org.welvovan.mangawatchman.items.WrapDir;
import org.welvovan.mangawatchman.items.WrapFile;

/**
 * A folder tree the user can browse and read mangas from: the SD card or a cloud drive.
 */
public interface ContentBrowser {

	interface OnWrapFileListener {
		/**
		 * Whether a plain file is listed. Folders are always listed.
		 */
		boolean onFileAdd(String fileName);
	}

	WrapFile getStartDir();

	/**
	 * Listing of dir, or null when it can't be read.
	 */
	WrapDir getFromUri(WrapFile dir, OnWrapFileListener listener);

	/**
	 * Copies the file src to dst and returns its size; 0 on failure.
	 */
	long downloadFile(String src, String dst);

	boolean isAuth();
}
