/*
 * Lets the user pick one manga from the local database to show on a cover home-screen widget,
 * stores that choice and asks the widget provider to redraw. onCreate reads the widget id from the
 * launching intent, sets up a cover image fetcher and list adapter, then starts a loader whose
 * background task reads every stored manga. Tapping a row saves the manga id in shared preferences
 * under a key built from the widget id, updates the widget and returns RESULT_OK carrying that id.
 * The static save and load methods form the pair that maps a widget id to its manga.
 */
package org.belbero.android.activity;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.belbero.android.ApplicationEx;
import org.belbero.android.MangaCoverWidgetProvider;
import org.belbero.android.R;
import org.belbero.android.adapters.MangaListAdapter;
import org.belbero.android.db.DBAdapter;
import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.helper.MangaItemsHelper;
import org.welvovan.android.bitmap.ImageCache;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.android.bitmap.ImageWorker;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItems;

public class CoverWidgetConfigActivity extends SecondActivity implements LoaderManager.LoaderCallbacks<MangaItems> {

    private static final String PREFS_NAME = "org.welvovan.mangawatchman.CoverWidgetConfigActivity";
    private static final String PREF_PREFIX_KEY = "pref_";


    /**
     * Stays INVALID_APPWIDGET_ID unless the intent extras carry a widget id; the click handler
     * reads it later to save, update and return the result.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private MangaListAdapter adapter;
    /**
     * Rows shown by the adapter; onLoadFinished clears and refills this list, then notifies the
     * adapter.
     */
    private ArrayList<MangaItem> mangas = new ArrayList<>();
    /**
     * Loads cover thumbnails from StorageHelper.CoversDir; it is paused, flushed and closed in
     * step with the activity lifecycle below.
     */
    private ImageFetcher mImageFetcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        ListView list = new ListView(this);
        setContentView(list);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // Thumbnail size in pixels, read from a dimension resource so it scales with screen
        // density.
        final int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, StorageHelper.CoversDir);
        cacheParams.setMemCacheSizePercent(this, 0.25f); // Set memory cache to 25% of app memory
        mImageFetcher = new ImageFetcher(this, ImageWorker.onImageViewWrapper, mImageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.transparent);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        adapter = new MangaListAdapter(this, mangas, mImageFetcher);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Store the chosen manga for this widget
                MangaItem manga = (MangaItem) adapter.getItem(position);
                // The id is saved before the widget update and before RESULT_OK is set, so the
                // choice is stored by the time the host gets the result.
                saveMangaByWidgetId(mApp, mAppWidgetId, manga);

                // It is the responsibility of the configuration activity to update the app widget
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mActivity);
                MangaCoverWidgetProvider.updateCoverWidget(mApp, appWidgetManager, mAppWidgetId);

                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });


        // Loader id 0 with no arguments; initLoader reuses a loader that already exists instead of
        // creating a second one.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the image cache once the activity is gone; after this mImageFetcher must not be
        // used.
        mImageFetcher.closeCache();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the early-exit flag that onPause sets, then redraws rows so covers skipped while
        // paused can load.
        mImageFetcher.setExitTasksEarly(false);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the early-exit flag and flushes the cache while the screen is not visible.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    // Write the manga id to the SharedPreferences object for this widget
    public static void saveMangaByWidgetId(ApplicationEx app, int appWidgetId, MangaItem manga) {
        SharedPreferences.Editor prefs = app.getSharedPreferences(PREFS_NAME, 0).edit();
        // The key is "pref_" followed by the widget id, so widget 42 stores its manga id under
        // pref_42; saving again for the same widget overwrites it.
        prefs.putLong(PREF_PREFIX_KEY + appWidgetId, manga.id);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background, so it does not block the click handler.
        prefs.apply();
    }

    // Read the manga saved for this widget from the database.
    // Returns null if no such manga is found.
    public static MangaItem loadMangaByWidgetId(ApplicationEx app, int appWidgetId) {
        SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, 0);
        // When nothing was saved for this widget, Long.MAX_VALUE is looked up instead; if the
        // cursor has no row, the method returns null.
        long mangaId = prefs.getLong(PREF_PREFIX_KEY + appWidgetId, Long.MAX_VALUE);

        Cursor mangaCursor = app.DBAdapter.getMangaCursor(mangaId);
        try {
            if (mangaCursor.moveToFirst()) {
                MangaItem manga = new MangaItem();
                manga.loadDb(mangaCursor, true, false);
                return manga;
            }
        } finally {
            // Runs on both the return path and on any exception, so the cursor is always closed.
            DBAdapter.closeCursor(mangaCursor);
        }
        return null;
    }

    static void deleteTitlePref(Context context, int appWidgetId) {
    }


    @Override
    public Loader<MangaItems> onCreateLoader(int arg0, Bundle arg1) {
        ApplicationEx app = (ApplicationEx) getApplication();
        return new MangaListAsyncLoader(this, app);
    }

    @Override
    public void onLoadFinished(Loader<MangaItems> arg0, MangaItems items) {
        // The old rows are cleared first, so a null result leaves the list empty.
        mangas.clear();
        // The loader yields null when there is no manga
        if (items != null) {
            for (BaseMangaItem item : items)
                mangas.add((MangaItem) item);
        }

        adapter.notifyDataSetChanged();
    }


    @Override
    public void onLoaderReset(Loader<MangaItems> arg0) {

    }

    /**
     * Reads every manga from the database off the main thread and keeps the last result it
     * delivered.
     */
    private static class MangaListAsyncLoader extends AsyncTaskLoader<MangaItems> {

        final ApplicationEx app;
        MangaItems data;

        public MangaListAsyncLoader(Context context, ApplicationEx app) {
            super(context);
            this.app = app;
        }

        @Override
        protected void onStartLoading() {
            // A cached result is handed back straight away; the database is queried only when
            // nothing has been delivered yet.
            if (data != null) {
                deliverResult(data);
            } else {
                forceLoad();
            }
        }

        @Override
        public MangaItems loadInBackground() {
            Cursor mangaCursor = app.DBAdapter.getAllMangaCursor(false);
            try {
                // An empty cursor yields null rather than an empty MangaItems; onLoadFinished
                // treats both the same.
                if (mangaCursor.moveToFirst()) {
                    MangaItems mangas = new MangaItems();
                    MangaItemsHelper.loadItemsCursor(mangas, mangaCursor, app.Parsers, true);
                    return mangas;
                }
            } finally {
                DBAdapter.closeCursor(mangaCursor);
            }
            return null;
        }

        @Override
        public void deliverResult(MangaItems data) {
            super.deliverResult(data);
            // Stored after delivery so the next onStartLoading can return it without a new query.
            this.data = data;
        }

    }
}
