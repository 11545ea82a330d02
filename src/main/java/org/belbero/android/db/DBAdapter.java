/*
 * Wraps one SQLite database and gives the app cursors, lookups and save routines for manga,
 * chapters, categories, category links, characters, popular entries, statistics, parsers and
 * shared links. Most instance methods reopen the shared `db` handle if it was closed, then run one
 * query or write. The static `...Proc` and `...Items` variants take a `SQLiteDatabase` from the
 * caller, so the same logic can run on any handle. Saves follow one rule: an `id` of
 * `Long.MAX_VALUE` means the row is not stored yet, so it is inserted and the new row id is
 * written back; any other id updates the row with that `_id`. Sync state is kept in columns: a
 * chapter's `translators` value of 0, or a stat's `date_long` of 0, marks it as not yet synced,
 * and `clearSync` resets those markers.
 */
package org.belbero.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.mangawatchman.items.JSON;
import org.belbero.android.items.CategoryItem;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.LinkCategory;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.helper.ItemHelper;
import org.belbero.android.items.helper.MangaItemHelper;
import org.belbero.android.stat.StatItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.CharacterItem;

/**
 * `open()` must be called before first use: `db` stays null until then, and the `db.isOpen()`
 * checks would throw on a null handle.
 */
public class DBAdapter {
    /**
     * Public handle shared by every instance method; `open()` replaces it, and callers may also
     * query it directly.
     */
    public SQLiteDatabase db;

    public static final String DB_NAME = "manga_watcher.db";
    public static final int DB_VERSION = 48;
    public static final String KEY_MANGA_ID = "manga_id";
    public static final String KEY_ID = "_id";

    public static final String DB_TABLE_PARSERS = "t_parsers";
    public static final String DB_TABLE_MANGA = "t_manga";
    public static final String DB_TABLE_CATEGORY = "t_category";
    public static final String DB_TABLE_CHARS = "t_character";
    public static final String DB_TABLE_CHAPTER = "t_chapter";
    public static final String DB_TABLE_POPULAR = "t_poplar";
    /**
     * Light projection for character lists: the summary is cut to its first 50 characters by SQL
     * `substr`, so large texts are not loaded.
     */
    final String[] LIGHT_CHARS_COLS = {"_id", "name", "substr(summary,1,50)", "cover", "file"};
    public static final String DB_TABLE_LINK_CATEGORY = "t_link_categs";
    public static final String DB_TABLE_STATS = "t_stats";
    public static final String DB_TABLE_SHARES = "t_shares";

    public static final String TAG = "DBAdapter";

    /**
     * Static, so it is shared by all adapters; holds the wall-clock millis of the latest
     * `insertManga` call.
     */
    public static long LastMangaInsert = 0;
    /**
     * Set after `insertChapter` and `insertChapters` finish, including when nothing was written.
     */
    public static long LastChapterInsert = 0;

    private BelbeRoDBOpenHelper dbHelper;

