/*
 * Creates and migrates the app's SQLite schema through Android's SQLiteOpenHelper. onCreate runs
 * the create statements for nine tables and then adds indexes. onUpgrade takes one of two paths.
 * Below version 23, upgradeFromLower reads the old rows into memory, rebuilds the schema and
 * reinserts them. Otherwise it re-issues the "if not exists" create statements and applies a
 * cumulative chain of version-gated steps in ascending order. Many steps read rows into item
 * objects, recompute fields and write them back through DBAdapter static helpers, so each step
 * relies on the columns earlier steps left, and every cursor is closed in a finally block.
 */
package org.belbero.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.belbero.android.helpers.SortHelper;
import org.belbero.android.items.CategoryItem;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.LinkCategory;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.helper.MangaItemHelper;
import org.belbero.android.parser.ParserItems;
import org.belbero.android.stat.StatItem;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.HashHelper;

public class BelbeRoDBOpenHelper extends SQLiteOpenHelper {


    private static final String TAG = "DBHelper";



    /**
     * Column list shared by t_manga and t_poplar, so both tables always get identical columns and
     * editing it changes both.
     */
    private static String MANGA_TEMPLATE =
            " (_id integer primary key autoincrement, parser_id long, title text not null, author text, directory text, catalog text, image_filename text, image text, description text, uniq text, last_update long, start_date long, last_read long, mature int, rating int, status int, reading_direction int, genre text, categs text, mhash text );";

    /**
     * Lacks "if not exists", so it fails if t_manga is present; it runs only from onCreate, which
     * upgradeFromLower calls after dropping t_manga.
     */
    private static final String CREATE_TABLE_MANGA = "create table t_manga" + MANGA_TEMPLATE;

    private static final String CREATE_TABLE_POPULAR = "create table if not exists t_poplar"  + MANGA_TEMPLATE;

    /**
     * Lookups by manga_id, chash and translators are backed by the indexes in createIndexes, which
     * must be updated if these columns are renamed.
     */
    private static final String CREATE_TABLE_CHAPTER =
            "create table t_chapter (_id integer primary key autoincrement, manga_id long, title text, translators text, dir text, store_dir text, pages text, date long, is_read text, is_bookmark text, is_favorite text, page_index int, start_dt long, end_dt long, report_id text, chash text, numbers text );";


    /**
     * sync_date and removed are also added by ALTER statements in onUpgrade for databases at
     * version 33 or below, so the defaults here and there should match.
     */
    private static final String CREATE_TABLE_CATEGORY =
            "create table t_category (_id integer primary key autoincrement, title text, genres text, _order long, is_default int, sync_date int, removed int ); ";

    // @formatter:off
    private static final String CREATE_TABLE_CHARS = "create table if not exists t_character (_id integer primary key autoincrement, " +
            "name text, " +
            "summary text, " +
            "cover text, " +
            "file text, " +
            "link text, " +
            "manga_list text, " +
            "manga_id text " +
            "); ";
    // @formatter:on



    // @formatter:off
    private static final String CREATE_TABLE_STATS = "create table if not exists t_stats (_id integer primary key autoincrement, " +
            "kind int, period long, year int, month int, day int, date long, reserve text, date_long long " +
            "); ";
    // @formatter:on

    // @formatter:off
    private static final String CREATE_TABLE_PARSERS= "create table if not exists t_parsers (_id integer primary key autoincrement, " +
            "uri text, config_link text, dump_link text, parser_id long, title text, catalog text, folder text, logo text, is_mature int, lang text, prefs text, email text, " +
            "reserve1 text, reserve2 text" +
            "); ";
    // @formatter:on


    // @formatter:off
    private static final String CREATE_TABLE_LINK_CATEGORY = "create table if not exists t_link_categs (_id integer primary key autoincrement, " +
            "manga_id long, category_id long, manga_sync text, syncId int, date_long long, removed int " +
            "); ";
    // @formatter:on

    // @formatter:off
    private static final String CREATE_TABLE_SHARES = "create table if not exists t_shares (_id integer primary key autoincrement, "+
                                                     "link text, a text, b text" +
                                                     ");";
    // @formatter:on

