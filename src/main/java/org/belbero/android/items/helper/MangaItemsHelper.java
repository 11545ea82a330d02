/*
 * Fills manga lists from database cursors, one MangaItem per row, attaching the parser's title and
 * URI, or the parser itself, when a parser is found by the row's local parser id, then sorting.
 * The database variant opens and closes its own cursor. The cursor variants use the caller's
 * cursor, leave it open, and give an empty list for a null cursor.
 */
package org.belbero.android.items.helper;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

import org.belbero.android.db.DBAdapter;
import org.belbero.android.helpers.PrefsStoreHelper;
import org.belbero.android.items.MangaItem;
import org.belbero.android.parser.ParserItems;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.parser.ParserClass;

public class MangaItemsHelper {
    /**
     * If memory runs out while loading, the partly filled list is cleared so callers see an empty
     * list rather than a partial one; sorting and logging still run afterwards. A null parsers
     * argument skips the parser lookup.
     */
    public static void loadItemsDB(MangaItems items, DBAdapter db, ParserItems parsers, boolean isLight, boolean isOngoing) {
        items.clear();
        Cursor cur = db.getAllMangaCursor(isOngoing);
        try {
            if (cur.moveToFirst()) {
                do {
                    MangaItem manga = MangaItemHelper.CreateMangaItemFromDb(cur, isLight, false);
                    if (parsers !=null){
                        ParserClass parser = parsers.getParserByLocalId(manga.parserId);
                        if (parser !=null) {
                            manga.ParserTitle = parser.title;
                            manga.parserUri = parser.getParserUri();
                        }
                    }
                    items.add(manga);
                } while (cur.moveToNext());
            }
        } catch (OutOfMemoryError e){
            items.clear();
        } finally {
            DBAdapter.closeCursor(cur);
        }
        Log.d("MangaItems", "**** End reload Mangas ****");
        items.sort();
    }

    /**
     * Loads with isOngoing set to false.
     */
    public static void loadItemsDB(MangaItems items, DBAdapter db, ParserItems parsers, boolean isLight) {
        loadItemsDB(items, db, parsers, isLight, false);
    }

    /**
     * Skips mature manga unless the adult content preference is on; a Mature value of zero or less
     * counts as not mature.
     */
    public static void loadItemsCursor(MangaItems items, Cursor cur, ParserItems parsers, boolean isLight) {
        items.clear();
        if (cur == null) return;

        if (cur.moveToFirst()) {
            do {
                MangaItem manga = MangaItemHelper.CreateMangaItemFromDb(cur, isLight, false);
                // add if (showAdult) -or- (notAdult)
                boolean addManga = (PrefsStoreHelper.PrefShowAdultContent) | (manga.Mature<=0);
                // In a do-while loop, continue jumps to the moveToNext condition, so skipped rows
                // still advance the cursor.
                if (!addManga) continue;
                if (parsers !=null){
                    ParserClass parser = parsers.getParserByLocalId(manga.parserId);
                    if (parser !=null) {
                        manga.ParserTitle = parser.title;
                        manga.parserUri = parser.getParserUri();
                    }
                }

                items.add(manga);
            } while (cur.moveToNext());
        }

        items.sort();
    }

    /**
     * Unlike the MangaItems variant, keeps mature manga and stores the parser object itself on
     * each manga. A hidden parser that is still locked is marked unlocked here, which changes the
     * parser object returned by the lookup.
     */
    public static void loadItemsCursor(ArrayList<MangaItem> items, Cursor cur, ParserItems parsers, boolean isLight) {
        items.clear();
        if (cur == null) return;

        if (cur.moveToFirst()) {
            do {
                MangaItem manga = MangaItemHelper.CreateMangaItemFromDb(cur, isLight, false);

                if (parsers !=null) {
                    manga.parser = parsers.getParserByLocalId(manga.parserId);
                    if (manga.parser !=null) {
                        manga.ParserTitle = manga.parser.title;
                        if (manga.parser.isHidden && !manga.parser.unlocked) manga.parser.unlocked = true;
                    }
                }

                items.add(manga);
            } while (cur.moveToNext());
        }

        Collections.sort(items, new MangaItems.MangaComparator());
    }
}
