/*
 * Holds one manga's metadata and per-manga preferences, and converts it to and from database rows
 * (Cursor and ContentValues), a string map, JSON and Android Parcels. The preference flags,
 * counters, sync id, date and accent colour are plain fields, but they are stored inside the
 * single params key-value string. saveDb and writeToParcel call saveParams first so that string is
 * current. loadDb, LoadFromMap and createFromParcel end with loadParams to rebuild the fields from
 * it. Mutators raise the inherited modify flag, and loading and saving clear it through
 * setNoModify; static helpers count, sort and look up chapters and mangas in lists.
 */
package org.belbero.android.items;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.belbero.android.ApplicationEx;
import org.belbero.android.db.DBAdapter;
import org.belbero.android.helpers.MaterialPalette;
import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.items.helper.MangaItemHelper;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.common.StringKeyValues;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.HashHelper;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserSDCard;

/**
 * Manga desciption attributes and params
 */
public class MangaItem extends BaseMangaItem implements Parcelable {
    /**
     * Selector codes for assignPartial, which pick the group of fields to copy from another item;
     * any other value copies nothing but still marks the item modified.
     */
    public final static char KEY_SET_ALL = 0;
    public final static char KEY_SET_SYNC = 1;
    public final static char KEY_SET_STAT = 2;
    public final static char KEY_SET_UPDATE = 3;
    public final static char KEY_SET_READ = 4;

    /**
     * Column names for saveDb and key names for LoadFromMap and toJson; KEY_PARAMS is the column
     * that holds the serialized params string.
     */
    public final static String KEY_IMG_LINK = "image";
    public static final String KEY_AUTHOR    = "author";
    public static final String KEY_LAST_UPDATE    = "last_update";
    public static final String KEY_START_DATE    = "start_date";
    public static final String KEY_LAST_READ      ="last_read";
    public static final String KEY_DIRECTORY      ="directory";
    public static final String KEY_GENRES      ="genre";
    public static final String KEY_TITLE        = "title";
    public static final String KEY_DESCRIPTION  = "description";
    public static final String KEY_UNIQ = "uniq";
    public final static String KEY_MATURE = "mature";
    public final static String KEY_RATING = "rating";
    public final static String KEY_STATUS = "status";
    public final static String KEY_MANGA_LINK = "catalog";
    public final static String KEY_PARAMS = "image_filename";
    public static final String KEY_PARSER_ID = "parser_id";
    public static final String KEY_CATEGORIES = "categs";
    public static final String KEY_READED = "readed";
    public static final String KEY_READING_DIR = "reading_direction";
    public static final String KEY_MHASH = "mhash";

    /**
     * Keys inside the params string, written by saveParams and read back by loadParams.
     */
    public static final String PARAM_PREF_SORT_DOWN = "pref_sort";
    public static final String PARAM_PREF_UNREAD = "pref_unred";
    public static final String PARAM_PREF_DOWNLOAD = "pref_downl";
    public static final String PARAM_PREF_BOOKMARKS = "pref_bookm";
    public static final String PARAM_PREF_READ = "pref_read";
    public static final String PARAM_NEW_CHAPTERS = "new_chapt";
    public static final String PARAM_UNREAD_COUNT = "unread_cnt";
    public static final String PARAM_PREF_USE_LOCAL = "pref_use_local";
    public static final String PARAM_SYNC_ID = "sync_id";
    public static final String PARAM_DATE_LONG = "date_long";
    public static final String PARAM_WIKI_LINK = "wiki";
    public static final String PARAM_PREF_VIEWER_KIND = "pref_viewer";
    public static final String PARAM_PREF_DELETE_READ = "pref_del_readed";
    public static final String PARAM_PREF_DOWNLOAD_NEW = "pref_download_new";
    public static final String PARAM_ACCENT_COLOR = "accent_col";
    public static final String PARAM_PREF_SORT_KIND = "pref_sort_kind";

