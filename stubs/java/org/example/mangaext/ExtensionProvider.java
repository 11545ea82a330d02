/*
 * Stand-in for the content provider of a reader extension app, another program on the device,
 * written from the protocol the reader's ExtensionParser reads: "info" (one row: uri, prefs,
 * title, public link, language, logo, mature flag, folder, e-mail), "mangas" (link, title, author,
 * genre numbers, cover, rating, status), "mangas/get?link=" (a row with the description, then a
 * row per chapter: title, link), "chapters/get?link=" (a row per page: page link, image link; the
 * image is left for "page/get") and "page/get?link=" (the image link). It serves a few mangas of a
 * site whose images are under site. Not in the app's manifest: tests register it under
 * "provider.org.example.mangaext".
 */
package org.example.mangaext;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class ExtensionProvider extends ContentProvider {
	/** Where the extension's site is; its images are "<manga>/<chapter>/<page>.png" and "<manga>/cover.png". */
	public static String site = "http://manga.example";

	/** link, title, author, genres, pages of each chapter */
	static final String[][] MANGAS = { { "/sun", "Sun Quest", "Ann Lee", "0,2", "2,1" }, { "/moon", "Moon Road", "Bo Kim", "4", "1" } };

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getPath(), link = uri.getQueryParameter("link");
		MatrixCursor rows = new MatrixCursor(new String[] { "c0", "c1", "c2", "c3", "c4", "c5", "c6", "c7", "c8" });
		if (path.equals("/info"))
			rows.newRow().add(uri.getAuthority()).add("").add("Example Manga").add(site).add("en").add(site + "/logo.png").add("0")
					.add("examplemanga").add("ext@example.org");
		else if (path.equals("/page/get"))
			rows.newRow().add(link + ".png");
		for (String[] m : MANGAS) {
			String manga = site + m[0];
			String[] chapters = m[4].split(",");
			if (path.equals("/mangas"))
				rows.newRow().add(manga).add(m[1]).add(m[2]).add(m[3]).add(manga + "/cover.png").add("4").add("1");
			else if (path.equals("/mangas/get") && manga.equals(link)) {
				rows.newRow().add("").add(m[1] + " by " + m[2]);
				for (int c = 1; c <= chapters.length; c++)
					rows.newRow().add("Chapter " + c).add(manga + "/" + c);
			}
			for (int c = 1; path.equals("/chapters/get") && c <= chapters.length; c++)
				for (int p = 1; (manga + "/" + c).equals(link) && p <= Integer.parseInt(chapters[c - 1]); p++)
					rows.newRow().add(link + "/" + p).add("");
		}
		return rows;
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
