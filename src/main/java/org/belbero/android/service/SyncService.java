/*
 * A background service that runs sync work chosen by each intent's action: importing queued manga,
 * restoring a library from a backup file, two-way library and read-chapter sync with the cloud
 * ApiClient, and uploading a user picture. The static starters build an intent with an action.
 * importManga first adds to a static, synchronized queue that the import action then drains.
 * Counters filled during the work decide in onDestroy whether global items are reloaded or only a
 * MANGA_REFRESH broadcast is sent. Progress goes to a foreground notification and to that same
 * broadcast.
 */
package org.belbero.android.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.belbero.android.ApplicationEx;
import org.belbero.android.BaseService;
import org.belbero.android.R;
import org.belbero.android.backup.BackUpCommandsReader;
import org.belbero.android.cloud.ApiClient;
import org.belbero.android.cloud.BelbeRoSync;
import org.belbero.android.cloud.SyncHelper;
import org.belbero.android.db.DBAdapter;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.helper.MangaItemsHelper;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.parser.ParserClass;

public class SyncService extends BaseService {
    public static final int NOTIFY_ID = 768;

    /**
     * Action names set by the static starters and matched in onHandleIntent; the two sides must
     * use the same constants.
     */
    static final String ACTION_SYNC_REAED = "sync_readed";
    static final String ACTION_SYNC_MANGA = "sync_manga";
    static final String ACTION_UPLOAD_PIC = "upload_pic";
    static final String ACTION_IMPORT = "import";
    static final String ACTION_RESTORE = "restore";
    static final String ACTION_SYNC_ALL = "sync_all";

    public static final String EXTRA_FILE_NAME = "file_name";

    static final String TAG = "SyncService";

    /**
     * Page size for client.getMangas; paging goes on while a page comes back full.
     */
    public static final int MANGA_COUNT = 10;
    /**
     * Page size for client.getReaded, paged the same way as mangas.
     */
    public static final int READED_ITEM_COUNT = 50;

    /**
     * Queue shared between importManga callers and the worker thread; every access locks on the
     * list itself.
     */
    static final ArrayList<MangaItem> importList = new ArrayList<MangaItem>();
    /**
     * The mhash of the manga being imported right now, or null. It is volatile because
     * isMangaImporting reads it from other threads without the lock.
     */
    static volatile String importingMHash;

    /**
     * Taken from app.mw7sync.client in onCreate; the sync methods use this field.
     */
    ApiClient client;

