/*
 * Serves the app's SQLite tables through content URIs for reading. A static UriMatcher maps five
 * path patterns to codes. query picks t_manga, t_chapter or t_character for the code and filters
 * by _id or manga_id taken from the numeric path segment. insert, update and delete change nothing
 * and return null or 0.
 */
package org.belbero.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import org.belbero.android.db.BelbeRoDBOpenHelper;
import org.belbero.android.db.DBAdapter;
import org.belbero.android.helpers.StorageHelper;
import org.welvovan.mangawatchman.items.MangaItemFabric;
import org.welvovan.mangawatchman.parser.ParserClass;

public class MangaProvider extends ContentProvider {

    /**
     * Opened in onCreate and used by every query.
     */
    private SQLiteDatabase db = null;

    private static final UriMatcher uriMatcher;
    /**
     * Declared above CONTENT_URI_PATH, but that field is a compile-time constant, so it is inlined
     * and never seen as null here.
     */
    public static final Uri CONTENT_MANGAS_URI = Uri.parse("content://" + MangaProvider.CONTENT_URI_PATH + "/mangas");

    public static Uri getMangaUri(long manga_id) {
        return Uri.parse("content://" + CONTENT_URI_PATH + "/mangas/" + String.valueOf(manga_id));
    }

    public static Uri getChaptersUri(long manga_id) {
        return Uri.parse("content://" + CONTENT_URI_PATH + "/chapters/" + String.valueOf(manga_id));
    }

    public static Uri getCharacterUri(long id) {
        return Uri.parse("content://" + CONTENT_URI_PATH + "/character/" + String.valueOf(id));
    }

    public static Uri getCharactersUri(long manga_id) {
        return Uri.parse("content://" + CONTENT_URI_PATH + "/characters/" + String.valueOf(manga_id));
    }

    /**
     * Codes that uriMatcher returns; getType and query switch on them.
     */
    private static final int MANGAS = 1;
    private static final int MANGA_ID = 2;
    private static final int CHAPTERS_ID = 3;
    private static final int CHARACTER_ID = 4;
    private static final int CHARACTERS_ID = 5;

    private static final String CONTENT_URI_PATH = "org.belbero.android.provider";
    private static final String MANGAS_URI = "content://" + CONTENT_URI_PATH + "/mangas";
    private static final String CHAPTERS_URI = "content://" + CONTENT_URI_PATH + "/chapters";
    private static final String CHARACTER_URI = "content://" + CONTENT_URI_PATH + "/character";
    private static final String CHARACTERS_URI = "content://" + CONTENT_URI_PATH + "/characters";

    static
    {
        // URIs that match none of the patterns below return NO_MATCH. getType then throws, and
        // query sets no table.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(CONTENT_URI_PATH, "mangas", MANGAS);
        uriMatcher.addURI(CONTENT_URI_PATH, "mangas/#", MANGA_ID);
        uriMatcher.addURI(CONTENT_URI_PATH, "chapters/#", CHAPTERS_ID);
        uriMatcher.addURI(CONTENT_URI_PATH, "character/#", CHARACTER_ID);
        uriMatcher.addURI(CONTENT_URI_PATH, "characters/#", CHARACTERS_ID);
    }

    @Override
    public boolean onCreate() {
        Context context= getContext();
        // Content providers are created before Application.onCreate runs, so these process-wide
        // statics are set here before any query needs them.
        ParserClass.RootDirectory = StorageHelper.getAppDir();
        MangaItemFabric.setInstanceClass(ApplicationEx.AndroidMangaItemFabric.class);
        BelbeRoDBOpenHelper dbHelper = new BelbeRoDBOpenHelper(context, DBAdapter.DB_NAME, null, DBAdapter.DB_VERSION);
        try {
            // Falls back to a read-only handle when the writable open fails. onCreate reports
            // success only if a database was obtained.
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
            db = dbHelper.getReadableDatabase();
        }
        return db != null;
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // List patterns return a "dir" type and single-row patterns an "item" type. chapters/# and
        // characters/# are lists filtered by manga.
        switch (uriMatcher.match(uri)){
            case MANGAS:
                return "vnd.android.cursor.dir/vnd.welvovan.mangawatchman";
            case MANGA_ID:
                return "vnd.android.cursor.item/vnd.welvovan.mangawatchman";
            case CHAPTERS_ID:
                return "vnd.android.cursor.dir/vnd.welvovan.mangawatchman";
            case CHARACTER_ID:
                return "vnd.android.cursor.item/vnd.welvovan.mangawatchman";
            case CHARACTERS_ID:
                return "vnd.android.cursor.dir/vnd.welvovan.mangawatchman";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initValues) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort)
    {
        SQLiteQueryBuilder qb=new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)){
            case MANGAS:
                qb.setTables("t_manga");
                break;
            case MANGA_ID:
                qb.setTables("t_manga");
                // For mangas/5 the path segments are [mangas, 5], so get(1) is the id. The #
                // pattern guarantees that segment is digits.
                qb.appendWhere( "_id="  + uri.getPathSegments().get(1));
                break;
            case CHAPTERS_ID:
                qb.setTables("t_chapter");
                qb.appendWhere( "manga_id="  + uri.getPathSegments().get(1));
                break;
            case CHARACTER_ID:
                qb.setTables("t_character");
                qb.appendWhere( "_id="  + uri.getPathSegments().get(1));
                break;
            case CHARACTERS_ID:
                qb.setTables("t_character");
                qb.appendWhere( "manga_id="  + uri.getPathSegments().get(1));
                break;
            default:
                break;
        }
        // SQLiteQueryBuilder joins the appended where clause and the caller's selection with AND.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sort);
        // Registers the cursor on the request uri, so notifyChange on that uri tells observers to
        // requery.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