    public BelbeRoDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                          int version)
    {
        super(context, name, factory, version);
    }


    /**
     * Besides first-time creation, this is re-run by upgradeFromLower after it drops t_manga,
     * t_chapter and t_category. The other six create statements use "if not exists" so that re-run
     * does not fail on tables that still exist.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {


    	db.execSQL(CREATE_TABLE_MANGA);
        db.execSQL(CREATE_TABLE_CHAPTER);
        db.execSQL(CREATE_TABLE_CATEGORY);
        db.execSQL(CREATE_TABLE_CHARS);
        db.execSQL(CREATE_TABLE_POPULAR);
        db.execSQL(CREATE_TABLE_STATS);
        db.execSQL(CREATE_TABLE_PARSERS);
        db.execSQL(CREATE_TABLE_LINK_CATEGORY);
        db.execSQL(CREATE_TABLE_SHARES);


        // Indexes come last because they reference t_chapter and t_shares, which must already
        // exist.
        createIndexes(db);

    }

    /**
     * Every statement uses "if not exists", so this can be called after any upgrade without
     * failing on indexes that are already there.
     */
    void createIndexes(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX if not exists chapters_by_manga ON t_chapter(manga_id);");
        db.execSQL("CREATE INDEX if not exists chapters_hash ON t_chapter(chash);");
        db.execSQL("CREATE INDEX if not exists chapters_sync ON t_chapter(translators);");
        db.execSQL("CREATE INDEX if not exists share_links ON t_shares(link);");

    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
       // Only the path for versions below 23 drops the main tables, and it reinserts the rows it
       // loaded beforehand; later versions are migrated in place.
       Log.i("DBAdapter", "Upgrading from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // Example: oldVersion 22 runs only the full rebuild, while oldVersion 23 or higher skips
        // it and runs the incremental block.
        if (oldVersion < 23) {

            upgradeFromLower(db);

        }
        else
        {
            // Dropping t_parsers at exactly version 29 lets the "if not exists" create below
            // rebuild it with the current columns. At any other version an existing t_parsers is
            // kept unchanged.
            if (oldVersion == 29) {
                db.execSQL("DROP TABLE IF EXISTS t_parsers");
            }

            // Re-running these is harmless for tables that exist and creates any that an older
            // version lacked. It also guarantees t_link_categs exists before the unconditional
            // DROP further down.
            db.execSQL(CREATE_TABLE_CHARS);
            db.execSQL(CREATE_TABLE_POPULAR);
            db.execSQL(CREATE_TABLE_STATS);
            db.execSQL(CREATE_TABLE_PARSERS);
            db.execSQL(CREATE_TABLE_LINK_CATEGORY);

            // Gates use <=, so they accumulate: an upgrade from 40 runs the 41, 42, 46 and 47
            // steps in that order, and one from 32 runs every step.
            if (oldVersion <= 32)
                db.execSQL("ALTER TABLE t_category ADD COLUMN sync_date INTEGER DEFAULT -1");

            if (oldVersion <= 33)
                db.execSQL("ALTER TABLE t_category ADD COLUMN removed INTEGER DEFAULT 0");

            // The plain DROP cannot fail because t_link_categs was just created if missing.
            // makeLinksToCategories then rebuilds it from each manga's category list.
            if (oldVersion <= 34) {
                db.execSQL("DROP TABLE t_link_categs");
                makeLinksToCategories(db);
            }

            if (oldVersion <= 37) {
                // The list is sorted by local id with the same comparator that
                // findItemFromSortList is given, so each link's manga can be looked up by id.
                ArrayList<MangaItem> mangas = loadMangaItems(db);

                Collections.sort(mangas, SortHelper.comparatorByLocalId);
                Cursor c = DBAdapter.getAllLinksCategoriesProc(db, Long.MAX_VALUE, Long.MAX_VALUE);
                try {
                if (c.moveToFirst()) {
                    // One probe object is reused for every lookup; only its id is set before each
                    // search.
                    MangaItem searchItem = new MangaItem();
                    ArrayList<LinkCategory> linksToSave = new ArrayList<LinkCategory>();
                    do
                    {
                        LinkCategory lnk = new LinkCategory(c);

                        searchItem.id = lnk.mangaId;
                        MangaItem item = SortHelper.findItemFromSortList(searchItem, mangas, SortHelper.comparatorByLocalId);

                        // Only links whose stored mangaSync differs from the manga's syncId are
                        // collected and written back. Links whose manga is not found stay as they
                        // are.
                        if (item != null && !lnk.mangaSync.equals(item.syncId)) {
                            lnk.mangaSync = item.syncId;
                            linksToSave.add(lnk);
                            Log.d("DB_DB_Convert", "[CONVERT] Link " + item.Title);
                        }


                    } while (c.moveToNext());
                    if (linksToSave.size() > 0)
                        DBAdapter.insertLinksToCategories(db, linksToSave);
                }
                } finally {
                    DBAdapter.closeCursor(c);
                }
                
            }


            // This ALTER must run before the version-39 step, which reads t_stats rows before
            // dropping the table.
            if (oldVersion <= 38)
                db.execSQL("ALTER TABLE t_stats ADD COLUMN date_long LONG DEFAULT 0");

            if (oldVersion <= 39) {
                // Every stat row is read into memory before the table is dropped and recreated,
                // then reinserted with its date filled in.
                ArrayList<StatItem> items = DBAdapter.getStatItems(db, 0,0,0, 0L);
                db.execSQL("DROP TABLE IF EXISTS t_stats");
                db.execSQL(CREATE_TABLE_STATS);

                Calendar cal = Calendar.getInstance();

                // The time fields are cleared once; cal.set(year, month, day) leaves them alone,
                // so each computed date is local midnight.
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);


                for(StatItem item:items)
                {
                    // The stored year is an offset added to 1900, and the month is passed straight
                    // to Calendar, whose months are zero-based.
                    cal.set(1900+item.year, item.month, item.day);
                    // Same id value the other reinsert paths in this class set before calling
                    // DBAdapter insert helpers.
                    item.id = Long.MAX_VALUE;
                    item.date = cal.getTimeInMillis();
                }
                DBAdapter.insertStatItems(db, items);

            }

            //fix hashes
            if (oldVersion <= 41) {

                // Recomputes mhash for each manga from its link and chash for each of its chapters
                // from the new mhash and the chapter's linkDir.
                Cursor mangaCursor =  DBAdapter.getAllMangaCursorProc(db, false);

                try {
                    if (mangaCursor.moveToFirst())
                    {

                        // One MangaItem is reused for every row, so its Chapters list is cleared
                        // after each save to keep chapters from piling up across manga.
                        MangaItem manga = new MangaItem();
                        do {
                            manga.loadDb(mangaCursor, false, false);
                            manga.mhash = HashHelper.getMHash2(manga.getMangaLink());
                            manga.setTitle(manga.Title);

                            //update chapters
                            Cursor chaptersCursor = DBAdapter.getAllChaptersCursorProc(db, manga.id);
                            try {

                                MangaItemHelper.loadChapters(manga, chaptersCursor, true, false);

                                for(BaseChapterItem chapter:manga.Chapters)
                                {
                                    chapter.chash = HashHelper.getCHash2(manga.mhash, chapter.linkDir);
                                    chapter.setTitle(chapter.title);
                                }

                            }finally {
                                DBAdapter.closeCursor(chaptersCursor);
                            }
                            // Called while Chapters still holds the rehashed chapters of this
                            // manga.
                            DBAdapter.insertMangaProc(db, manga);
                            manga.Chapters.clear();

                        }while(mangaCursor.moveToNext());

                    }
                }
                finally {
                    DBAdapter.closeCursor(mangaCursor);
                }
            }

            if (oldVersion <= 42)
            {
                db.execSQL(CREATE_TABLE_SHARES);
            }

            if (oldVersion <= 46) {

                // Fills report_id for each chapter from its dir via ChapterItem.getPhash. Rows for
                // which it returns null are only logged and keep their old value.
                String[] cols = {"_id", "dir"};
                Cursor cursor = db.query("t_chapter", cols, null, null, null, null, null);
                try {

                    if (cursor.moveToFirst()) {
                        // One ContentValues is reused and cleared after each update, so only
                        // report_id is ever written.
                        ContentValues values = new ContentValues();
                        do {

                            long id = cursor.getLong(0);
                            String link = cursor.getString(1);


                            String phash = ChapterItem.getPhash(link);
                            if (phash == null) {
                                Log.d(TAG, String.format("id=%d, link=%s", id, link));

                            }
                            else {
                                values.put("report_id", phash);
                                db.update("t_chapter", values, "_id=" + id, null);
                                values.clear();
                            }



                        } while (cursor.moveToNext());
                    }
                } finally {
                    DBAdapter.closeCursor(cursor);
                }
            }


            if (oldVersion <= 47) {

                // For each manga, its chapters are loaded, calc() is run, and the result of saveDb
                // is written back to the t_manga row with the same _id. A fresh MangaItem is made
                // per row here.
                Cursor cursor = DBAdapter.getAllMangaCursorProc(db, false);
                try {
                    if (cursor.moveToFirst())
                    {
                        ContentValues values = new ContentValues();
                        do
                        {
                            MangaItem manga = new MangaItem();
                            manga.loadDb(cursor, false, false);

                            Cursor c = DBAdapter.getAllChaptersCursorProc(db, manga.id);
                            try {
                                MangaItemHelper.loadChapters(manga, c, false, true);
                            } finally {
                                DBAdapter.closeCursor(c);
                            }

                            manga.calc();
                            manga.saveDb(values);
                            db.update("t_manga", values, "_id=" + String.valueOf(manga.id), null);
                            values.clear();
                        } while (cursor.moveToNext());

                    }
                }
                finally
                {
                    DBAdapter.closeCursor(cursor);
                }

            }

            // Only the incremental path reaches this call; the full-rebuild path gets its indexes
            // through onCreate inside upgradeFromLower.
            createIndexes(db);

        }
    }

    /**
     * Rebuilds t_link_categs from each manga's categories list, keeping only ids that match a
     * loaded category. Categories are read into memory first so each id can be checked without
     * another query.
     */
    void makeLinksToCategories(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_LINK_CATEGORY);

        ArrayList<CategoryItem> categories = new ArrayList<>();
        Cursor categoryCursor = DBAdapter.getAllCateriesCursorProc(db, false, null);
        try {
            if (categoryCursor.moveToFirst())
            {
                do
                {
                    CategoryItem categoryItem =  new CategoryItem(categoryCursor);
                    categories.add(categoryItem);
                }
                while (categoryCursor.moveToNext());
            }
        }
        finally {
            DBAdapter.closeCursor(categoryCursor);
        }


        Cursor c = DBAdapter.getAllMangaCursorProc(db, false);
        try
        {
            ArrayList<LinkCategory> links = new ArrayList<>();
            if (c.moveToFirst()) {

                do {
                    MangaItem mItem = MangaItemHelper.CreateMangaItemFromDb(c, false, false);

                    for(Long categoryId:mItem.categories)
                    {
                        // The values 0 and Long.MAX_VALUE are skipped and never become links.
                        if (categoryId.equals(0L) || categoryId.equals(Long.MAX_VALUE))
                            continue;

                        CategoryItem category = CategoryItem.getByLocalId(categoryId, categories);
                        if (category != null)
                        {

                            LinkCategory link = new LinkCategory();
                            link.mangaId = mItem.id;
                            link.mangaSync = mItem.syncId;
                            link.categoryId = categoryId;

                            links.add(link);

                        }
                    }

                    // Pending links are flushed once more than 10 have built up, checked after
                    // each manga. Example: three manga with 4 categories each hold 4, then 8, then
                    // 12 links, so the flush happens after the third; whatever is left is written
                    // after the loop.
                    if (links.size() > 10)
                    {
                        DBAdapter.insertLinksToCategories(db, links);
                        links.clear();
                    }
                }
                while (c.moveToNext());

                if (links.size() > 0)
                    DBAdapter.insertLinksToCategories(db, links);

            }
        }
        finally{
            DBAdapter.closeCursor(c);

        }


    }


    /**
     * Loads every manga with its chapters into memory; both upgrade paths call it before they
     * rewrite rows.
     */
    static ArrayList<MangaItem> loadMangaItems(SQLiteDatabase db) {

        ArrayList<MangaItem> mItems = new ArrayList<>();

        Cursor c = DBAdapter.getAllMangaCursorProc(db, false);

        try {
            if (c.moveToFirst()) {

                do {

                    MangaItem mItem = MangaItemHelper.CreateMangaItemFromDb(c, false, false);

                    Cursor cursor_ch = DBAdapter.getAllChaptersCursorProc(db, mItem.id);
                    try {
                        // A chapter counts as oldest when its date is at most one minute after the
                        // manga's StartDate. Example: StartDate 1,000,000 gives a threshold of
                        // 1,060,000, so a date of 1,059,999 is oldest and 1,060,001 is not.
                        long one_minute_from_start = mItem.StartDate + 60 * 1000;

                        if (cursor_ch.moveToFirst()) {
                            do {
                                ChapterItem chItem = (ChapterItem) mItem.createChapterItem();

                                chItem.loadDb(cursor_ch, true, false);

                                chItem.isOldest = chItem.date <= one_minute_from_start;

                                // For the MangaFox parser, chapters whose storeDir ends in "html/"
                                // are passed to remove and left out of the list, so they are not
                                // reinserted.
                                if ((mItem.parserId == ParserItems.MangaFoxId) && chItem.storeDir.endsWith("html/")) {
                                    chItem.remove(mItem.parserId);
                                    Log.v("DBAdapter", "Remove Chapter:" + chItem.title + "(" + mItem.Title + ")");
                                } else
                                    mItem.Chapters.add(chItem);

                            } while (cursor_ch.moveToNext());
                        }
                    } finally {
                        DBAdapter.closeCursor(cursor_ch);
                    }

                    mItems.add(mItem);

                } while (c.moveToNext());
            }
        }
        finally{
            DBAdapter.closeCursor(c);

        }
        return mItems;
    }



    /**
     * Full rebuild for versions below 23. Manga, chapters and, if present, categories are held in
     * memory; the three main tables are dropped and recreated through onCreate; then everything is
     * reinserted with ids set to Long.MAX_VALUE.
     */
    void upgradeFromLower(SQLiteDatabase db) {
        ArrayList<MangaItem> mangas = loadMangaItems(db);

        ArrayList<CategoryItem> catItems = new ArrayList<>();

        // Categories are read only when this check reports the table exists, so old databases
        // without it skip the query.
        boolean isCatExist = DBAdapter.getCategoriesExist(db);
        if (isCatExist) {

            Cursor cursor = DBAdapter.getAllCateriesCursorProc(db, false, "_id");
            try {

                if (cursor.moveToFirst())
                    do {
                        catItems.add(new CategoryItem(cursor));
                    } while (cursor.moveToNext());

            }
            finally {
                DBAdapter.closeCursor(cursor);
            }
        }


        // Only these three tables are dropped; the rest survive because onCreate creates them with
        // "if not exists".
        db.execSQL("DROP TABLE IF EXISTS t_manga");
        db.execSQL("DROP TABLE IF EXISTS t_chapter");
        db.execSQL("DROP TABLE IF EXISTS t_category");
        onCreate(db);

        for (MangaItem manga : mangas) {

            manga.id = Long.MAX_VALUE;
            manga.setTitle(manga.Title);

            for (int j = 0; j < manga.Chapters.size(); j++) {

                ChapterItem chItem = (ChapterItem) manga.Chapters.get(j);
                chItem.id = Long.MAX_VALUE;

                // Chapters passing checkDownload get start and end times set; the rest only have
                // their title re-set.
                if (chItem.checkDownload(manga.parserId)) {
                    chItem.setStartDt();
                    chItem.setEndDt();
                } else
                    chItem.setTitle(chItem.title);
            }
            DBAdapter.insertMangaProc(db, manga);
            // Chapters are cleared after each insert so the loaded data is released manga by
            // manga.
            manga.Chapters.clear();

        }
        mangas.clear();
        if (isCatExist) {
            for(CategoryItem item: catItems) {
                item.id = Long.MAX_VALUE;
                DBAdapter.insertCategoryProc(db, item);
            }
            catItems.clear();
        }
    }
}