    /**
     * Only builds the helper; no connection is made until `open()`, and `DB_VERSION` is what the
     * helper compares for upgrades.
     */
    public DBAdapter(Context context) {
        dbHelper = new BelbeRoDBOpenHelper(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * If a writable handle cannot be obtained, it falls back to a read-only one, so later writes
     * go through a read-only connection.
     */
    public void open() {
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
            db = dbHelper.getReadableDatabase();
        }
    }

    /**
     * After this, methods that check `isOpen()` reopen the database on their own; those without
     * the check use the closed handle.
     */
    public void close() {
        db.close();
    }

    /**
     * Binds `link` as an argument against the `catalog` column; returns true when at least one row
     * matches.
     */
    public boolean hasManga(String link) {
        if (!db.isOpen()) {
            open();
        }

        String where = "catalog=?";
        Cursor cursor = db.query(DB_TABLE_MANGA, null, where, new String[]{String.valueOf(link)}, null, null, null);

        try {
            return cursor.moveToFirst();
        } finally {
            closeCursor(cursor);
        }
    }


    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getMangaCursor(long mangaId) {
        if (!db.isOpen()) {
            open();
        }

        String where = KEY_ID + "=" + String.valueOf(mangaId);

        return db.query(false, DB_TABLE_MANGA, null, where, null, null, null, null, null);
    }

    /**
     * Builds the chapter from the first matching row, passing `mhash` through; returns null when
     * no row has this `_id`.
     */
    public ChapterItem getChapterById(long id, String mhash) {
        if (!db.isOpen()) {
            open();
        }

        String where = KEY_ID + "=" + String.valueOf(id);

        ChapterItem chapter = null;

        Cursor cursor = db.query(false, DB_TABLE_CHAPTER, null, where, null, null, null, null, null);
        try {
            if (cursor.moveToFirst())
                chapter = new ChapterItem(mhash, cursor, true, false);
        } finally {
            closeCursor(cursor);
        }

        return chapter;
    }

    public Cursor getUnreadChaptersCursor(long mangaId, boolean withNew) {
        if (!db.isOpen()) {
            open();
        }

        // `is_read` is stored as the text "false"/"true", so it is compared with a quoted string;
        // for example, mangaId 5 gives `manga_id=5 AND is_read="false"`.
        String where =
                String.format(Locale.US, "%s=%d AND %s=\"false\""
                        , KEY_MANGA_ID, mangaId
                        , "is_read"
                );

        // With `withNew`, only unread rows dated within the last day and not marked favorite are
        // kept.
        if (withNew) {
            where += String.format(Locale.US, " AND %s>=%d AND %s=\"false\"", "date", MangaItem.getOneDayAgo(), "is_favorite");
        }

        return db.query(false, DB_TABLE_CHAPTER, null, where, null, null, null, null, null);
    }

    /**
     * Returns `{readed, all}`: `all` is the number of unread chapters, and `readed` counts those
     * whose column 7 value is at or after one day ago and whose column 10 text does not parse as
     * true. For example, 3 unread chapters with one dated today gives `{1, 3}`.
     */
    public int[] getUnreadChapterCount(long mangaId) {

        int readed = 0, all = 0;
        // The cutoff is taken once, so every row is compared with the same instant.
        long tsOneDayAgo = MangaItem.getOneDayAgo();

        // The open check happens inside `getUnreadChaptersCursor`.
        Cursor cursor = getUnreadChaptersCursor(mangaId, false);
        try {
            all = cursor.getCount();
            if (cursor.moveToFirst()) {
                long datelong;
                boolean isReaded;
                do {
                    datelong = cursor.getLong(7);
                    // `Boolean.parseBoolean` yields true only for "true" (ignoring case); null or
                    // any other text counts as not read.
                    isReaded = Boolean.parseBoolean(cursor.getString(10));
                    if (!isReaded && datelong >= tsOneDayAgo) {
                        readed++;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            closeCursor(cursor);
        }

        return new int[]{readed, all};
    }

    /**
     * Returns chapters whose `translators` is still 0, the unsynced marker. A `mangaId` of 0 or
     * less drops the manga filter, so all mangas are searched.
     */
    public Cursor getChaptersUnsync(long mangaId) {
        if (!db.isOpen()) {
            open();
        }

        StringBuilder where = new StringBuilder();

        if (mangaId > 0) {
            where
                    .append(KEY_MANGA_ID).append("=").append("\"").append(mangaId).append('"')
                    .append(" AND ");
        }
        where
                .append("translators").append("=0");

        return db.query(false, DB_TABLE_CHAPTER, null, where.toString(), null, null, null, null, null);
    }

    /**
     * Stores `dateLong` in `translators`, which marks the chapter as synced at that time.
     */
    public void updateReadedChapterById(Long chapterId, long dateLong) {
        if (!db.isOpen()) {
            open();
        }

        db.beginTransaction();
        try {
            ContentValues valuess = new ContentValues();
            valuess.put("translators", dateLong);
            String where = KEY_ID + "=" + "\"" + chapterId + "\"";
            db.update(DB_TABLE_CHAPTER, valuess, where, null);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Applies a server batch: each object sets `translators` to its `date_long` and `is_read` to
     * its flag (true is passed as the default). Rows are matched by `chash` first; if none
     * matched, by `report_id` equal to `ChapterItem.getPhash(link)`. Returns the largest
     * `date_long` seen, or 0 for an empty array.
     */
    public long updateReadedChapters(JSONArray ids) throws JSONException {
        if (!db.isOpen()) {
            open();
        }

        long maxDateLong = 0;
        // One `ContentValues` is reused; both keys are overwritten on every pass, so no value from
        // a previous item is left behind.
        ContentValues values = new ContentValues();
        // The whole batch is one transaction: a `JSONException` midway skips
        // `setTransactionSuccessful`, so `endTransaction` rolls back every update made so far.
        db.beginTransaction();
        try {
            for (int i = 0; i < ids.length(); i++) {
                JSONObject item = ids.getJSONObject(i);
                long dateLong = item.getLong("date_long");
                if (maxDateLong < dateLong)
                    maxDateLong = dateLong;
                boolean isReaded = JSON.getBooleanSafe(item, "is_read", true);

                values.put("translators", dateLong);
                values.put("is_read", "" + isReaded);
                String hash = item.getString("chash");
                int rows = db.update(DB_TABLE_CHAPTER, values, "chash=?", new String[]{String.valueOf(hash)});
                if (rows == 0) {
                    String link = item.getString("link");
                    String phash = ChapterItem.getPhash(link);
                    Log.d(TAG, String.format("phash=%s link=%s", phash, link));
                    db.update(DB_TABLE_CHAPTER, values, "report_id=?", new String[]{String.valueOf(phash)});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return maxDateLong;
    }

    /**
     * Resets all sync state: chapter `translators` go back to 0, each manga in `downList` is saved
     * again with date 0, categories and links get their sync fields reset and their soft-removed
     * rows purged, stat `date_long` is zeroed, and shares are emptied. Only the chapter reset runs
     * in a transaction; each later step commits on its own.
     */
    public void clearSync(ArrayList<MangaItem> downList) {
        if (!db.isOpen()) {
            open();
        }

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("translators", 0);
            String where = "translators" + ">0";
            int rows = db.update(DB_TABLE_CHAPTER, values, where, null);
            Log.i(TAG, "clearSync: " + rows);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Each entry is copied into a fresh `MangaItem` via `assign`, so the list's own objects
        // keep their date; `insertManga` then inserts or updates based on the copied id.
        for (BaseMangaItem item : downList) {
            MangaItem mangaItem = new MangaItem();
            mangaItem.assign(item);
            mangaItem.setDateLong(0);
            insertManga(mangaItem);
        }

        {
            // Categories that had a sync date get -1; rows soft-removed by `removeCategory` are
            // deleted for good here.
            ContentValues values = new ContentValues();
            values.put("sync_date", -1);
            db.update(DB_TABLE_CATEGORY, values, "sync_date" + ">=0", null);
            db.delete(DB_TABLE_CATEGORY, "removed" + ">0", null);
        }

        {
            // Every link row is reset, because the update has no filter; links marked `removed`
            // are then deleted.
            ContentValues values = new ContentValues();
            values.put("syncId", -1);
            values.put("date_long", 0);
            db.update(DB_TABLE_LINK_CATEGORY, values, null, null);
            db.delete(DB_TABLE_LINK_CATEGORY, "removed" + ">0", null);
        }

        {
            ContentValues values = new ContentValues();
            values.put("date_long", 0);
            db.update(DB_TABLE_STATS, values, "date_long" + ">0", null);
        }

        clearShares();
    }

    public Cursor getAllMangaCursor(boolean onlyOngoing) {
        if (!db.isOpen()) {
            open();
        }

        return getAllMangaCursorProc(db, onlyOngoing);
    }

    public Cursor getAllChaptersCursor(long mangaId) {
        if (!db.isOpen()) {
            open();
        }

        return getAllChaptersCursorProc(db, mangaId);
    }

    /**
     * `Long.MAX_VALUE` means all mangas. The order term `-date` sorts newest first, and the limit
     * string caps the result at 50 rows.
     */
    public Cursor getChaptersRecieveUpdate(long mangaId) {
        String where = "";
        if (mangaId != Long.MAX_VALUE) {
            where = String.format(Locale.US, "%s=%d AND ", KEY_MANGA_ID, mangaId);
        }
        where += String.format(Locale.US, "%s=\"false\"", "is_favorite");

        if (!db.isOpen()) {
            open();
        }

        return db.query(DB_TABLE_CHAPTER, null, where, null, null, null, "-date", "50");
    }

    /**
     * The timestamp is taken after the manga and its chapters are written.
     */
    public void insertManga(MangaItem mItem) {
        if (!db.isOpen()) {
            open();
        }

        insertMangaProc(db, mItem);

        LastMangaInsert = System.currentTimeMillis();
    }

    /**
     * If the chapter is not marked modified, the early return still runs `finally`, ending the
     * transaction without success; nothing is written and `LastChapterInsert` is not updated.
     */
    public void insertChapter(ChapterItem chItem, long mangaId) {
        if (!db.isOpen()) {
            open();
        }

        Log.d(TAG, "Insert chapter " + chItem.title + "_" + mangaId);

        db.beginTransaction();
        try {
            if (!chItem.getModify())
                return;
            ContentValues valuess = new ContentValues();
            chItem.saveDb(valuess, mangaId);
            // A new chapter receives its row id here, so a later call updates that row instead of
            // inserting a duplicate.
            if (chItem.id == Long.MAX_VALUE)
                chItem.id = db.insert(DB_TABLE_CHAPTER, null, valuess);
            else {
                String where = KEY_ID + "=" + chItem.id;
                db.update(DB_TABLE_CHAPTER, valuess, where, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        LastChapterInsert = System.currentTimeMillis();
    }

    /**
     * Unlike `insertChapter`, a new chapter is saved even when not marked modified. Each chapter
     * gets its own transaction, so one that fails does not undo chapters already committed. A
     * `mangaIdParam` of `Long.MAX_VALUE` keeps each chapter's own `mangaId`.
     */
    public void insertChapters(ArrayList<ChapterItem> list, long mangaIdParam) {
        if (!db.isOpen()) {
            open();
        }

        ContentValues valuess = new ContentValues();
        for (ChapterItem chItem : list) {
            // Cleared first so that keys from the previous chapter do not carry over into this
            // row.
            valuess.clear();
            db.beginTransaction();
            try {
                if (chItem.id == Long.MAX_VALUE || chItem.getModify()) {
                    if (mangaIdParam != Long.MAX_VALUE) {
                        chItem.mangaId = mangaIdParam;
                    }
                    chItem.saveDb(valuess, chItem.mangaId);
                    if (chItem.id == Long.MAX_VALUE)
                        chItem.id = db.insert(DB_TABLE_CHAPTER, null, valuess);
                    else {
                        String where = KEY_ID + "=" + chItem.id;
                        db.update(DB_TABLE_CHAPTER, valuess, where, null);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        LastChapterInsert = System.currentTimeMillis();
    }

    /**
     * Writes only the fields set by `saveAfterDownloadDb`, matched by `_id`, so the chapter must
     * already be stored.
     */
    public void insertChapterAfterDownload(ChapterItem chItem) {
        if (!db.isOpen()) {
            open();
        }

        db.beginTransaction();
        try {
            ContentValues valuess = new ContentValues();
            chItem.saveAfterDownloadDb(valuess);
            String where = KEY_ID + "=" + chItem.id;
            db.update(DB_TABLE_CHAPTER, valuess, where, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static Cursor getAllMangaCursorProc(SQLiteDatabase db, boolean onlyOngoing) {
        String where = null;
        // With `onlyOngoing`, rows with status 2 are left out; results are ordered by title.
        if (onlyOngoing) {
            where = "status" + "!=2";
        }
        return db.query(DB_TABLE_MANGA, null, where, null, null, null, "title");
    }

    public static Cursor getAllChaptersCursorProc(SQLiteDatabase db, Long mangaId) {
        String where = null;

        // `mangaId` is a boxed `Long`, unboxed for this comparison, so a null argument throws.
        if (mangaId != Long.MAX_VALUE) {
            where = KEY_MANGA_ID + "=" + mangaId;
        }

        return db.query(DB_TABLE_CHAPTER, null, where, null, null, null, "title");
    }

    /**
     * Saves the manga row if it is new or modified, then each modified chapter with `mItem.id`,
     * all in one transaction. Because the chapters use the id after the insert, a new manga's row
     * id reaches its chapters. New chapters that are not marked modified are skipped here.
     */
    public static void insertMangaProc(SQLiteDatabase db, MangaItem mItem) {
        db.beginTransaction();

        ContentValues valuess = new ContentValues();
        try {
            if (mItem.id == Long.MAX_VALUE || mItem.getModify()) {
                mItem.saveDb(valuess);
                if (mItem.id == Long.MAX_VALUE)
                    mItem.id = db.insert(DB_TABLE_MANGA, null, valuess);
                else {
                    String where = KEY_ID + "=" + mItem.id;
                    db.update(DB_TABLE_MANGA, valuess, where, null);
                }
            }

            for (int i = 0; i < mItem.Chapters.size(); i++) {
                ChapterItem chItem = (ChapterItem) mItem.Chapters.get(i);
                if (chItem.getModify()) {
                    valuess.clear();
                    chItem.saveDb(valuess, mItem.id);
                    if (chItem.id == Long.MAX_VALUE)
                        chItem.id = db.insert(DB_TABLE_CHAPTER, null, valuess);
                    else {
                        String where = KEY_ID + "=" + chItem.id;
                        db.update(DB_TABLE_CHAPTER, valuess, where, null);
                    }
                }
            }

            valuess.clear();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Deletes characters, chapters and the manga row, then hard-deletes the manga's category links
     * (`real` true). These are separate statements, not one transaction.
     */
    public void removeManga(long mangaId) {
        if (!db.isOpen()) {
            open();
        }

        Log.d(TAG, "Remove manga " + mangaId);

        db.delete(DB_TABLE_CHARS, KEY_MANGA_ID + "=" + mangaId, null);
        db.delete(DB_TABLE_CHAPTER, KEY_MANGA_ID + "=" + String.valueOf(mangaId), null);
        db.delete(DB_TABLE_MANGA, KEY_ID + "=" + String.valueOf(mangaId), null);

        removeLinkToCategories(Long.MAX_VALUE, mangaId, Long.MAX_VALUE, true);
    }

    /**
     * Leaves the manga row, its characters and its links in place.
     */
    public void removeMangaChapters(long mangaId) {
        if (!db.isOpen()) {
            open();
        }

        db.delete(DB_TABLE_CHAPTER, KEY_MANGA_ID + "=" + String.valueOf(mangaId), null);
    }

    public void removeChapter(long chapterId) {
        if (!db.isOpen()) {
            open();
        }

        Log.d(TAG, "Remove chapter " + chapterId);

        removeChapterProc(db, chapterId);
    }


    // Category

    public Cursor getAllCategories(boolean showRemoved) {
        if (!db.isOpen()) {
            open();
        }

        // Ordered by the `_order` column; when `showRemoved` is false, rows soft-deleted by
        // `removeCategory` are hidden.
        return getAllCateriesCursorProc(db, showRemoved, "_order");
    }

    /**
     * Unmodified categories return before the database is even opened.
     */
    public void insertCategory(CategoryItem value) {
        if (!value.Modify) return;

        if (!db.isOpen()) {
            open();
        }

        db.beginTransaction();
        try {

            ContentValues valuess = new ContentValues();
            value.SaveDB(valuess);
            if (value.id == Long.MAX_VALUE) {
                value.id = db.insert(DB_TABLE_CATEGORY, null, valuess);
            } else {
                String where = KEY_ID + "=" + value.id;
                db.update(DB_TABLE_CATEGORY, valuess, where, null);
            }
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Soft delete: the category only gets `removed=1`, and its links are soft-marked too. The rows
     * are purged later by `clearSync`.
     */
    public void removeCategory(Long categoryId) {
        if (!db.isOpen()) {
            open();
        }

        ContentValues valuess = new ContentValues();
        valuess.put("removed", 1);
        String where = KEY_ID + "=" + categoryId;
        db.update(DB_TABLE_CATEGORY, valuess, where, null);

        removeLinkToCategories(Long.MAX_VALUE, Long.MAX_VALUE, categoryId, false);
    }

    /**
     * Accepts null or already-closed cursors, so it can sit in any `finally` block.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed())
            cursor.close();
    }

    /**
     * Reports whether the category table can be queried: an `SQLiteException`, such as for a
     * missing table, yields false.
     */
    public static boolean getCategoriesExist(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.query(DB_TABLE_CATEGORY, null, null, null, null, null, null);
            return cursor != null;
        } catch (SQLiteException e) {
            return false;
        } finally {
            closeCursor(cursor);
        }
    }

    public static Cursor getAllCateriesCursorProc(SQLiteDatabase db, boolean showRemoved, String order) {
        String where = null;
        if (!showRemoved) {
            where = "removed" + "=0";
        }

        return db.query(DB_TABLE_CATEGORY, null, where, null, null, null, order);
    }

    public static Cursor getAllLinksCategoriesProc(SQLiteDatabase db, long mangaIdParam, long categoryIdParam) {
        String where = null;
        // The manga filter takes precedence over the category filter; if both are
        // `Long.MAX_VALUE`, all links are returned.
        if (mangaIdParam != Long.MAX_VALUE) {
            where = "manga_id" + "=" + mangaIdParam;
        } else if (categoryIdParam != Long.MAX_VALUE) {
            where = "category_id" + "=" + categoryIdParam;
        }

        return db.query(DB_TABLE_LINK_CATEGORY, null, where, null, null, null, null);
    }

    /**
     * No open check; it runs on `db` as it is.
     */
    public Cursor getAllLinksCategories(long mId, long cId) {
        return getAllLinksCategoriesProc(db, mId, cId);
    }

    /**
     * The whole list is saved in one transaction, and new links get their row ids written back.
     */
    public static void insertLinksToCategories(SQLiteDatabase db, ArrayList<LinkCategory> list) {
        db.beginTransaction();
        try {
            ContentValues valuess = new ContentValues();
            for (LinkCategory link : list) {
                valuess.clear();
                link.saveToDb(valuess);
                if (link.id == Long.MAX_VALUE) {
                    link.id = db.insert(DB_TABLE_LINK_CATEGORY, null, valuess);
                } else {
                    String where = KEY_ID + "=" + link.id;
                    db.update(DB_TABLE_LINK_CATEGORY, valuess, where, null);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void insertLinksToCategories(ArrayList<LinkCategory> list) {
        if (!db.isOpen()) {
            open();
        }

        insertLinksToCategories(db, list);
    }

    /**
     * Unlike `insertCategory`, this saves without checking `Modify`.
     */
    public static void insertCategoryProc(SQLiteDatabase db, CategoryItem value) {
        db.beginTransaction();
        try {
            ContentValues valuess = new ContentValues();
            value.SaveDB(valuess);
            if (value.id == Long.MAX_VALUE) {
                value.id = db.insert(DB_TABLE_CATEGORY, null, valuess);
            } else {
                String where = KEY_ID + "=" + value.id;
                db.update(DB_TABLE_CATEGORY, valuess, where, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void insertLinkToCategories(LinkCategory value) {
        if (!db.isOpen()) {
            open();
        }

        db.beginTransaction();
        try {

            ContentValues valuess = new ContentValues();
            value.saveToDb(valuess);
            if (value.id == Long.MAX_VALUE) {
                value.id = db.insert(DB_TABLE_LINK_CATEGORY, null, valuess);
            } else {
                String where = KEY_ID + "=" + value.id;
                db.update(DB_TABLE_LINK_CATEGORY, valuess, where, null);
            }
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    /**
     * The filter is chosen in order: `linkId`, then `mangaId`, then `categoryId`; if all three are
     * `Long.MAX_VALUE`, nothing happens. For example, `removeCategory(7)` gives `category_id=7`
     * with `real` false, so matching rows get `removed=1` instead of being deleted.
     */
    public void removeLinkToCategories(long linkId, long mangaId, long categoryId, boolean real) {
        if (!db.isOpen()) {
            open();
        }

        String where = null;

        if (linkId != Long.MAX_VALUE)
            where = KEY_ID + "=" + linkId;
        else if (mangaId != Long.MAX_VALUE)
            where = "manga_id" + "=" + mangaId;
        else if (categoryId != Long.MAX_VALUE)
            where = "category_id" + "=" + categoryId;
        else return;

        if (real) {
            db.delete(DB_TABLE_LINK_CATEGORY, where, null);
        } else {
            ContentValues valuess = new ContentValues();
            valuess.put("removed", 1);
            db.update(DB_TABLE_LINK_CATEGORY, valuess, where, null);
        }
    }

    // Character

    public Cursor getAllCharsByManga(Long mangaId, boolean onlyBase) {
        if (!db.isOpen()) {
            open();
        }

        // A null projection selects every column; `onlyBase` uses the light column set. Rows are
        // ordered by `link`.
        String[] columns = null;
        if (onlyBase) columns = LIGHT_CHARS_COLS;

        return db.query(DB_TABLE_CHARS, columns, KEY_MANGA_ID + "=" + mangaId, null, null, null, "link");
    }

    /**
     * Column values come from `ItemHelper.saveCharacterDb`; a new character gets its row id
     * written back.
     */
    public void insertChars(Long mangaId, CharacterItem value) {
        if (!db.isOpen()) {
            open();
        }

        db.beginTransaction();
        try {
            ContentValues valuess = new ContentValues();
            ItemHelper.saveCharacterDb(value, mangaId, valuess);
            if (value.id == Long.MAX_VALUE) {
                value.id = db.insert(DB_TABLE_CHARS, null, valuess);
            } else {
                String where = KEY_ID + "=" + value.id;
                db.update(DB_TABLE_CHARS, valuess, where, null);
            }
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    /**
     * `charId` wins over `mangaId`; with both null, the method returns before touching the
     * database.
     */
    public void removeChars(Long charId, Long mangaId) {
        if (charId == null && mangaId == null) return;
        if (!db.isOpen()) {
            open();
        }

        if (charId != null) {
            db.delete(DB_TABLE_CHARS, KEY_ID + "=" + charId, null);
        } else {
            db.delete(DB_TABLE_CHARS, KEY_MANGA_ID + "=" + mangaId, null);
        }
    }

    /**
     * Maps each row of the popular table through `MangaItemHelper`; with no rows, the result is an
     * empty list, not null.
     */
    public ArrayList<MangaItem> getPopular() {
        if (!db.isOpen()) {
            open();
        }

        ArrayList<MangaItem> result = null;
        Cursor cursor = db.query(DB_TABLE_POPULAR, null, null, null, null, null, null);
        try {
            result = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    result.add(MangaItemHelper.CreateMangaItemFromDb(cursor, true, false));
                } while (cursor.moveToNext());
            }
        } finally {
            closeCursor(cursor);
        }

        return result;
    }


    public static void removeChapterProc(SQLiteDatabase db, long chapterId) {
        db.delete(DB_TABLE_CHAPTER, KEY_ID + "=" + String.valueOf(chapterId), null);
    }

    public ArrayList<StatItem> getStat(int kind, int year, int month, long currentTimeMillis) {
        if (!db.isOpen()) {
            open();
        }

        return getStatItems(db, kind, year, month, currentTimeMillis);
    }

    /**
     * Joins a filter from the positive arguments only, with AND between them. For example, kind 1,
     * year 0, month 3 and date 0 give `kind=1 AND month=3`. If all are 0 or less, the filter is
     * null and every row is returned, ordered by date.
     */
    public static ArrayList<StatItem> getStatItems(SQLiteDatabase db, int kind, int year, int month, long date) {
        ArrayList<StatItem> result = null;
        String where = null;

        if (kind > 0 || year > 0 || month > 0 || date > 0) {
            where = "";
            if (kind > 0) where += "kind=" + kind;
            if (year > 0) {
                if (where.length() > 0) where += " AND ";
                where += "year=" + year;
            }
            if (month > 0) {
                if (where.length() > 0) where += " AND ";
                where += "month=" + month;
            }
            if (date > 0) {
                if (where.length() > 0) where += " AND ";
                where += "date>=" + date;
            }
        }

        Cursor cursor = db.query(DB_TABLE_STATS, null, where, null, null, null, "date");

        try {
            result = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    result.add(new StatItem(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    /**
     * No open check. Returns true once any stat has a nonzero `date_long`, meaning it has been
     * synced.
     */
    public boolean getStatsAnySynced() {
        String where = "date_long" + ">0";

        Cursor cursor = db.query(DB_TABLE_STATS, null, where, null, null, null, null);
        try {
            return cursor.moveToFirst();
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Stats with `date_long` 0 have not been synced yet; they are returned oldest first.
     */
    public ArrayList<StatItem> getStatsUnsynced() {
        if (!db.isOpen()) {
            open();
        }

        ArrayList<StatItem> result = null;
        String where = "date_long" + "=0";
        Cursor cursor = db.query(DB_TABLE_STATS, null, where, null, null, null, "date");
        try {
            result = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    result.add(new StatItem(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    public void insertStat(StatItem stat) {
        if (!db.isOpen()) {
            open();
        }

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            stat.saveDb(values);

            if (stat.id == Long.MAX_VALUE) {
                stat.id = db.insert(DB_TABLE_STATS, null, values);
            } else {
                db.update(DB_TABLE_STATS, values, KEY_ID + "=" + stat.id, null);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void insertStats(ArrayList<StatItem> stats) {
        if (!db.isOpen()) {
            open();
        }

        insertStatItems(db, stats);
    }

    public static void insertStatItems(SQLiteDatabase db, ArrayList<StatItem> stats) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            for (StatItem stat : stats) {
                stat.saveDb(values);
                if (stat.id == Long.MAX_VALUE) {
                    stat.id = db.insert(DB_TABLE_STATS, null, values);
                } else {
                    db.update(DB_TABLE_STATS, values, KEY_ID + "=" + stat.id, null);
                }
                // Cleared after each stat so that keys from one row do not leak into the next.
                values.clear();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void removeStat(long id) {
        if (!db.isOpen()) {
            open();
        }

        db.delete(DB_TABLE_STATS, KEY_ID + "=" + id, null);
    }

    public void removeStatOldesMonth() {
        if (!db.isOpen()) {
            open();
        }

        // The cutoff is 30 days in millis, which is 2,592,000,000. The `30L` keeps this in long
        // arithmetic, because in int it would exceed 2,147,483,647 and wrap around.
        String where = "date" + "<" + (System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);
        db.delete(DB_TABLE_STATS, where, null);
    }

    /**
     * No open check; deletes every stat row.
     */
    public void clearStats() {
        db.delete(DB_TABLE_STATS, null, null);
    }

    public Cursor getAllParsers() {
        if (!db.isOpen()) {
            open();
        }

        return db.query(DB_TABLE_PARSERS, null, null, null, null, null, null);
    }

    /**
     * Returns the new row id after an insert, or the given id after an update.
     */
    public long insertParser(long parserId, ContentValues cv) {
        if (!db.isOpen()) {
            open();
        }

        db.beginTransaction();
        try {


            if (parserId == Long.MAX_VALUE) {
                parserId = db.insert(DB_TABLE_PARSERS, null, cv);
            } else {
                db.update(DB_TABLE_PARSERS, cv, KEY_ID + "=" + parserId, null);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return parserId;
    }

    public void insertShares(List<String> links) {
        if (!db.isOpen()) {
            open();
        }

        // The old set is deleted outside the transaction, so it stays deleted even if the inserts
        // below are rolled back.
        db.delete(DB_TABLE_SHARES, null, null);

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            for (String link : links) {
                values.put("link", link);
                db.insert(DB_TABLE_SHARES, null, values);
                values.clear();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void clearShares() {
        if (!db.isOpen()) {
            open();
        }
        db.delete(DB_TABLE_SHARES, null, null);
    }

    public boolean isShares(String link) {
        String where = "link" + "=?";
        // The limit of "1" makes this an existence check on the exact link.
        Cursor cursor = db.query(DB_TABLE_SHARES, null, where, new String[]{String.valueOf(link)}, null, null, null, "1");

        try {
            return cursor.getCount() > 0;
        } finally {
            closeCursor(cursor);
        }
    }

    public boolean anyShares() {
        Cursor cursor = db.query(DB_TABLE_SHARES, null, null, null, null, null, null, "1");

        try {
            return cursor.getCount() > 0;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * No open check and no transaction; the link is added beside any existing rows.
     */
    public void insertShare(String link) {
        ContentValues valuess = new ContentValues();
        valuess.put("link", link);
        db.insert(DB_TABLE_SHARES, null, valuess);
    }

    /**
     * The `clearBefore` wipe commits on its own. A `JSONException` on any element is caught before
     * `setTransactionSuccessful`, so every insert from this call is rolled back while the wipe
     * stays.
     */
    public void insertShares(JSONArray array, boolean clearBefore) {
        if (clearBefore) {
            clearShares();
        }

        db.beginTransaction();
        try {
            ContentValues valuess = new ContentValues();
            for (int i = 0; i < array.length(); i++) {
                String link = array.getString(i);
                valuess.put("link", link);
                db.insert(DB_TABLE_SHARES, null, valuess);
                valuess.clear();
            }

            db.setTransactionSuccessful();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