    public SyncService() {
        super("SyncService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // app must already be set up by super.onCreate(), because the client is read from it here.
        client = app.mw7sync.client;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Added, removed or imported manga change which items exist, so global data is reloaded in
        // full. Updates and uploads only change existing rows, so a refresh broadcast is enough.
        if (importedCount > 0 || addedCount > 0 || removedCount > 0) {
            app.globalData.loadItems();
        } else {
            if (updatedCount > 0 || uploadedCount > 0) {
                app.sendBroadcast(new Intent("MANGA_REFRESH"));
            }
        }
        stopForeground(true);
    }

    @Override
    protected int getNotifyId() {
        return NOTIFY_ID;
    }

    /**
     * Only a call with exactly one message updates a started notification. Every call, including
     * one with no arguments, sends MANGA_REFRESH.
     */
    protected void publishProgress(String... msg) {
        if (progressNotification != null) {
            if (progressNotification.isStarted()) {
                if (msg.length == 1) {
                    progressNotification.progress(msg[0], 0, 0);
                }
            }
        }
        app.sendBroadcast(new Intent("MANGA_REFRESH"));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        if (ACTION_IMPORT.equals(action)) {
            beginNotificaiton();
            importItems();
        } else if (ACTION_RESTORE.equals(action)) {
            beginNotificaiton();
            restoreFromBackup(intent.getStringExtra(EXTRA_FILE_NAME));
        } else if (ACTION_SYNC_ALL.equals(action)) {
            beginNotificaiton();
            app.Parsers.updateIfNeed();
            doSyncMangas();
            doSyncReaded();
            app.mw7sync.doSyncAccount();
            app.mw7sync.doSyncStats();
        } else if (ACTION_SYNC_MANGA.equals(action)) {
            beginNotificaiton();
            doSyncMangas();
        } else if (ACTION_SYNC_REAED.equals(action)) {
            // The read-chapter sync and the picture upload do not start the notification, so their
            // progress shows only through the broadcast unless it was already started.
            doSyncReaded();
        } else if (ACTION_UPLOAD_PIC.equals(action)) {
            doUploadUserPic(intent.getStringExtra(EXTRA_FILE_NAME));
        }
        // A call with no arguments skips the notification and just sends a final refresh
        // broadcast.
        publishProgress();
    }

    /**
     * Asks the social API for upload URLs and sends the file to the "raw" URL as an image/jpeg
     * PUT. Nothing happens when no URL object comes back. Errors are only printed.
     */
    private void doUploadUserPic(String filename) {
        JSONObject obj = app.mw7sync.client.social.getUploadUrls(true);
        if (obj != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            BitmapFactory.decodeFile(filename, options);
            // This local HttpClient hides the ApiClient field of the same name inside this method.
            HttpClient client = new DefaultHttpClient();
            try {
                String contentType = "image/jpeg";
                String url = obj.getString("raw");
                HttpPut put = new HttpPut(url);
                put.addHeader("Content-Type", contentType);
                HttpEntity resEntity = new FileEntity(new File(filename), contentType);
                put.setEntity(resEntity);
                HttpResponse response = client.execute(put);
                if (response != null) {
                    int code = response.getStatusLine().getStatusCode();
                    // 200, 201, 206 and 207 count as success and the entity is consumed; on any
                    // other code the content stream is closed. Either way the response body is
                    // released.
                    if (code != 201 && code != 200 && code != 206 && code != 207) {
                        if (response.getEntity() != null)
                            GlobalFilesUtils.closeQuietly(response.getEntity().getContent());
                    } else if (response.getEntity() != null) {
                        response.getEntity().consumeContent();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Shuts down the connection manager on every path, including exceptions.
                client.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Returns false only when the file does not exist. Once the file exists it returns true, even
     * if reading fails with an IOException part way through.
     */
    private boolean restoreFromBackup(String filename) {
        File file = new File(filename);
        boolean result = false;
        if (file.exists()) {
            final MangaItems mItems = new MangaItems();
            // The current library is loaded so that backup mangas whose directory is already
            // present can be skipped.
            MangaItemsHelper.loadItemsDB(mItems, app.DBAdapter, null, false);
            importedCount = 0;
            // mc is the size of the library before restoring. Progress shows importedCount out of
            // mc + importedCount: with 5 existing items, the second restored manga reads "2/7".
            final int mc = mItems.size();
            try {
                final ContentValues values = new ContentValues();
                // A single manga and a single chapter object are reused for every command, so each
                // begin/end pair must reset or overwrite the fields it relies on.
                final MangaItem manga = MangaItem.CreateMangaItem();
                final ChapterItem chapter = new ChapterItem(null);
                BackUpCommandsReader reader = new BackUpCommandsReader(new FileReader(file),
                        new BackUpCommandsReader.ICommandReaderListener() {

                            // Carries the skip decision of the last manga to the chapter commands
                            // after it. It starts true, so chapters that come before any manga are
                            // ignored.
                            boolean notAdded = true;

                            @Override
                            public void beginCommand(String commandName) {
                                if (commandName.equals("manga")) {
                                    manga.id = Long.MAX_VALUE;
                                    manga.parserId = 0;
                                } else if (commandName.equals("chapter")) {
                                    chapter.id = Long.MAX_VALUE;
                                    // The chapter takes the manga's id and mhash as they stand
                                    // when the chapter begins, which is after the preceding
                                    // manga's endCommand has run.
                                    chapter.mangaId = manga.id;
                                    chapter.mhash = manga.mhash;
                                } else if (commandName.equals("pref")) {

                                }

                            }

                            @Override
                            public void endCommand(String commandName, HashMap<String, String> item) {
                                if (commandName.equals("manga")) {
                                    manga.LoadFromMap(item);
                                    // skip mangas whose directory is already in the library
                                    notAdded = mItems != null && mItems.getMangaByDirectory(manga.Directory) != null;
                                    if (!notAdded) {
                                        app.DBAdapter.insertManga(manga);
                                        importedCount++;
                                        publishProgress(String.format("Restoring manga \"%s\" %d/%d", manga.Title, importedCount, mc + importedCount));
                                        app.sendBroadcast(new Intent("MANGA_REFRESH"));
                                    } else {
                                        Log.d(TAG, "NOT ADDED");
                                    }
                                } else if (commandName.equals("chapter")) {
                                    // Chapters that belong to a skipped manga are not inserted.
                                    if (!notAdded) {
                                        chapter.loadFromMap(item);
                                        // values is shared across chapters, so it is cleared to
                                        // stop fields from the last chapter leaking into this row.
                                        values.clear();
                                        chapter.saveDb(values, manga.id);
                                        // Chapters are inserted straight into the t_chapter table,
                                        // and the returned row id is stored on the reused chapter
                                        // object.
                                        chapter.id = app.DBAdapter.db.insert("t_chapter", null, values);
                                    }
                                } else if (commandName.equals("pref")) {

                                }
                            }
                        });
                // The reader is closed even if readAll throws; the IOException is then caught and
                // printed below.
                try {
                    reader.readAll();
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            app.sendBroadcast(new Intent("MANGA_REFRESH"));
            result = true;

        }
        return result;
    }

    /**
     * Starts the progress notification and moves the service to the foreground with it; the
     * long-running actions call this before they begin their work.
     */
    void beginNotificaiton() {
        progressNotification.start(app.getString(R.string.app_name), app.getString(R.string.menu_sync_readed), null);
        startForeground(progressNotification.getId(), progressNotification.getNotification());
    }

    /**
     * Drains the queue one manga at a time, so manga queued during the run are picked up too.
     * importingMHash is set before each import because the item has already left the queue, which
     * keeps isMangaImporting true for it. Each item is followed by a 30 ms pause, and the field is
     * reset to null after the last one.
     */
    void importItems() {
        importedCount = 0;
        MangaItem manga;
        while ((manga = nextImportManga()) != null) {
            importingMHash = manga.mhash;
            importedCount++;
            importMangaItem(manga);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        importingMHash = null;
    }

    void importMangaItem(MangaItem manga) {
        // The total is imported so far plus what is still queued: with importedCount 3 and 2 left
        // in the queue, it shows "(3 / 5)".
        publishProgress(String.format("%s \"%s\" (%d / %d)", getString(R.string.msg_import_manga), manga.Title, importedCount, countImportQueue() + importedCount));
        SyncHelper.prepareMangaItemFromCloud(manga, app);
        app.DBAdapter.insertManga(manga);
        final MangaItem inManga = manga;
        // The global data update is posted to the main handler and holds this same object, so
        // callers must not reuse the instance afterwards.
        ApplicationEx.handler.post(new Runnable() {
            @Override
            public void run() {
                app.globalData.setManga(inManga, MangaItem.KEY_SET_UPDATE);
            }

        });
        manga.Chapters.clear();
    }

    /**
     * These counters add up across every action this service instance handles, and onDestroy reads
     * them.
     */
    int addedCount;
    int updatedCount;
    int removedCount;
    int importedCount;
    int uploadedCount;


    /**
     * Runs in two phases. First it downloads pages of mangas changed since the stored max date,
     * adding unknown ones and updating older local copies. Then it uploads local items never
     * synced and removes synced local items that are no longer on the server. It returns whether
     * anything was added, updated or removed; uploads do not set it.
     */
    boolean doSyncMangas() {
        if (!BelbeRoSync.PrefAllowMangasSync)
            return false;
        boolean hasChange = false;
        ArrayList<MangaItem> mangaList = new ArrayList<MangaItem>();
        MangaItemsHelper.loadItemsCursor(mangaList, app.DBAdapter.getAllMangaCursor(false), app.Parsers, false);
        // Sorted by mhash so that the binarySearch below can find local items.
        Collections.sort(mangaList, MangaItem.MangaMHashComparator);
        MangaItem searchItem = new MangaItem();
        try {
            publishProgress(getString(R.string.msg_sync_library_get_data));
            long end = app.mw7sync.getMaxMangaDateLong();
            int start = 0;
            long maxDate = end;
            int count;
            // Pages are requested at growing offsets until one comes back short. With 23 items the
            // pages hold 10, 10 and 3 and the loop stops. With exactly 20 it stops on a third page
            // of 0. A null page ends it at once.
            do {
                JSONArray mArray = client.getMangas(end, start, MANGA_COUNT);
                if (mArray == null)
                    break;
                count = mArray.length();
                start += count;

                for (int i = 0; i < count; i++) {
                    JSONObject obj = mArray.getJSONObject(i);
                    searchItem.fromJson(obj, app);
                    if (maxDate < searchItem.dateLong) {
                        maxDate = searchItem.dateLong;
                    }
                    int idx = Collections.binarySearch(mangaList, searchItem, MangaItem.MangaMHashComparator);
                    if (idx < 0) {
                        SyncHelper.importMangaItemFromCloud(searchItem, app);
                        importMangaItem(searchItem);
                        addedCount++;
                        // A new instance is needed because the imported object was posted to the
                        // main handler and stored. Reusing it with fromJson would overwrite that
                        // item.
                        searchItem = new MangaItem();
                        hasChange = true;
                    } else {
                        MangaItem oldItem = mangaList.get(idx);
                        // A local item is only overwritten when the server copy is newer. An empty
                        // server description keeps the local one.
                        if (oldItem.dateLong < searchItem.dateLong) {
                            oldItem.Title = searchItem.Title;
                            oldItem.Author = searchItem.Author;
                            if (GlobalStringUtils.isNotEmpty(searchItem.Description))
                                oldItem.Description = searchItem.Description;
                            oldItem.Status = searchItem.Status;
                            oldItem.ImageLink = searchItem.ImageLink;
                            oldItem.Mature = searchItem.Mature;
                            oldItem.setGenreLine(searchItem.getGenreLine());
                            oldItem.setDateLong(searchItem.dateLong);
                            app.DBAdapter.insertManga(oldItem);
                            updatedCount++;
                            hasChange = true;
                        }
                    }
                }
            } while (count == MANGA_COUNT);
            // The stored max date moves forward only after every page has been processed; an
            // exception skips this save.
            app.mw7sync.setMaxMangaDateLong(maxDate);

            publishProgress(getString(R.string.msg_sync_lib_upload_data));
            List<String> hArray = client.getMangasMHashArray();
            if (hArray != null) {
                // Sorted so that binarySearch can test each local mhash against the server's list.
                Collections.sort(hArray);
                // mangaList was loaded before the download phase, so mangas added above are not
                // checked here. Only items whose parser allows sync are looked at.
                for (MangaItem localItem : mangaList) {
                    ParserClass parser = app.Parsers.getParserByLocalId(localItem.parserId);
                    if (parser != null && parser.canSync) {
                        // A date of 0 or less marks an item never uploaded. addManga returns the
                        // server date, with 0 meaning failure. After one failed retry the whole
                        // upload loop ends, and the remaining items wait for a later run.
                        if (localItem.dateLong <= 0) {
                            JSONObject obj = localItem.toJson(app);
                            long date = client.addManga(obj);
                            if (date == 0) {
                                date = client.addManga(obj);
                                if (date == 0) {
                                    break;
                                }
                            }
                            uploadedCount++;
                            localItem.setDateLong(date);
                            app.DBAdapter.insertManga(localItem);
                        } else {
                            // An item that was synced before but is now missing from the server's
                            // hash list is deleted locally.
                            int idx = Collections.binarySearch(hArray, localItem.mhash);
                            if (idx < 0) {
                                Log.d(TAG, "Removed manga: " + localItem.Title + " : " + localItem.getMangaLink());
                                app.DBAdapter.removeManga(localItem.id);
                                removedCount++;
                                hasChange = true;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasChange;
    }


    /**
     * Downloads read chapters in pages since the stored date and applies them through
     * updateReadedChapters, which returns the newest date it saw. It then uploads unsynced
     * chapters through SyncHelper.setReadedItems and saves the largest date from both directions
     * as the new stored date.
     */
    void doSyncReaded() {
        if (!BelbeRoSync.PrefAllowReadedSync) return;
        try {
            publishProgress(getString(R.string.msg_sync_read_get_data));
            long readedDate = app.mw7sync.getMaxReadedDateLong();
            long fullDate = readedDate;
            int count = 0;
            int start = 0;
            do {
                // readedDate stays fixed while the offset grows, so every page asks for the same
                // time window.
                JSONArray rArray = client.getReaded(start, READED_ITEM_COUNT, readedDate);
                if (rArray == null || rArray.length() == 0) {
                    break;
                }
                count = rArray.length();
                start += count;
                long mDate = app.DBAdapter.updateReadedChapters(rArray);
                if (fullDate < mDate) {
                    fullDate = mDate;
                }

            } while (count == READED_ITEM_COUNT);

            publishProgress(getString(R.string.msg_sync_read_upload_data));

            Cursor upCursor = app.DBAdapter.getChaptersUnsync(0L);
            try {
                if (upCursor.moveToFirst()) {
                    JSONArray rArray = new JSONArray();
                    ArrayList<ChapterItem> readedChapters = new ArrayList<ChapterItem>();
                    do {
                        ChapterItem item = new ChapterItem(null, upCursor, false, false);
                        MangaItem mItem = app.globalData.getMangaById(item.mangaId);
                        // A chapter is skipped if its manga is not in global data, because the
                        // upload needs the manga's mhash and link.
                        if (mItem == null) {
                            System.out.println("Error! Chapter without manga! " + item.title + " - " + item.linkDir);
                        } else {
                            // The chapter gets its manga's mhash before makeHahs(true) runs.
                            item.mhash = mItem.mhash;
                            item.makeHahs(true);
                            readedChapters.add(item);
                            JSONObject chapterJson = item.toJson();
                            chapterJson.put("manga_link", mItem.getMangaLink());
                            rArray.put(chapterJson);
                            // upload in batches of 20 chapters
                            if (readedChapters.size() >= 20) {
                                long mDate = SyncHelper.setReadedItems(app, rArray, readedChapters);
                                if (fullDate < mDate) {
                                    fullDate = mDate;
                                }
                                readedChapters.clear();
                                rArray = new JSONArray();
                            }

                        }
                    } while (upCursor.moveToNext());
                    // Sends the last partial batch: 45 chapters go as 20, 20, and then 5 here.
                    if (readedChapters.size() > 0) {
                        long mDate = SyncHelper.setReadedItems(app, rArray, readedChapters);
                        if (fullDate < mDate) {
                            fullDate = mDate;
                        }
                        readedChapters.clear();
                    }
                }
            } finally {
                // The cursor is closed in finally, whether the upload ends normally or throws.
                DBAdapter.closeCursor(upCursor);
            }
            // Only reached when no JSON or encoding exception was thrown, so a failed run leaves
            // the stored date unchanged.
            app.mw7sync.setMaxReadedDateLong(fullDate);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the application context so that the intent does not tie itself to the caller's context.
     */
    private static void startWork(Context context, String action) {
        Intent intent = new Intent(context.getApplicationContext(), SyncService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * Removes from the head of the queue under the lock, so items come out in the order they were
     * queued; returns null when the queue is empty.
     */
    static MangaItem nextImportManga() {
        synchronized (importList) {
            if (importList.size() == 0)
                return null;
            else return importList.remove(0);
        }
    }

    static int countImportQueue() {
        synchronized (importList) {
            return importList.size();
        }
    }

    /**
     * Checks the manga being imported first, through the volatile field, then the queue under the
     * lock. manga.mhash must not be null.
     */
    public static boolean isMangaImporting(MangaItem manga) {
        String mhash = manga.mhash;
        if (mhash.equals(importingMHash)) {
            return true;
        }
        synchronized (importList) {
            for (MangaItem item : importList) {
                if (mhash.equals(item.mhash))
                    return true;
            }
        }
        return false;
    }

    /**
     * The manga is queued before the service is started, so the worker finds it when it handles
     * the import action.
     */
    public static void importManga(Context context, MangaItem manga) {
        synchronized (importList) {
            importList.add(manga);
        }
        startWork(context, ACTION_IMPORT);
    }

    public static void startSyncAll(Context context) {
        startWork(context, ACTION_SYNC_ALL);
    }

    public static void startSyncMangas(Context context) {
        startWork(context, ACTION_SYNC_MANGA);
    }

    public static void startSyncReaded(Context context) {
        startWork(context, ACTION_SYNC_REAED);
    }

    /**
     * Starts the restore action and passes the backup path in EXTRA_FILE_NAME; onHandleIntent
     * hands that path to the instance restoreFromBackup.
     */
    public static void restoreFromBackup(Context context, String filename) {
        Intent intent = new Intent(context.getApplicationContext(), SyncService.class);
        intent.setAction(ACTION_RESTORE);
        intent.putExtra(EXTRA_FILE_NAME, filename);
        context.startService(intent);
    }

    /**
     * Passes the picture path the same way, in EXTRA_FILE_NAME, for doUploadUserPic.
     */
    public static void uploadUserPic(Context context, String filename) {
        Intent intent = new Intent(context.getApplicationContext(), SyncService.class);
        intent.setAction(ACTION_UPLOAD_PIC);
        intent.putExtra(EXTRA_FILE_NAME, filename);
        context.startService(intent);
    }
}
