/*
 * Builds and maintains the app's registry of manga sources: a list of parser objects plus a copy,
 * sortedItems, kept in parserId order for binary search. init must run first. It adds the SD card
 * parser and three other fixed parsers, each also stored on the app object. It then adds site
 * parsers from bundled JSON assets and from JSON files in the parser directory, then extension
 * parsers stored in the database, and finally sorts the copy. Later calls add or remove extensions
 * in both lists and in the database, notify the shared parser observable, and look parsers up by
 * local id or by URI.
 */
package org.belbero.android.parser;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.db.DBAdapter;
import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.items.MangaItem;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.JSON;
import org.welvovan.mangawatchman.parser.CustomParser;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserSDCard;

public class ParserItems extends ArrayList<ParserClass>
{
	ApplicationEx app;
	public static long MangaFoxId = 2048;
	/**
	 * Wall-clock time in milliseconds of the latest addExtension call; stays 0 until one happens.
	 */
	public static long LastExtentionAdded = 0;
	/**
	 * Holds the same parsers as this list, in ascending parserId order by comparatorParser, so
	 * lookups and inserts can use binary search; outside init, adds and removes update both lists.
	 */
	final public ArrayList<ParserClass> sortedItems = new ArrayList<ParserClass>();

	public ParserItems(ApplicationEx _app)
	{
		app = _app;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void init()
	{		
		add(app.sdcardParser = new ParserSDCard(app.getString(R.string.sdcard_title), R.drawable.sdcard, StorageHelper.ZipDir));
		add(app.dropboxParser = new DropboxParser2(app, R.drawable.dropbox));
		add(app.yandexDiskParser = new YandexDiskParser2(app, R.drawable.yandex_disk));
		add(app.googleDriveParser = new GoogleDriveParser2(app, R.drawable.google_drive));

		ParserClass.allowSetCookieContent = false;

		try {
			
			// JSON files found in the parser directory; entries matched by a bundled asset are
			// taken out of this list, so the later loop loads only files with no asset
			// counterpart.
			File parsersDir = new File(StorageHelper.ParserDir);
			ArrayList<File> files = new ArrayList<File>();
			if (parsersDir.exists())
				files.addAll(Arrays.asList(parsersDir.listFiles(new FilenameFilter()
				{
					@Override
					public boolean accept(File dir, String filename)
					{
						return filename.endsWith(".json");
					}
				})));
	
			String assetsParserDir = "parsers";

			// Each bundled asset is paired with a same-named file from the parser directory when
			// one exists; the file-based parser, or null, is handed to fromAssets along with the
			// asset.
			String [] af = app.getAssets().list(assetsParserDir);
			for(String fileName : af){
	    		if (fileName.endsWith(".json")) {
	    			AndroidSiteParser parser = null;
	    			
		    		for (int i = 0; i < files.size(); i++) {
						File file = files.get(i);
						if (file.getName().equals(fileName)) {
							try {
								// Removing before parsing means a matched file is never loaded
								// again by the leftover loop, even if its JSON fails to parse.
								files.remove(i);
								parser = AndroidSiteParser.fromFile(app, file);								
								break;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
		    		}
		    		try {
		    			parser = AndroidSiteParser.fromAssets(app, assetsParserDir, fileName, parser);
		    		} catch (JSONException e) {
		    			e.printStackTrace();
		    		}
		    		if (parser != null)
		    			addParser(parser);
	    		}
			}

			// Files with no same-named asset are loaded on their own.
			for (File file : files) {
				try {
	    			AndroidSiteParser parser = AndroidSiteParser.fromFile(app, file);								
	    			if (parser != null)
	    				addParser(parser);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		} catch (IOException e) {
			// An I/O failure while listing the assets skips the rest of the JSON loading, but
			// database extensions are still loaded and the sorted copy is still built.
			e.printStackTrace();
		}

		loadExtentionsFromDb();

		// sortedItems is filled only here, after every source is in the main list, then ordered by
		// parserId.
		sortedItems.addAll(this);
		Collections.sort(sortedItems, comparatorParser);
	}
		
	void addParser(CustomParser parser) 
	{
		add(parser);
	}

	/**
	 * Asks the sync client for the server's site list, maps each filename to its version_num, and
	 * triggers an update on each AndroidSiteParser whose stored version differs. Entries with no
	 * filename or with a missing or negative version are skipped. A null list returns early, and a
	 * parse error keeps only the entries read so far.
	 */
	public void updateIfNeed() 
	{		
		Map<String, Integer> files = new HashMap<String, Integer>();

		try {
			JSONArray r = app.mw7sync.client.getSites();
			if (r == null)
				return;
			for (int i = 0; i < r.length(); i++) {
				JSONObject json = r.getJSONObject(i);

				String path = JSON.getStringSafe(json, "filename");
				int ver = JSON.getIntSafe(json, "version_num", -1);
				if (path != null && ver >= 0)
					files.put(path, ver);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
					
		for (ParserClass parserClass : this) {
			if (parserClass instanceof AndroidSiteParser) {
				AndroidSiteParser p = (AndroidSiteParser)parserClass;
				Integer ver = files.get(p.filename);
				// A parser whose filename is absent from the server list gives a null ver and is
				// left alone.
				if (ver != null && !ver.equals(p.version))
					p.updateIfNeed();
			}
		}
	}


	/**
	 * Adds one parser per database row that loadFromDb accepts and skips rows it returns null for;
	 * an empty table adds nothing, and the cursor is closed even if loading throws.
	 */
	public void loadExtentionsFromDb() 
	{
		Cursor c = app.DBAdapter.getAllParsers();

		try {
			if (c.moveToFirst()){
				do
				{
					ParserClass parser =  loadFromDb(c);
					if (parser != null)
						add(parser);
				}while(c.moveToNext());
			}
		} finally {
			DBAdapter.closeCursor(c);
		}
	}

	/**
	 * Saves the extension's fields to the database and stores the id returned by insertParser back
	 * on it. If no parser with the same parserId is already in sortedItems, it inserts the
	 * extension into both lists at its sorted place and notifies observers. With an existing
	 * parserId the database is still written but the lists stay unchanged.
	 */
	public void addExtension(ExtensionParser parser)
	{
		ContentValues values = new ContentValues();

		values.put("uri", parser.contentUri);
		values.put("parser_id", parser.parserId);
		values.put("title", parser.title);
		values.put("catalog", parser.publicCatalog);
		values.put("folder", parser.folderName);
		values.put("logo", parser.logo);
		values.put("is_mature", parser.isAdultContent ? 1 : 0);
		values.put("lang", parser.getLanguage());
		values.put("prefs", parser.prefs);
		values.put("email", parser.email);

		parser.id = app.DBAdapter.insertParser(parser.id, values);
		
		LastExtentionAdded = System.currentTimeMillis();

		int index = Collections.binarySearch(sortedItems, parser, comparatorParser);
		if (index < 0) {
			add(parser);
			// binarySearch returns -(insertion point)-1 when the id is absent: for ids [1,5,9] and
			// a new id 7 it returns -3, so -index-1 is 2 and the list becomes [1,5,7,9].
			sortedItems.add(-index-1, parser);
			app.globalData.parserDataSetObservable.notifyChanged();
		}
	}

	/**
	 * Deletes the parser's database row, then every manga row with its parser_id that is also
	 * loaded in memory, removing each from the global data too. Manga rows not found in memory
	 * stay in the table. Finally it drops the parser found by its id from both lists and notifies
	 * observers.
	 */
	public void removeParser(ParserClass parser) 
	{
		app.DBAdapter.db.delete("t_parsers", "parser_id="+parser.parserId, null);

		Cursor c = app.DBAdapter.db.query("t_manga", new String[]{"_id"}, "parser_id="+parser.parserId, null, null, null,null);
		try {
			if (c.moveToFirst()){
			do
				{
				long id = c.getLong(0);
				MangaItem mangaItem = app.globalData.getMangaById(id);
				if (mangaItem != null)
				{
					app.globalData.removeManga(mangaItem);
					app.DBAdapter.removeManga(id); 
				}
			}while(c.moveToNext());
			}
		}
		finally
		{
			DBAdapter.closeCursor(c);
		}
		// The list instance is found by id instead of using the argument, so removal works even
		// when the caller passes a different object with the same parserId.
		ParserClass delParser = getParserByLocalId(parser.parserId);
		remove(delParser);
		sortedItems.remove(delParser);
		app.globalData.parserDataSetObservable.notifyChanged();
	}

	/**
	 * Builds an ExtensionParser from a parser row by column position (0 id, 1 uri, 2 content, 4
	 * parserId, 5 to 12 the remaining fields). Only rows with an empty content column yield a
	 * parser; any other row returns null.
	 */
	ParserClass loadFromDb(Cursor cursor) 
	{
		ExtensionParser parser = null;
		String uri = cursor.getString(1);
		String content = cursor.getString(2);
		long parserId = cursor.getLong(4);
		String title = cursor.getString(5);
		String catalog = cursor.getString(6);
		String folder = cursor.getString(7);
		String logo = cursor.getString(8);
		boolean isAdult =  cursor.getInt(9) == 1;
		String language = cursor.getString(10);
		String prefs = cursor.getString(11);
		String email = cursor.getString(12);

		if (GlobalStringUtils.isEmpty(content)) {
			parser = new ExtensionParser(app, uri, title, catalog, folder, logo, language, parserId);
			parser.isAdultContent = isAdult;
			parser.id = cursor.getLong(0);
			parser.prefs = prefs;
			parser.email = email;
		}

		return parser;
	}

	/**
	 * Reusable search key: getParserByLocalId writes the wanted id into it so binarySearch can
	 * compare by parserId alone.
	 */
	ParserClass searchParser = new ParserSDCard("", 0, "");

	/**
	 * Orders parsers by ascending parserId; sortedItems and every binarySearch on it rely on this
	 * same comparator.
	 */
	static final Comparator<ParserClass> comparatorParser = new Comparator<ParserClass> () {
		@Override
		public int compare(ParserClass lhs, ParserClass rhs) {
			return Double.compare(lhs.parserId, rhs.parserId);
		}
	};

	/**
	 * Tries a binary search on sortedItems first, then a linear scan of the main list, which also
	 * finds parsers that are there but not in the sorted copy; returns null when neither holds the
	 * id.
	 */
	public ParserClass getParserByLocalId(long id) 
	{
		ParserClass parser;

		searchParser.parserId = id;
		int index = Collections.binarySearch(sortedItems, searchParser, comparatorParser);
		if (index >= 0)
			return sortedItems.get(index);

		for (Iterator<ParserClass> iterator = iterator(); iterator.hasNext();) {
			parser = iterator.next();
			if (parser.parserId == id)
				return parser;
		}
		return null;
	}

	/**
	 * Returns the first parser whose URI equals uri ignoring case, or null.
	 */
	public ParserClass getParserByGlobalUri(String uri) 
	{
		ParserClass parser;

		for (Iterator<ParserClass> iterator = iterator(); iterator.hasNext();) {
			parser = iterator.next();
			if (parser.getParserUri().equalsIgnoreCase(uri))
				return parser;
		}

		return null;
	}

	public String getParserIdToUri(long id)
	{
		ParserClass parser = getParserByLocalId(id);
		return parser != null ? parser.getParserUri() : null;
	}

	/**
	 * Returns 0 when no parser has the URI.
	 */
	public long getParserUriToLocalId(String uri) 
	{
		ParserClass parser = getParserByGlobalUri(uri);
		return parser != null ? parser.parserId : 0;
	}
}
