/*
 * Saves the manga list to a line-based command file and restores it from one. createBackUpCommands
 * writes optional preferences, then each manga and, when txMangas is set, its chapters through
 * BackUpCommandsWriter. restoreBackUpCommands and restoreManga parse a file with
 * BackUpCommandsReader. Its listener callbacks fill a single reused MangaItem and ChapterItem, one
 * command at a time. On restore, a manga whose Directory already exists in the database is skipped
 * along with its chapters, new ones are inserted when bReload is set, and copies can be collected
 * for the caller. The static mangaCount is shared across calls and is reset only when bReload is
 * set.
 */
package org.belbero.android.backup;

import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

import org.belbero.android.ApplicationEx;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.helper.MangaItemHelper;
import org.belbero.android.items.helper.MangaItemsHelper;
import org.welvovan.mangawatchman.items.MangaItems;

public class BackUpClass {
	public static final String TAG = "BackUpClass";
	/**
	 * Starts from the size of the database list on a reload and grows by one per inserted manga.
	 */
	static int mangaCount = 0;


	/**
	 * Writes the preferences first if asked, then each manga, followed by its chapters when
	 * txMangas is set. Returns false when the file cannot be written.
	 */
	public static boolean createBackUpCommands(String filename, final ApplicationEx app, MangaItems mangas, boolean txMangas, boolean txPref) {
		BackUpCommandsWriter writer;

		try {
			writer = new BackUpCommandsWriter(new FileWriter(filename));
			// The inner finally closes the writer even when a write throws. The IOException then
			// reaches the outer catch, which returns false.
			try {


			// Write Preferences
			if (txPref) {
				writer.write(BackUpCommandsWriter.COMMAND_ADD_PREF);
				app.SavePreferenceInBackUp(writer);	
			}

			for (int i=0;i<mangas.size();i++) {				
				MangaItem mItem = (MangaItem) mangas.get(i);
				// Chapters are read from the database first, so the chapter loop below walks the
				// stored chapters.
				MangaItemHelper.loadChaptersDB(mItem, app.DBAdapter, true);

				// When chapters are not written, true is passed as bExcludeReaded to
				// MangaItemHelper.SaveInBackUp.
				writer.addManga(mItem, !txMangas);
				if (txMangas)
					for (int j=0;j<mItem.Chapters.size();j++) {
						ChapterItem chItem = (ChapterItem) mItem.Chapters.get(j);
						writer.addChapter(chItem);
					}
			}

			} finally {
				writer.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns false only when the file does not exist. An IOException while reading is printed and
	 * the method still returns true.
	 */
	public static boolean restoreBackUpCommands(String filename, final ApplicationEx app, MangaItems removedManga, final boolean bReload) {
		MangaItems textMItems = null;

		File f = new File(filename);
		if (!f.exists()) return false;

		// Load mangaList from DB
		if (bReload) {
			textMItems = new MangaItems();
			MangaItemsHelper.loadItemsDB(textMItems, app.DBAdapter, null, false);
			mangaCount = textMItems.size();
		}
		final MangaItems mItems = textMItems;

		try {

			// One ContentValues, MangaItem and ChapterItem are reused for every command.
			// beginCommand resets only their ids and, for chapters, the link to the current manga.
			final ContentValues cv = new ContentValues();
			final MangaItem mangaItem = MangaItem.CreateMangaItem();
			final ChapterItem chapterItem = new ChapterItem(null);

			BackUpCommandsReader reader = new BackUpCommandsReader(new FileReader(f), new BackUpCommandsReader.ICommandReaderListener() {
				// Holds the decision for the most recent manga, so its chapters are skipped too.
				// It starts true, so chapters that come before any manga are ignored.
				boolean notAdded = true;

				@Override
				public void beginCommand(String commandName) {
					if (commandName.equals("manga")) {
						mangaItem.id = Long.MAX_VALUE;
						mangaItem.parserId = 0;
					} else if (commandName.equals("chapter")) {
						chapterItem.id = Long.MAX_VALUE;
						// The reader finishes the previous manga's endCommand before this
						// beginCommand runs, so the id and mhash here are those of the manga just
						// processed.
						chapterItem.mangaId = mangaItem.id;
						chapterItem.mhash = mangaItem.mhash;
					} else if (commandName.equals("pref"))
					{
					}
				}

				@Override
				public void endCommand(String commandName, HashMap<String, String> params) {
					if (commandName.equals("manga")) {
						mangaItem.LoadFromMap(params);
						// A manga is skipped only when a database list was loaded and already
						// holds an entry with the same Directory.
						notAdded = ((mItems!=null) && mItems.getMangaByDirectory(mangaItem.Directory)!=null);

						if (notAdded) {
							Log.d(TAG, "NOT ADDED");
						}
						else {

							if (bReload) {
								app.DBAdapter.insertManga(mangaItem);
								mangaCount++;
							}
							if (removedManga!=null) {
								// A separate item is built from params because mangaItem is
								// overwritten by the next manga command. It takes the id mangaItem
								// holds after the optional insert.
								MangaItem copyItem = MangaItem.CreateMangaItem();
								copyItem.LoadFromMap(params);
								copyItem.id = mangaItem.id;
								removedManga.add(copyItem);
							}
						}
					} else if (commandName.equals("chapter")) {
						// Chapter fields are parsed only for mangas that were not skipped, and are
						// stored in t_chapter only on a reload.
						if (!notAdded) {
							chapterItem.loadFromMap(params);
							cv.clear();

							if (bReload) {
								chapterItem.saveDb(cv, mangaItem.id);
								chapterItem.id = app.DBAdapter.db.insert("t_chapter", null, cv);
							}
						}
					} else if (commandName.equals("pref")) {
					}
				}
			});
			try {
				reader.readAll();
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The refresh broadcast is sent after any reload, even if reading stopped on an
		// IOException.
		if (bReload)
			app.sendBroadcast(new Intent("MANGA_REFRESH"));

		return true;
	}

	/**
	 * Every manga command in the input is loaded into the same item in turn. The item is returned,
	 * or null when reading throws an IOException.
	 */
	public static MangaItem restoreManga(Reader reader) {
		final MangaItem mangaItem = MangaItem.CreateMangaItem();

		try {
			BackUpCommandsReader xReader = new BackUpCommandsReader(reader, new BackUpCommandsReader.ICommandReaderListener() {
				@Override
				public void beginCommand(String commandName) {
					if (commandName.equals("manga")) {
						mangaItem.id = Long.MAX_VALUE;
						mangaItem.parserId = 0;
					}
				}

				@Override
				public void endCommand(String commandName, HashMap<String, String> params) {
					if (commandName.equals("manga")) {
						mangaItem.LoadFromMap(params);
					}
				}
			});
			xReader.readAll();	
			xReader.close();

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return mangaItem;
	}
}