    /**
     * Values of prefSortKind that sortChapters switches on; any value other than these two falls
     * back to the natural order.
     */
    public static final int SORT_KIND_DATE = 1;
    public static final int SORT_KIND_NATURE = 0;
    public static final int SORT_KIND_NUMBERS = 2;
    /**
     * Compares the chapters' number lists element by element over their shared length, then by
     * length, so [12] sorts before [12, 5]. A null list counts as length -1 and sorts before any list, and two
     * nulls are equal. Every element must be a ChapterItem, or the cast throws.
     */
    static final Comparator<BaseChapterItem> chaptersComparatorByNumbers = new Comparator<BaseChapterItem>() {
        @Override
        public int compare(BaseChapterItem ch1, BaseChapterItem ch2)
        {
            // Both casts throw ClassCastException for a chapter that is not a ChapterItem.
            ArrayList<Integer> numbers1 = ((ChapterItem)ch1).numbers;
            ArrayList<Integer> numbers2 = ((ChapterItem)ch2).numbers;
            int len1 = numbers1 != null ? numbers1.size() : -1;
            int len2 = numbers2 != null ? numbers2.size() : -1;
            if (len1 >= 0 && len2 >= 0) {
                assert numbers1 != null;
                assert numbers2 != null;

                int len = Math.min(len1, len2);
                for (int i = 0; i < len; i++) {
                    // Integers are widened to double here, so the ordering is plain numeric order:
                    // 3 before 12.
                    int compare = Double.compare(numbers1.get(i), numbers2.get(i));
                    if (compare != 0) {
                        return compare;
                    }
                }
                return Double.compare(len1, len2);
            }
            return Double.compare(len1, len2);
        }
    };

    @Override
    protected String getFromHtml(String s) {
        return Html.fromHtml(s).toString();
    }

