package org.belbero.android.sys;

import android.net.Uri;
import android.util.Log;

public class UriHelper
{
	public static final String TAG = "UriHelper";
	
	public static final String SCHEME = "belbero2";
	public static final String HOST_SHOW_MANGA = "show_manga";
	public static final String HOST_ADD_MANGA = "add_manga";
	public static final String HOST_READ_MANGA = "read_manga";
	public static final String PARAM_MANGA_ID = "manga_id";
	public static final String PARAM_CHAPTER_ID = "chapter_id";
	public static final String PARAM_TITLE = "title";
	public static final String PARAM_PAGES = "pages";
	public static final String PARAM_INDEX = "index";
	public static final String PARAM_LINK = "link";
	public static final String PARAM_FOLDER = "folder";
	
	public static Uri makeShowMangaUri(long manga_id, String title)
	{
		Log.d(TAG, "Manga title: " + title + ", id: " + manga_id);
		Uri uri = new Uri.Builder()
			.scheme(SCHEME)
			.authority(HOST_SHOW_MANGA)
			.appendQueryParameter(PARAM_MANGA_ID, String.valueOf(manga_id))
			.appendQueryParameter(PARAM_TITLE, title)
			.build();
			
		return uri;
	}
	
	public static Uri makeReadMangaUri(long manga_id, long chapter_id, String title)
	{
		Log.d(TAG, "Manga title: " + title + ", id: " + manga_id);
		Uri uri = new Uri.Builder()
			.scheme(SCHEME)
			.authority(HOST_READ_MANGA)
			.appendQueryParameter(PARAM_MANGA_ID, String.valueOf(manga_id))
			.appendQueryParameter(PARAM_CHAPTER_ID, String.valueOf(chapter_id))
			.appendQueryParameter(PARAM_TITLE, title)
			.build();
			
		return uri;
	}
	
	/**
	 * Same read_manga authority as the id-based overload, but with no manga_id or chapter_id, so a
	 * reader can tell the two forms apart by which parameters are present.
	 */
	public static Uri makeReadMangaUri(String folder, String pages, String link, int index, String title)
	{
		Uri uri = new Uri.Builder()
			.scheme(SCHEME)
			.authority(HOST_READ_MANGA)
			.appendQueryParameter(PARAM_PAGES, pages)
			.appendQueryParameter(PARAM_FOLDER, folder)
			.appendQueryParameter(PARAM_LINK, link)
			.appendQueryParameter(PARAM_INDEX, String.valueOf(index))
			.appendQueryParameter(PARAM_TITLE, title)
			.build();
			
		return uri;
	}
}
