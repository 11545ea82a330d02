/*
 * Applies push messages from the sync server to the local library. onMessage passes any intent
 * with a "message" extra to processMessages, which picks one handler per message kind by an exact
 * string match. Each handler parses the JSON in the "object" extra and checks the matching
 * BelbeRoSync preference flag. It writes the change through app.DBAdapter, then either broadcasts
 * LIB_CHANGE or posts the in-memory update of app.globalData to ApplicationEx.handler. The
 * registration callbacks store or clear the push registration id on app.mw7sync.client.
 */
package org.belbero.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.belbero.android.cloud.BelbeRoSync;
import org.belbero.android.cloud.SyncHelper;
import org.belbero.android.helpers.SortHelper;
import org.belbero.android.items.CategoryItem;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.LinkCategory;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.ServiceTask;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.mangawatchman.items.HashHelper;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Values of the "message" extra. processMessages compares with equals, so matching is exact
     * and case-sensitive.
     */
    public static final String MES_ADD_LINKS = "add.links";
    public static final String MES_REMOVE_LINKS = "remove.links";
    public static final String MES_REMOVE_MANGA = "remove.users_mangas";
    public static final String MES_ADD_MANGA = "add.users_mangas";
    public static final String MES_DOWNLOAD_CHAPTERS = "download.users_readed";
    public static final String MES_ARRAY_READED = "array.users_readed";
    public static final String MES_ARRAY_CATEGORIES = "add.categories";
    public static final String MES_ADD_CATEGORY = "add.category";
    public static final String MES_REMOVE_CATEGORY = "remove.category";
    public static final String MES_ARRAY_LINKS = "array.links";

    /**
     * Keys read from the JSON in the "object" extra; more keys are declared at the end of the
     * class.
     */
    public static final String JSON_CATEGORY_SYNC = "syncId";
    public static final String JSON_LINK = "link";

    public static final String JSON_CHAPTERS = "chapters";
    public static final String JSON_TITLE = "title";
    public static final String JSON_OBJECT = "object";

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Hands SENDER_ID to GCMBaseIntentService as the sender id used for registration.
     */
    public GCMIntentService() {
        super(SENDER_ID);
    }

    @Override
    protected void onError(Context context, String errorId) {
        String TAG = "GCMBaseIntentService";
        Log.e(TAG, "onError=" + errorId );
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // Intents without a "message" extra are dropped. The cast assumes the application object
        // is an ApplicationEx.
        if(intent.hasExtra("message"))
        {
            processMessages((ApplicationEx) context.getApplicationContext(), intent);
        }
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        String TAG = "GCMBaseIntentService";
        Log.i(TAG, "onRegistered=" + registrationId );
        ApplicationEx app = (ApplicationEx) context.getApplicationContext();
        assert app != null;
        // The id is assigned before registrationDevice is called, so that call runs with the new
        // id already stored.
        app.mw7sync.client.regId = registrationId;
        app.mw7sync.client.registrationDevice(Build.MODEL, true);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        String TAG = "GCMBaseIntentService";
        Log.i(TAG, "onUnregistered=" + registrationId );

        ApplicationEx app = (ApplicationEx) context.getApplicationContext();
        assert app != null;
        // Clears the stored id to an empty string rather than to null.
        app.mw7sync.client.regId = "";
    }

    /**
     * Returns true once a known message kind has been dispatched, even if its handler threw. It
     * returns false for a missing or unknown message. The handler's own boolean does not affect
     * the result.
     */
    boolean processMessages(ApplicationEx app, Intent intent) {
        String mes = intent.getStringExtra("message");
        if (mes != null) {
            try {
                if (mes.equals(MES_ADD_MANGA)) {
                    processAddManga(app, intent);
                } else if (mes.equals(MES_REMOVE_MANGA)) {
                    processRemoveManga(app, intent);
                } else if (mes.equals(MES_ARRAY_READED)) {
                    processArrayReaded(app, intent);
                } else if (mes.equals(MES_ARRAY_CATEGORIES)) {
                    processArrayCategories(app, intent);
                } else if (mes.equals(MES_ADD_CATEGORY)) {
                    processAddCategory(app, intent);
                } else if (mes.equals(MES_REMOVE_CATEGORY)) {
                    processRemoveCategory(app, intent);
                } else if (mes.equals(MES_ARRAY_LINKS)) {
                    processArrayLinks(app, intent);
                } else if (mes.equals(MES_ADD_LINKS)) {
                    processAddLinks(app, intent);
                } else if (mes.equals(MES_REMOVE_LINKS)) {
                    processRemoveLinks(app, intent);
                } else if (mes.equals(MES_DOWNLOAD_CHAPTERS)) {
                    processLaunchDownloadChapters(app, intent);
                } else {
                    return false;
                }
            } catch (Exception e) {
                // A failing handler, for example on malformed JSON, is printed and swallowed, so
                // one bad message cannot stop the service.
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Finds the manga by mhash, collects the hashes listed under "chapters", then scans that
     * manga's chapter rows. It starts a download for every listed chapter whose checkDownload is
     * false. Returns false when the object has no mhash or a chapter has no hash, and true when
     * the manga is not in memory.
     */
    private boolean processLaunchDownloadChapters(final ApplicationEx app, Intent intent) throws JSONException{
        JSONObject object = new JSONObject(intent.getStringExtra(JSON_OBJECT));
        String mhash = getMHASH(object);
        if (mhash == null) {
            return false;
        }

        final MangaItem manga = (MangaItem) app.globalData.getMangaByMHash(mhash);
        if(manga == null) {
            return true;
        }
        ArrayList<String> chashs = new ArrayList<String>();
        JSONArray chapters = object.getJSONArray(JSON_CHAPTERS);
        for(int j=0; j<chapters.length(); j++) {
            JSONObject chapter = chapters.getJSONObject(j);
            String chash = getCHASH(chapter);
            if (chash == null) {
                return false;
            }
            chashs.add(chash);
        }
        // Collections.binarySearch below needs a sorted list; on the unsorted list [c, a, b] a
        // search could miss an entry that is present.
        Collections.sort(chashs);

        Cursor cursor = app.DBAdapter.getAllChaptersCursor(manga.id);
        try {
        if (!cursor.moveToFirst())
            return false;
        // One ChapterItem is refilled by loadDb for every row, so getClone gives each ServiceTask
        // its own copy instead of the shared item.
        ChapterItem recentItem = (ChapterItem) manga.createChapterItem();

        do {
            recentItem.loadDb(cursor, false, false);
            int n = Collections.binarySearch(chashs, recentItem.chash);
            if(n >= 0) {
                // Removing a match lets the scan stop early. With hashes [a, b], the second match
                // empties the list and the loop returns without reading further rows.
                chashs.remove(n);
                if (!recentItem.checkDownload(manga.parserId)) {
                    DownloadService.startDownloading( app, new ServiceTask(manga, (ChapterItem) recentItem.getClone(manga)));
                }

                if (chashs.size() == 0) {
                    return false;
                }
            }
        }
        while (cursor.moveToNext());

        return false;
        } finally {
            // Runs on every path, including the early returns inside the loop.
            cursor.close();
        }
    }

    /**
     * With category sync off it returns true and changes nothing. Otherwise it finds the link by
     * its "manga_sync" and syncId values in the in-memory list, deletes it and broadcasts
     * LIB_CHANGE.
     */
    private boolean processRemoveLinks(ApplicationEx app, Intent intent)  throws JSONException{
        if(!BelbeRoSync.PrefAllowCategoriesSync)
            return true;

        JSONObject object = new JSONObject(intent.getStringExtra(JSON_OBJECT));
        LinkCategory link = LinkCategory.getBySync(object.getString("manga_sync"), object.getInt(JSON_CATEGORY_SYNC), app.globalData.linksToCategories);

        if (link != null) {
            app.DBAdapter.removeLinkToCategories(link.id, Long.MAX_VALUE, Long.MAX_VALUE, true);
            app.sendBroadcast(new Intent("org.welvovan.mangawatchman.LIB_CHANGE"));
            return false;
        }

        return true;
    }

    private boolean processAddLinks(ApplicationEx app, Intent intent)  throws JSONException{
        if(!BelbeRoSync.PrefAllowCategoriesSync)
            return true;

        // The link built from the payload is matched against the in-memory mangas, categories and
        // links by SyncHelper, which reports whether anything changed.
        BelbeRoSync.MangaCategoryLink cloudLink = new BelbeRoSync.MangaCategoryLink(new JSONObject(intent.getStringExtra(JSON_OBJECT)));
        if(SyncHelper.syncLinkMangaWithCategory(app, app.globalData.mangas, app.globalData.categories, app.globalData.linksToCategories, cloudLink, null,  null)) {
            app.sendBroadcast(new Intent("org.welvovan.mangawatchman.LIB_CHANGE"));
        }

        return false;
    }

    private boolean processArrayLinks(ApplicationEx app, Intent intent)  throws JSONException{
        if(!BelbeRoSync.PrefAllowCategoriesSync)
            return true;

        JSONArray jsonLinks = new JSONArray(intent.getStringExtra(JSON_OBJECT));
        List<BelbeRoSync.MangaCategoryLink> cloudLinks = BelbeRoSync.fetchMangaCategoryLinksFromJSONArray(jsonLinks);

        // Counts the links that changed, so a batch of any size sends at most one broadcast. For
        // example, three links with one change gives i = 1 and one LIB_CHANGE.
        int i = 0;
        for (BelbeRoSync.MangaCategoryLink link : cloudLinks) {
            if(SyncHelper.syncLinkMangaWithCategory(app, app.globalData.mangas, app.globalData.categories, app.globalData.linksToCategories, link, null,  null)) {
                i++;
            }
        }

        if(i > 0) {
            app.sendBroadcast(new Intent("org.welvovan.mangawatchman.LIB_CHANGE"));
        }

        return false;
    }

    private boolean processRemoveCategory(ApplicationEx app, Intent intent) throws JSONException{
        if(!BelbeRoSync.PrefAllowCategoriesSync)
            return true;

        JSONObject object = new JSONObject(intent.getStringExtra(JSON_OBJECT));

        // The lookup runs on a shallow copy of app.globalData.categories, not on the shared list
        // itself.
        ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
        categories.addAll(app.globalData.categories);

        // Matches a category by both its title and the payload's "id".
        CategoryItem category = CategoryItem.getBy(object.getString(JSON_TITLE), object.getInt("id"), categories);
        if (category != null) {
            app.DBAdapter.removeCategory(category.id);
            app.sendBroadcast(new Intent("org.welvovan.mangawatchman.LIB_CHANGE"));
        }
        return false;
    }

    private boolean processAddCategory(ApplicationEx app, Intent intent) throws JSONException{
        if(!BelbeRoSync.PrefAllowCategoriesSync)
            return true;

        // Merges one category from the payload into a copy of the in-memory categories; the
        // broadcast follows only when SyncHelper reports a change.
        BelbeRoSync.MangaCategory category = new BelbeRoSync.MangaCategory(new JSONObject(intent.getStringExtra(JSON_OBJECT)));
        ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
        categories.addAll(app.globalData.categories);
        if(SyncHelper.mergeCategoryAndJSONObject(app, category, categories)) {
            app.sendBroadcast(new Intent("org.welvovan.mangawatchman.LIB_CHANGE"));
        }
        return false;
    }

    private boolean processArrayCategories(ApplicationEx app, Intent intent) throws JSONException{
        // Unlike the other category and link handlers, this one returns false when category sync
        // is off.
        if(!BelbeRoSync.PrefAllowCategoriesSync)
            return false;

        JSONArray jsonCategories = new JSONArray(intent.getStringExtra(JSON_OBJECT));
        List<BelbeRoSync.MangaCategory> categories = BelbeRoSync.fetchMangaCategoriesFromJSONArray(jsonCategories);
        ArrayList<CategoryItem> categories_client = new ArrayList<CategoryItem>();
        categories_client.addAll(app.globalData.categories);
        // The whole category list from the server is reconciled against the local copy in one
        // call.
        if(SyncHelper.syncCategoriesAndJSONArray(app, categories_client, categories)) {
            app.sendBroadcast(new Intent("org.welvovan.mangawatchman.LIB_CHANGE"));
        }
        return true;
    }

    private boolean processArrayReaded(final ApplicationEx app, Intent intent) throws JSONException{
        if(!BelbeRoSync.PrefAllowReadedSync)
            return false;

        // Declared final so the Runnable below can read the same array.
        final JSONArray items = new JSONArray(intent.getStringExtra(JSON_OBJECT));

        // The database is updated first, on this service's thread. Only the in-memory recent
        // chapters are changed in the posted Runnable.
        app.DBAdapter.updateReadedChapters(items);

        ApplicationEx.handler.post(new Runnable() {
            @Override
            public void run() {
                boolean changed = false;
                try {
                    for (int j = 0; j < items.length(); j++) {
                        JSONObject chapter = items.getJSONObject(j);
                        final String chash = getCHASH(chapter);
                        if (chash == null) {
                            // A chapter with neither "chash" nor "link" ends run here. The
                            // remaining items are skipped, and so are notifyChanged and the
                            // DOWNLOAD_FINISH broadcast.
                            return;
                        }
                        ChapterItem item = app.globalData.getRecentChapterByCHash(chash);
                        if(item != null) {
                            changed = true;
                            // Copies "date_long" and "is_read" from the payload onto the in-memory
                            // chapter that has the same hash.
                            item.dateLong = GlobalTypeUtils.getLongDef(chapter.getString(KEY_DATE_LONG), item.dateLong);
                            item.isRead = GlobalTypeUtils.getBoolDef(chapter.getString(KEY_IS_READ), item.isRead);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(changed) {
                    app.globalData.recentDataSetObservable.notifyChanged();
                }
                // Sent after the loop whether or not any chapter changed, including after a
                // JSONException was caught.
                app.sendBroadcast(new Intent("DOWNLOAD_FINISH"));
            }
        });
        return true;
    }

    /**
     * Runs whatever the mangas-sync flag is set to. It finds the local manga whose link equals the
     * payload's "catalog". With mangas sync on it deletes the manga; with sync off it keeps the
     * manga, zeroes its date and saves it again.
     */
    private boolean processRemoveManga(final ApplicationEx app, Intent intent) throws JSONException{
        JSONObject object = new JSONObject(intent.getStringExtra(JSON_OBJECT));

        Log.i("GCMBaseIntentService", "onMessage=" + object);

        // The search below is given a copy sorted with the same comparatorByLink it compares with.
        List<MangaItem> mangas = SortHelper.cloneListAndSort(app.globalData.mangas, SortHelper.comparatorByLink);
        // A fresh item holding only the catalog link serves as the search key.
        MangaItem manga = MangaItem.CreateMangaItem();
        manga.setMangaLink(object.getString(JSON_CATALOG));
        // manga is reassigned to the stored item that was found, or to null when no manga has that
        // link.
        if ((manga = SortHelper.findItemFromSortList(manga, mangas, SortHelper.comparatorByLink)) == null) {
            return false;
        }

        if (BelbeRoSync.PrefAllowMangasSync) {
            app.DBAdapter.removeManga(manga.id);
            // Final copies are needed because the anonymous Runnable can only capture final
            // locals.
            final MangaItem finalManga = manga;
            ApplicationEx.handler.post(new Runnable() {
                @Override
                public void run() {
                    app.globalData.removeManga(finalManga);
                }
            });
        } else {
            final MangaItem finalManga1 = manga;
            manga.setDateLong(0);
            app.DBAdapter.insertManga(manga);
            ApplicationEx.handler.post(new Runnable() {
                @Override
                public void run() {
                    app.globalData.setManga(finalManga1, MangaItem.KEY_SET_SYNC);
                }
            });
        }
        return true;
    }

    /**
     * Skips the message when mangas sync is off, when the database already holds the catalog link,
     * or when the parsed parserId is 0 or Long.MAX_VALUE. Otherwise it inserts the manga and posts
     * it to the in-memory library.
     */
    private boolean processAddManga(final ApplicationEx app, Intent intent) throws JSONException{
        if (!BelbeRoSync.PrefAllowMangasSync) {
            return false;
        }
        JSONObject object = new JSONObject(intent.getStringExtra(JSON_OBJECT));

        Log.i("GCMBaseIntentService", "onMessage=" + object);

        try {
            if (
                    // закладка уже есть
                    app.DBAdapter.hasManga(object.getString(JSON_CATALOG)))
            {
                return false;
            }

            final MangaItem manga = new MangaItem(object, app);

            if (manga.parserId == 0 || manga.parserId == Long.MAX_VALUE) {
                return false;
            }

            // Prepared before the insert, so the row written to the database reflects what
            // SyncHelper sets.
            SyncHelper.prepareMangaItemFromCloud(manga, app);

            // The database row is written before the in-memory update is posted.
            app.DBAdapter.insertManga(manga);

            ApplicationEx.handler.post(new Runnable() {
                @Override
                public void run() {
                    app.globalData.setManga(manga, MangaItem.KEY_SET_SYNC);
                }
            });
        } catch (UnsupportedEncodingException e) {
            // An encoding failure is printed and the method still returns true.
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Prefers the payload's "mhash". Otherwise it hashes "manga_link" with HashHelper.getMHash2,
     * and returns null when neither key is present.
     */
    public static String getMHASH(JSONObject item) throws JSONException {
        String mhash;
        if(item.has(JSON_MHASH)) {
            mhash = item.getString(JSON_MHASH);
        } else if(item.has(JSON_MANGA_LINK)) {
            mhash = HashHelper.getMHash2(item.getString(JSON_MANGA_LINK));
        } else {
            return null;
        }
        return mhash;
    }


    /**
     * Prefers "chash". Otherwise it returns the raw "link" string, which is not hashed, and
     * returns null when neither key is present.
     */
    public static String getCHASH(JSONObject object) throws JSONException {
        if (object.has(JSON_CHASH)) {
            return object.getString(JSON_CHASH);
        } else if (object.has(JSON_LINK)) {
            return object.getString(JSON_LINK);
        }
        return null;
    }

    /**
     * Further JSON keys; "manga_sync" is also written as a literal in processRemoveLinks.
     */
    public static final String JSON_MHASH = "mhash";
    public static final String JSON_MANGA_LINK = "manga_link";
    public static final String JSON_MANGA_SYNC = "manga_sync";
    public static final String JSON_CHASH = "chash";
    public static final String JSON_CATALOG = "catalog";
    public static final String JSON_ID = "id";
    public static final String KEY_DATE_LONG = "date_long";
    public static final String KEY_IS_READ = "is_read";
}