    /**
     * The new chapter gets this manga's hash, id and title, so those should be set before chapters
     * are created.
     */
    public BaseChapterItem createChapterItem() {
        ChapterItem item = new ChapterItem(this.mhash);
        item.mangaId = this.id;
        item.mangaTitle = this.Title;
        return item;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof MangaItem) {
            MangaItem oth = (MangaItem)o;
            // Items match on equal id or on links equal ignoring case, so two unsaved items that
            // share an id value match even with different links; this throws if this item's
            // MangaLink is null.
            return this.id == oth.id || this.MangaLink.equalsIgnoreCase(oth.MangaLink);
        }
        return false;
    }

    /**
     * Time of the last reading; setLastRead changes it and marks the item modified.
     */
    public Long LastRead = 0L;
    @Deprecated
    public ArrayList<Long> categories = new ArrayList<>();
    public boolean selected;
    public ParserClass parser;
    /**
     * Filled only by setReadedChapters from the decoded readed list given to LoadFromMap.
     */
    public HashSet<String> readedChapters = new HashSet<>();
    /**
     * Serialized store for preferences and counters; the typed fields below mirror it and are kept
     * in step by loadParams and saveParams.
     */
    public StringKeyValues params = new StringKeyValues();
    /**
     * Rebuilt from parserId, parserUri and Uniq by makeSyncId, so a value read from params is
     * replaced on every load.
     */
    public String syncId;
    /**
     * Set to -1 by loadDb when a row is read for import.
     */
    public long dateLong;
    public int prefSortKind;
    public int accentColor;

    public static MangaItem CreateMangaItem() {
        return new MangaItem();
    }

    public MangaItem() {
        prefSortKind = SORT_KIND_NATURE;
        // Each new item starts with a random palette colour; loadParams keeps it only when params
        // has no stored colour.
        accentColor = MaterialPalette.getRandomColor();
    }

    public MangaItem(JSONObject value, ApplicationEx app) throws JSONException, UnsupportedEncodingException {
        this();
        fromJson(value, app);
    }

    public String getCoverFileForCache() {
        // Example: parserId 3 and Uniq "abc" give CacheDir + "3_abc.jpg", so the file name depends
        // on Uniq being file-name safe.
        return StorageHelper.CacheDir + parserId + "_" + Uniq + ".jpg";
    }

    public void setLastRead(Long value) {
        this.LastRead = value;
        modify = true;
    }

    @Deprecated
    private String getCategoriesLine() {
        // Joins the ids with commas, for example [4, 7] gives "4,7" and an empty list gives "".
        StringBuilder res = new StringBuilder("");
        for (long categ : categories) {
            if (res.length() != 0){
                res.append(",");
            }
            res.append(categ);
        }
        return res.toString();
    }

    @Deprecated
    private void setCategoriesLine(String  value) {
        categories.clear();
        if (value != null) {
            // One try covers the whole loop, so parsing stops at the first bad entry and keeps the
            // ones before it: "4,x,7" gives [4], and "" gives an empty list.
            try {
                for (String item : value.split(",")) {
                    categories.add(Long.valueOf(item));
                }
            } catch (NumberFormatException ignore) {
            }
        }
    }

    public void syncReaded() {
    }

    public String getReadedChapters() {
        // Builds the list from the current chapters, not from readedChapters, joining the
        // URL-encoded linkDir of each read chapter with commas.
        StringBuilder str  = new StringBuilder();
        try {
            for (BaseChapterItem chapter : Chapters) {
                if (chapter.isRead) {
                    if (str.length() != 0) {
                        str.append(',');
                    }
                    // Encoding turns any comma in a link into %2C, so the comma separator stays
                    // unambiguous for setReadedChapters.
                    str.append(URLEncoder.encode(chapter.linkDir, "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str.toString();
    }

    private void setReadedChapters(String res) {
        readedChapters.clear();
        try {
            // Reverses getReadedChapters; an empty input yields a set holding one empty string,
            // and a null input throws NullPointerException.
            for (String readed : res.split(",")) {
                readedChapters.add(URLDecoder.decode(readed, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    public boolean calc() {
        boolean needSave = calcManga(this, Chapters);
        // The flag is ORed in, so a false result never clears an earlier change.
        modify |= needSave;
        return needSave;
    }

    public void setDateLong(long value) {
        this.dateLong = value;
        this.modify = true;
    }

    public String getWiki() {
        // An empty stored value reads as null (no wiki link known), while the stored marker "0"
        // reads as "" (known to have none).
        String wiki =  params.getParam(PARAM_WIKI_LINK);
        if (wiki.length() == 0)
            wiki = null;
        else if ("0".equals(wiki))
            wiki = "";
        return wiki;
    }

    public void setWiki(String value) {
        // A null value is ignored, and "" is saved as "0" so getWiki can tell it apart from a link
        // that was never set.
        if (value != null) {
            if (value.length() == 0)
                value = "0";
            params.setParam(PARAM_WIKI_LINK, value);
            modify = true;
        }
    }

    public boolean prefSortDown;
    public boolean prefUnread;
    public boolean prefRead;
    public boolean prefDownloaded;
    public boolean prefBookmarks;
    public int unreadCount;

    /**
     * Each flag that differs is copied and marks the item modified.
     */
    public void setPrefs(boolean prefSD, boolean prefUN, boolean prefR, boolean prefD, boolean prefB) {
        if (prefSortDown != prefSD) {
            prefSortDown = prefSD;
            modify = true;
        }
        if (prefUnread != prefUN) {
            prefUnread = prefUN;
            modify = true;
        }
        if (prefRead != prefR) {
            prefRead = prefR;
            modify = true;
        }
        if (prefDownloaded != prefD) {
            prefDownloaded = prefD;
            modify = true;
        }
        if (prefBookmarks != prefB) {
            prefBookmarks = prefB;
            modify = true;
        }
        // saveParams also runs when modify was already true before this call, even if no flag
        // changed here.
        if (modify) {
            saveParams();

        }
    }

    public void setSortKind(int value) {
        // The flag is sticky: if the item was already modified, params are saved even when the
        // sort kind is unchanged.
        modify = modify || prefSortKind != value;
        prefSortKind = value;
        if (modify) {
            saveParams();
        }
    }

    @Override
    public void assign(BaseMangaItem baseSource) {
        super.assign(baseSource);
        if (baseSource == null)
            return;
        // Throws ClassCastException if the source is some other BaseMangaItem.
        MangaItem value = (MangaItem) baseSource;
        this.LastRead = value.LastRead;
        // Params are copied as text, so the two items do not share one StringKeyValues object.
        this.params.fromString(value.params.toString());
        this.categories.clear();
        this.categories.addAll(value.categories);
        this.syncId = value.syncId;
        this.dateLong = value.dateLong;
        this.accentColor = value.accentColor;
        this.unreadCount = value.unreadCount;

        modify = true;
        // loadParams then re-reads dateLong, unreadCount, accentColor and the other params-backed
        // fields from the copied params, and the copied string decides their final values.
        loadParams();
    }

    public void assignPartial(MangaItem value, char priorityToCopy) {
        if (value == this)
            return;

        if (priorityToCopy == KEY_SET_ALL) {
            assign(value);
        } else if (priorityToCopy == KEY_SET_SYNC) {
            dateLong = value.dateLong;
        } else if (priorityToCopy == KEY_SET_STAT) {
            LastRead =  value.LastRead;
            // The source's saveParams runs first so its params string reflects its current fields
            // before it is copied; this also updates the source's own params.
            value.saveParams();
            params.fromString(value.params.toString());
            loadParams();
        } else if (priorityToCopy == KEY_SET_UPDATE || priorityToCopy == KEY_SET_READ){
            LastUpdate = value.LastUpdate;
            newChapterCount = value.newChapterCount;
            unreadCount = value.unreadCount;
            value.saveParams();
            params.fromString(value.params.toString());
            loadParams();
        }
        modify = true;
    }

    public boolean hasBookmark() {
        for (BaseChapterItem item : Chapters) {
            if (((ChapterItem)item).isBookmark) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setUniq(String value) {
        super.setUniq(value);
        // When the given value leaves Uniq empty, a file-name-safe form of the title is used, so
        // Title must be set before this call.
        if (GlobalStringUtils.isEmpty(Uniq)) {
            Uniq = GlobalFilesUtils.createValidFileName(Title);
        }
    }

    @Override
    public void setMangaLink(String value) {
        String oldValue = getMangaLink();
        super.setMangaLink(value);
        // The hash is recomputed only when an existing non-empty link changes; the first
        // assignment over an empty link leaves mhash as it was.
        if (oldValue.length() > 0 && !oldValue.equals(value))
            mhash = HashHelper.getMHash2(value);
    }


    @SuppressWarnings("WeakerAccess")
    public void LoadFromMap(HashMap<String, String> value) {
        // Every numeric key must be present and numeric, or parsing throws NumberFormatException;
        // a missing reading-direction key throws NullPointerException at the equals call.
        this.parserId = Long.parseLong(value.get(KEY_PARSER_ID));
        Title = AppUtils.decodeUrl(value.get(KEY_TITLE));
        Author = AppUtils.decodeUrl(value.get(KEY_AUTHOR));
        Description = AppUtils.decodeUrl(value.get(KEY_DESCRIPTION));
        Directory = value.get(KEY_DIRECTORY);
        ImageLink = value.get(KEY_IMG_LINK);
        // Params are loaded before the link and are turned into fields by the loadParams call at
        // the end.
        params.fromString(value.get(KEY_PARAMS));
        setMangaLink(value.get(KEY_MANGA_LINK));
        Uniq = value.get(KEY_UNIQ);
        LastUpdate = Long.parseLong(value.get(KEY_LAST_UPDATE));
        StartDate = Long.parseLong(value.get(KEY_START_DATE));
        LastRead = Long.parseLong(value.get(KEY_LAST_READ));
        Mature = Integer.parseInt(value.get(KEY_MATURE));
        Rating = Integer.parseInt(value.get(KEY_RATING));
        Status = Integer.parseInt(value.get(KEY_STATUS));
        this.ReadIsRightToLeft = value.get(KEY_READING_DIR).equals("1");

        setGenreLine( value.get(KEY_GENRES));
        // Categories and the read list are optional keys; when absent, the current values are
        // kept.
        if (value.containsKey(KEY_CATEGORIES))
            setCategoriesLine( value.get(KEY_CATEGORIES));
        if (value.containsKey(KEY_READED))
            setReadedChapters(value.get(KEY_READED));
        loadParams();
    }

    private void loadParams() {
        // Fields without a stored value keep their defaults: false for the flags, 0 for dateLong
        // and the current value for the counters, colour and sort kind.
        dateLong  = GlobalTypeUtils.getLongDef(params.getParam(PARAM_DATE_LONG), 0L);
        syncId = params.getParam(PARAM_SYNC_ID);
        prefSortDown = params.getParam(PARAM_PREF_SORT_DOWN, false);
        prefUnread = params.getParam(PARAM_PREF_UNREAD, false);
        prefRead = params.getParam(PARAM_PREF_READ, false);
        prefDownloaded = params.getParam(PARAM_PREF_DOWNLOAD, false);
        prefBookmarks = params.getParam(PARAM_PREF_BOOKMARKS, false);
        newChapterCount = params.getParam(PARAM_NEW_CHAPTERS, newChapterCount);
        unreadCount = params.getParam(PARAM_UNREAD_COUNT, unreadCount);
        accentColor = params.getParam(PARAM_ACCENT_COLOR, accentColor);
        prefSortKind = params.getParam(PARAM_PREF_SORT_KIND, prefSortKind);
        // Must come last so the sync id is always derived from the current parser and Uniq,
        // overriding the stored copy.
        makeSyncId();
    }

    private void makeSyncId() {
        // The result is the parser id followed by a hash of parserUri (or "" when empty) joined
        // with Uniq; for parserId 5 it starts with "5".
        syncId = "" + parserId + GlobalStringUtils.getWrongStringToMD5(
                (GlobalStringUtils.isEmpty(parserUri) ? "" : parserUri) + Uniq);
    }

    private void saveParams() {
        // The sync id is recomputed before it is stored, so params never keep one that no longer
        // matches the parser or Uniq.
        makeSyncId();
        params.setParam(PARAM_SYNC_ID, syncId);
        params.setParam(PARAM_DATE_LONG, dateLong);
        params.setParam(PARAM_PREF_SORT_DOWN, prefSortDown);
        params.setParam(PARAM_PREF_UNREAD, prefUnread);
        params.setParam(PARAM_PREF_READ, prefRead);
        params.setParam(PARAM_PREF_DOWNLOAD, prefDownloaded);
        params.setParam(PARAM_PREF_BOOKMARKS, prefBookmarks);
        params.setParam(PARAM_NEW_CHAPTERS, newChapterCount);
        params.setParam(PARAM_UNREAD_COUNT, unreadCount);
        params.setParam(PARAM_ACCENT_COLOR, accentColor);
        params.setParam(PARAM_PREF_SORT_KIND, prefSortKind);
    }

    public void fromJson(JSONObject item, ApplicationEx app) throws JSONException {
        // A portable parser URI is preferred and mapped to this installation's local parser id;
        // the raw id is used only when no URI is given.
        if (item.has("parser_uri")) {
            String parserUri = item.getString("parser_uri");
            parserId = app.Parsers.getParserUriToLocalId(parserUri);
        } else {
            parserId = item.getLong(KEY_PARSER_ID);
        }

        Title = item.getString(KEY_TITLE);
        Author = item.getString(KEY_AUTHOR);

        // Decoding failures are ignored and leave the raw strings in place.
        try {
            Title = URLDecoder.decode(Title, "utf-8");
            Author = URLDecoder.decode(Author, "utf-8");
        } catch (Exception ignore) {
        }

        // Set before the link, and after the title, because setUniq may fall back to a name built
        // from Title.
        setUniq(item.getString(MangaItem.KEY_UNIQ));

        ImageLink = item.getString(KEY_IMG_LINK);
        setMangaLink(item.getString(MangaItem.KEY_MANGA_LINK));

        Mature = item.getInt(KEY_MATURE);
        Rating = item.getInt(KEY_RATING);
        Status = item.getInt(KEY_STATUS);
        ReadIsRightToLeft = item.getBoolean(KEY_READING_DIR);
        setGenreLine( item.getString(KEY_GENRES));

        // Goes through the setter, so an item filled from JSON is always marked modified; a
        // missing key throws JSONException.
        setDateLong(item.getLong(MangaItem.PARAM_DATE_LONG));

        // Read from the key "accent_color", not from the params key used elsewhere; without it the
        // random default colour stays.
        if (item.has("accent_color")) {
            accentColor = item.getInt("accent_color");
        }
    }

    public void setAccentColor(int value) {
        if (accentColor != value) {
            modify = true;
            accentColor = value;
        }
    }

    public JSONObject toJson(ApplicationEx app) throws JSONException {
        // The numeric fields are written as strings and the parser is sent both as local id and as
        // URI, which fromJson prefers when present; params, dates and the read list are not
        // included.
        return new JSONObject()
                .put(KEY_PARSER_ID, "" + parserId)
                .put("parser_uri", app.Parsers.getParserIdToUri(parserId))
                .put(KEY_TITLE, AppUtils.encodeUrl(Title))
                .put(KEY_AUTHOR, AppUtils.encodeUrl(Author))
                .put(KEY_IMG_LINK, ImageLink)
                .put(KEY_MANGA_LINK, MangaLink)
                .put(KEY_UNIQ, Uniq)
                .put(MangaItem.KEY_MHASH, mhash)
                .put(KEY_MATURE, "" + Mature)
                .put(KEY_RATING, "" + Rating)
                .put(KEY_STATUS, "" + Status)
                .put(KEY_READING_DIR, ReadIsRightToLeft)
                .put(KEY_GENRES, getGenreLine());
    }

    static String fromHtml(String str) {
        // Null becomes "" so Html.fromHtml always gets a string; markup is removed and entities
        // are decoded.
        if (str == null)
            str = "";
        return Html.fromHtml(str).toString();
    }

    /**
     * skipReadedList skips only the description column, leaving Description at its previous value.
     */
    public void loadDb(Cursor cursor, boolean skipReadedList, boolean forImport) {
        if (cursor != null) {
            try {
                // Column order is fixed: 0 id, 1 parser, 2 title, 3 author, 4 directory, 5 link, 6
                // params, 7 image, 8 description, 9 uniq, 10 last update, 11 start date.
                id = cursor.getLong(0);
                parserId = cursor.getLong(1);
                Title = fromHtml(cursor.getString(2));
                Author = fromHtml(cursor.getString(3));
                if (!skipReadedList) {
                    Description = fromHtml(cursor.getString(8));
                }
                // The directory is read before setMangaLink, which may change mhash when the item
                // already held a different link.
                Directory = ChapterItem.escapeFileName(cursor.getString(4));
                params.fromString(cursor.getString(6));
                ImageLink = cursor.getString(7);
                setMangaLink(cursor.getString(5));
                Uniq = cursor.getString(9);
                LastUpdate = cursor.getLong(10);
                StartDate = cursor.getLong(11);
                int columnCount = cursor.getColumnCount();
                // Optional columns are read by count: 14 or more adds last read and mature, 18 or
                // more adds rating, status, direction and genres, 19 or more adds categories; for
                // example, a 16-column cursor stops after mature.
                if (columnCount > 13) {
                    LastRead = cursor.getLong(12);
                    Mature = cursor.getInt(13);
                    if (columnCount > 17) {
                        Rating = cursor.getInt(14);
                        Status = cursor.getInt(15);
                        ReadIsRightToLeft = cursor.getInt(16) == 1;
                        setGenreLine( cursor.getString(17));

                        if (columnCount >= 19)
                            setCategoriesLine(cursor.getString(18));
                    }
                }
            } finally {
                // Runs even when a column read throws, so the item ends unmodified with
                // params-backed fields rebuilt from whatever was read.
                this.setNoModify();
                loadParams();
                // this parser keeps the manga link as its directory
                if (parserId == ParserSDCard.ID)
                    Directory = MangaLink;
                // Set after loadParams so the stored date cannot overwrite the import marker.
                if (forImport)
                    dateLong = -1;
            }
        }
    }

    public void saveDb(ContentValues cv) {
        if (cv != null) {
            // Params are refreshed first so the params column holds the current preferences,
            // counters and sync id.
            saveParams();
            // The flag is cleared before the values are put, on the basis that the caller writes
            // these values to storage.
            this.setNoModify();
            cv.put(MangaItem.KEY_PARSER_ID, parserId);
            cv.put(MangaItem.KEY_TITLE, Title);
            cv.put(MangaItem.KEY_AUTHOR, Author);
            cv.put(MangaItem.KEY_DESCRIPTION, Description);
            cv.put(MangaItem.KEY_DIRECTORY, Directory);
            cv.put(MangaItem.KEY_IMG_LINK, ImageLink);
            cv.put(MangaItem.KEY_PARAMS, params.toString());
            cv.put(MangaItem.KEY_MANGA_LINK, MangaLink);
            cv.put(MangaItem.KEY_UNIQ, Uniq);
            cv.put(MangaItem.KEY_LAST_UPDATE, LastUpdate);
            cv.put(MangaItem.KEY_START_DATE, StartDate);
            cv.put(MangaItem.KEY_LAST_READ, LastRead);
            cv.put(MangaItem.KEY_MATURE, Mature);
            cv.put(MangaItem.KEY_RATING, Rating);
            cv.put(MangaItem.KEY_STATUS, Status);
            cv.put(MangaItem.KEY_READING_DIR, ReadIsRightToLeft ? 1 : 0);
            cv.put(MangaItem.KEY_GENRES, getGenreLine());
            cv.put(MangaItem.KEY_CATEGORIES, getCategoriesLine());
            cv.put(MangaItem.KEY_MHASH, mhash);
        }
    }

    public void loadChapters(ApplicationEx app) {
        // The cursor is closed in finally even if loading the chapters throws.
        Cursor chapCur = app.DBAdapter.getAllChaptersCursor(this.id);
        try {
            MangaItemHelper.loadChapters(this, chapCur, true, false);
        } finally {
            DBAdapter.closeCursor(chapCur);
        }
    }

    @Override
    public void sortChapters() {
        Comparator<BaseChapterItem> comparator;
        switch (prefSortKind) {
            case SORT_KIND_DATE:
                comparator = chaptersComparatorByDate;
                break;
            case SORT_KIND_NUMBERS:
                comparator = chaptersComparatorByNumbers;
                break;
            default:
                comparator = chaptersComparatorByNature;

        }
        // Sorts the inherited Chapters list in place.
        Collections.sort(Chapters, comparator);
    }

    public static ChapterItem getChapterByCHash(ArrayList<? extends BaseChapterItem> list, String CHash) {
        ChapterItem item;
        for (int i = 0; i < list.size(); i++) {
            item = (ChapterItem) list.get(i);
            // Linear search returning the first match; a null CHash throws NullPointerException,
            // and every element must be a ChapterItem.
            if (CHash.equals(item.chash)) {
                return item;
            }
        }
        return null;
    }

    public static ChapterItem getChapterById(ArrayList<? extends BaseChapterItem> list, long id) {
        ChapterItem item;
        for (int i = 0; i < list.size(); i++) {
            item = (ChapterItem) list.get(i);
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    public static JSONArray getReadedItems(JSONObject jitem) throws JSONException {
        if (jitem.has(KEY_READED)) {
            String readed = jitem.getString(KEY_READED);
            // The exact text "[ ]" means no read items and gives null; any other text, "[]"
            // included, is parsed as a JSON array.
            if (!readed.equals("[ ]"))
                return new JSONArray(readed);
        }
        return null;
    }

    public static long getOneDayAgo() {
        // 24*60*60*1000*3 = 259,200,000 ms, three days, which fits in an int before the
        // subtraction is done in long.
        long oneDayAgo = System.currentTimeMillis() - 24 * 60 * 60 * 1000 * 3; // three days
        return oneDayAgo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Params are refreshed before writing so the parcel carries the current preferences and
        // counters inside the params string.
        saveParams();

        // The write order here must match the read order in createFromParcel exactly, since a
        // Parcel has no field names.
        dest.writeLong(parserId);
        dest.writeLong(id);
        dest.writeString(Title);
        dest.writeString(Author);
        dest.writeString(Description);
        dest.writeString(Directory);
        dest.writeString(ImageLink);
        dest.writeString(params.toString());
        dest.writeString(MangaLink);
        dest.writeString(Uniq);
        dest.writeLong(LastUpdate);
        dest.writeLong(StartDate);
        dest.writeLong(LastRead);
        dest.writeInt(Mature);
        dest.writeInt(Rating);
        dest.writeInt(Status);
        dest.writeInt(ReadIsRightToLeft ? 1 : 0);
        dest.writeString(getGenreLine());
        dest.writeString(getCategoriesLine());
    }

    public static final Parcelable.Creator<MangaItem> CREATOR
            = new Parcelable.Creator<MangaItem>() {
        public MangaItem[] newArray(int size) {
            return new MangaItem[size];
        }
        public MangaItem createFromParcel(Parcel in) {
            MangaItem item = new MangaItem();
            try {
                item.parserId = in.readLong();
                item.id = in.readLong();
                item.Title  = in.readString();
                item.Author = in.readString();
                item.Description = in.readString();
                item.Directory = in. readString();
                item.ImageLink = in. readString();
                item.params.fromString(in. readString());
                // The link goes through setMangaLink, so mhash handling follows the same rule as
                // in loadDb.
                item.setMangaLink(in. readString());
                item.Uniq = in. readString();
                item.LastUpdate = in.readLong();
                item.StartDate = in.readLong();
                item.LastRead = in.readLong();
                item.Mature = in.readInt();
                item.Rating = in.readInt();
                item.Status = in.readInt();
                item.ReadIsRightToLeft = in.readInt() == 1;
                item.setGenreLine( in.readString());
                item.setCategoriesLine( in.readString());
            } finally {
                // The item ends unmodified even if a read throws; loadParams then rebuilds the
                // fields from the params string.
                item.setNoModify();
            }
            item.loadParams();
            return item;
        }
    };

    public void setModify() {
        this.modify = true;
    }

    public static Comparator<MangaItem> MangaMHashComparator = new Comparator<MangaItem>(){
        @Override
        public int compare(MangaItem lhs, MangaItem rhs) {
            // Orders by mhash string; a null mhash on either side throws NullPointerException.
            return lhs.mhash.compareTo(rhs.mhash);
        }
    };

    /**
     * Each lookup below is a linear search that returns the first match or null.
     */
    public static MangaItem getMangaById(long id, ArrayList<MangaItem> mangaList) {
        Iterator<MangaItem> iterator = mangaList.iterator();
        while (iterator.hasNext()) {
            MangaItem item = iterator.next();
            if (item.id ==id)
                return item;
        }
        return null;
    }

    public static MangaItem getMangaBySyncId(String syncId, List<MangaItem> mangaList) {
        for (MangaItem item: mangaList) {
            // A null syncId argument throws NullPointerException.
            if (syncId.equals(item.syncId))
                return item;
        }
        return null;
    }

    public static MangaItem getMangaByLink(String link, ArrayList<MangaItem> mangaList) {
        for (MangaItem item: mangaList) {
            if (item.MangaLink.equals(link))
                return item;
        }
        return null;
    }

    public static boolean calcManga(MangaItem manga, ArrayList<? extends BaseChapterItem> chapterItems) {
        boolean refresh = false;
        // An empty list returns false and leaves both counts unchanged.
        if (chapterItems.size() > 0) {
            // Both counts restart from zero, so they describe only the given list.
            manga.newChapterCount = 0;
            manga.unreadCount = 0;
            long oneDayAgo = getOneDayAgo();
            int max = chapterItems.size();
            for (int i = 0; i < max; i++) {
                ChapterItem item = (ChapterItem) chapterItems.get(i);
                if (!item.isRead) {
                    manga.unreadCount++;
                    // The result is true when any chapter is unread or new, not when a count
                    // changed; for example, three chapters with two unread and one new give unread
                    // 2, new 1 and true, while all-read and none-new give counts of 0 and false.
                    refresh = true;
                }
                // A chapter counts as new relative to the three-day cutoff from getOneDayAgo.
                if (item.isChapterNew(oneDayAgo)) {
                    manga.newChapterCount++;
                    refresh = true;
                }
            }
        }//if
        return refresh;
    }//calcManga

}//MangaItem
