/*
 * Stand-in for the content provider of the older app (package org.welvovan.mangawatchman, authority
 * org.welvovan.provider.mangawatchman), another program that HelloImportFragment imports from:
 * content://<authority>/mangas lists its library and content://<authority>/chapters/<manga id> the
 * chapters of one manga, in the column order of that app's tables. It serves a small library of its
 * own: two manga of site parser 4660, the first with its first chapter read, and one of a site
 * (parser 77) that this app does not have. It is not in the app's manifest; whoever plays the older
 * app registers it under the authority (tests: Robolectric.setupContentProvider).
 */
package org.welvovan.provider.mangawatchman;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class LibraryProvider extends ContentProvider {
	static final long DATE = 1300000000000L;
	static final Object[][] MANGAS = {
			{1L, 4660L, "Gamma", "Gil Mo", "Gamma", "http://old.example/manga/gamma", "", "", "Old friends.", "gamma", DATE, DATE},
			{2L, 4660L, "Delta", "Dee Ko", "Delta", "http://old.example/manga/delta", "", "", "", "delta", DATE, DATE},
			{3L, 77L, "Omega", "Oz", "Omega", "http://gone.example/omega", "", "", "", "omega", DATE, DATE}};
	static final Object[][] CHAPTERS = {
			{1L, 1L, "Chapter\n  1", -1L, "http://old.example/read/gamma/1", "Gamma/1", "", DATE, "true", "false", "false"},
			{2L, 1L, "Chapter 2", -1L, "http://old.example/read/gamma/2", "Gamma/2", "", DATE, "false", "false", "false"},
			{3L, 2L, "Chapter 1", -1L, "http://old.example/read/delta/1", "Delta/1", "", DATE, "false", "false", "false"},
			{4L, 3L, "Chapter 1", -1L, "http://gone.example/omega/1", "Omega/1", "", DATE, "false", "false", "false"}};

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		boolean mangas = "mangas".equals(uri.getPathSegments().get(0));
		MatrixCursor cursor = new MatrixCursor(mangas
				? new String[]{"_id", "parser_id", "title", "author", "directory", "catalog", "image_filename", "image", "description", "uniq", "last_update", "start_date"}
				: new String[]{"_id", "manga_id", "title", "translators", "dir", "store_dir", "pages", "date", "is_read", "is_bookmark", "is_favorite"});
		for (Object[] row : mangas ? MANGAS : CHAPTERS)
			if (mangas || row[1].equals(Long.valueOf(uri.getLastPathSegment())))
				cursor.addRow(row);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
