/*
 * Runs a site-wide manga search through the cloud API client and lists the results, which the user
 * can filter by text and then open or add. Criteria come from a SEARCH_ACTION intent's query, or
 * else from saved state or intent extras (title, author, languages, genres). A loader turns the
 * chosen languages into parser ids off the main thread, asks the server, and wraps each returned
 * proto as a LightManga. onLoadFinished drops results with no parser, and adult ones unless adult
 * content is allowed, and shows a footer when the server reports the list was cut. Tapping a row
 * starts an OpenMangaAsyncTask, one at a time, whose finish opens the info screen with request
 * code MANGA_ADD_ID.
 */
package org.belbero.android.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.adapters.LoaderAdapter;
import org.belbero.android.cloud.ApiClient;
import org.belbero.android.helpers.PrefsStoreHelper;
import org.belbero.android.items.LightManga;
import org.belbero.android.items.MangaItem;
import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.common.AppUtils;
import org.welvovan.common.android.ViewHelper;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.proto.MangaProtos;
import org.welvovan.mangawatchman.parser.ParserClass;

import yuku.iconcontextmenu.IconContextMenu;

public class GlobalSearchActivity extends SecondActivity implements LoaderManager.LoaderCallbacks<GlobalSearchActivity.SearchResult> {

    public static final String TAG = "GlobalSearchActivity";
    /**
     * Request code passed to MangaInfoActivity.startInfoActivity and matched in onActivityResult
     * to attach the returned manga to its row.
     */
    private static final int MANGA_ADD_ID = 1024;

    /**
     * Keys read in onCreate from the saved state or from the intent extras.
     */
    public static final String KEY_SEARCH_TITLE = "global_title";
    public static final String KEY_SEARCH_AUTHOR = "global_author";
    public static final String KEY_SEARCH_LANGS = "global_langs";
    public static final String KEY_SEARCH_GENRES = "global_genres";

    private LoaderAdapter adapter;
    /**
     * Unfiltered results kept after the adult-content check; assigned to adapter.mMangas, while
     * the adapter's constructor gets a separate empty list.
     */
    private ArrayList<LightManga> mangas = new ArrayList<>();
    ImageFetcher imageFetcher;
    Loader<SearchResult> loader;
    private ListView mListMangas;
    private EditText mEditFilter;
    /**
     * Current filter text, taken from either the edit box or the action bar SearchView.
     */
    private String mFilterString = "";
    /**
     * Footer row, made visible only when the server marks the result as cut.
     */
    private View searchCutted;

    String searchTitle = "";
    String searchAuthor = "";
    ArrayList<String> searchLangs = new ArrayList<>();
    ArrayList<BaseMangaItem.MangaGenre> searchGenres = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_loader);

        Intent intent = getIntent();
        // On recreation the saved state is read instead of the original extras.
        Bundle b = savedInstanceState == null ? intent.getExtras() : savedInstanceState;

        mActionBar.setTitle(getString(R.string.global_search));
        // For this action only the query extra is read; author, languages and genres keep their
        // defaults and the title is not lowercased.
        if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {
            searchTitle = intent.getStringExtra("query");
        } else if (b != null) {
            searchTitle = b.getString(KEY_SEARCH_TITLE);
            searchAuthor = b.getString(KEY_SEARCH_AUTHOR);
            ArrayList<String> langs = b.getStringArrayList(KEY_SEARCH_LANGS);
            // Genres arrive as one string and are parsed into searchGenres.
            String genresStr = b.getString(KEY_SEARCH_GENRES);
            if (genresStr != null) {
                MangaItem.setGenresListFromStr(searchGenres, genresStr);
            }
            // Locale.US keeps the lowercasing the same on every device; for example, a Turkish
            // locale would map "I" to a dotless i.
            if (searchTitle != null)
                searchTitle = searchTitle.toLowerCase(Locale.US);
            if (searchAuthor != null)
                searchAuthor = searchAuthor.toLowerCase(Locale.US);
            if (langs != null)
                searchLangs.addAll(langs);
        }

        imageFetcher = mApp.getImageFetcher(this);
        adapter = new LoaderAdapter(this, imageFetcher, R.layout.manga_item, new ArrayList<LightManga>());
        // onLoadFinished refills this same mangas list alongside adapter.add.
        adapter.mMangas = mangas;

        mListMangas = (ListView) findViewById(R.id.lv_load_manga);
        mEditFilter = (EditText) findViewById(R.id.ed_filter);

        searchCutted = View.inflate(mActivity, R.layout.search_cutted, null);
        searchCutted.setVisibility(View.GONE);
        // The footer is added before setAdapter, because older ListView versions reject
        // addFooterView after an adapter is set.
        mListMangas.addFooterView(searchCutted);

        mListMangas.setAdapter(adapter);
        mListMangas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The footer sits at position getCount(), so with 10 results a tap at position 10
                // hits the footer and is ignored.
                if (position >= adapter.getCount())
                    return;
                final LightManga light = adapter.getItem(position);
                // Only one open task may run at a time; a second tap while one is running just
                // shows a toast.
                if (mOpenTask != null && mOpenTask.getStatus() == AsyncTaskEx.Status.RUNNING) {
                    Toast.makeText(mApp.getApplicationContext(), R.string.toast_proccess_open_started, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    mOpenTask = LoaderActivity.addManga(mActivity, light.createMangaItem(), onOpenProcessListener);
                }
            }
        });

        // The layout may have no ed_filter view, in which case only the action bar SearchView
        // filters.
        if (mEditFilter != null) {
            mEditFilter.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each change in the text filters again right away.
                    mFilterString = s.toString();
                    filterMangas();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        adapter.setSortAlphabetical(LoaderAdapter.SortKind.search);

        // Loader id 0; initLoader reuses an existing loader with that id, so a recreated activity
        // gets the cached result instead of searching again.
        loader = getSupportLoaderManager().initLoader(0, null, this);

        initContextMenu();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        imageFetcher.closeCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        imageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        // A running open task is cancelled before pausing; a later tap can start a new one.
        if (mOpenTask != null && mOpenTask.getStatus() == AsyncTaskEx.Status.RUNNING)
            mOpenTask.cancel(true);
        super.onPause();
        imageFetcher.setExitTasksEarly(true);
        imageFetcher.flushCache();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware search key toggles the filter box just like the menu item.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            onSearch();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    private void onSearch() {
        int vis = mEditFilter.getVisibility();
        mEditFilter.setVisibility(vis == View.VISIBLE ? View.GONE : View.VISIBLE);
        // The box was visible and is now hidden: the filter is applied again, focus moves to the
        // list and the keyboard is hidden, but the filter text itself is kept.
        if (vis == View.VISIBLE) {
            filterMangas();
            mListMangas.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mListMangas.getWindowToken(), 0);
        }
    }

    IconContextMenu contextMenu;

    void initContextMenu() {
        contextMenu = new IconContextMenu(this, R.menu.loader_context);
        contextMenu.setOnIconContextItemSelectedListener(new IconContextMenu.IconContextItemSelectedListener() {
            @Override
            public void onIconContextItemSelected(MenuItem item, Object info) {
                // info is the MangaItem that the long-click handler set through setInfo.
                final MangaItem mItem = (MangaItem) info;
                switch (item.getItemId()) {
                    case R.id.mi_browse:
                        AppUtils.BrowseUrl(mActivity, mItem.getMangaLink());
                        break;
                    case R.id.mi_add:
                        if (mOpenTask != null && mOpenTask.getStatus() == AsyncTaskEx.Status.RUNNING) {
                            Toast.makeText(mApp.getApplicationContext(), R.string.toast_proccess_open_started, Toast.LENGTH_SHORT).show();
                        } else {
                            mOpenTask = LoaderActivity.addManga(mActivity, mItem, onOpenProcessListener);
                        }
                        break;
                }
            }
        });
        mListMangas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The same footer guard; returning false leaves the long press on the footer
                // unhandled.
                if (position >= adapter.getCount())
                    return false;
                // A fresh MangaItem is built from the LightManga so the menu actions work on a
                // full item.
                contextMenu.setInfo(adapter.getItem(position).createMangaItem());
                contextMenu.show();
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.global_search_menu, menu);
        // SearchView needs API 11, so the call is limited to HONEYCOMB and later and kept in the
        // @TargetApi WrapFunction class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            WrapFunction.setSearchView(this, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.mi_loader_search:
                onSearch();
                break;
            case R.id.mi_advanced_search: {
                // Passes the current criteria to advanced search: the languages as an ArrayList
                // and the genres joined into one string.
                Intent intent = new Intent(mApp, AdvancedSearchActivity.class);
                intent.putExtra("title", searchTitle);
                intent.putExtra("author", searchAuthor);
                intent.putExtra("langs", searchLangs);
                intent.putExtra("genres", MangaItem.getGenreStringFromList(searchGenres));
                startActivity(intent);
            }
            // falls through to the default handling
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MANGA_ADD_ID:
                if (resultCode == RESULT_OK) {
                    // The info screen returns the added manga in the "manga" extra.
                    MangaItem manga = data.getParcelableExtra("manga");
                    if (manga != null) {
                        for (int i = 0; i < adapter.getCount(); i++) {
                            LightManga light = adapter.getItem(i);
                            // Rows are matched by link, and only the first match gets the returned
                            // manga.
                            if (light.proto.getLink().equals(manga.getMangaLink())) {
                                light.manga = manga;
                                break;
                            }
                        }
                    }
                    // Filtering again makes the list redraw with the updated row.
                    filterMangas();
                }
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static class WrapFunction {
        public static void setSearchView(final GlobalSearchActivity activity, Menu menu) {
            final MenuItem searchMenuItem = menu.findItem(R.id.mi_loader_search);
            assert searchMenuItem != null;
            final SearchView searchView = (SearchView) searchMenuItem.getActionView();
            if (searchView != null) {
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning false leaves submit to the SearchView's default handling;
                        // filtering already happens as the text changes.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // The query is read from the view rather than newText, and a null query
                        // leaves the event unhandled.
                        if (searchView.getQuery() == null)
                            return false;
                        activity.mFilterString = searchView.getQuery().toString();
                        activity.filterMangas();
                        return true;
                    }
                });
            }
        }
    }

    private void filterMangas() {
        // Filtering runs asynchronously; when it completes the list is hidden if no rows remain,
        // for example a filter that matches none of 12 results sets it to GONE.
        adapter.getFilter().filter(mFilterString, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                mListMangas.setVisibility((adapter.getCount() > 0) ? View.VISIBLE : View.GONE);
            }
        });
        adapter.notifyDataSetChanged();
    }

    /**
     * Loader result: the converted mangas plus the server's cut flag, which drives the footer.
     */
    public static class SearchResult {
        public ArrayList<LightManga> mangas = new ArrayList<>();
        /**
         * True when the server reported that it returned only part of the matches.
         */
        public boolean cutted;
    }

    private static class GlobalSearchAsyncLoader extends AsyncTaskLoader<SearchResult> {

        final ApplicationEx app;
        SearchResult data;
        final String searchTitle;
        final String searchAuthor;
        final ArrayList<String> searchLangs;
        /**
         * The criteria are copied from the activity when the loader is created and do not change
         * for its lifetime.
         */
        final ArrayList<BaseMangaItem.MangaGenre> searchGenres;


        public GlobalSearchAsyncLoader(Context context, ApplicationEx app, String title, String author, ArrayList<String> langs, ArrayList<BaseMangaItem.MangaGenre> genres) {
            super(context);
            this.app = app;
            searchTitle = title;
            searchAuthor = author;
            searchLangs = langs;
            searchGenres = genres;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            if (data != null) {
                deliverResult(data);
            } else {
                forceLoad();
            }
        }

        @Override
        public SearchResult loadInBackground() {
            final String TAG = "GlobalSearchActivity";

            Log.i(TAG, "doInBackground.begin");

            try {
                // A null list means no language limit; ids are collected only when at least one
                // language was chosen.
                ArrayList<Long> searchParserIds = null;
                if (searchLangs != null && searchLangs.size() > 0) {
                    searchParserIds = new ArrayList<>();
                    for (ParserClass p : app.Parsers) {
                        // A hidden parser is skipped unless the whole app is unlocked or that
                        // parser is unlocked.
                        if ((!ApplicationEx.unlocked && p.isHidden && !p.unlocked))
                            continue;
                        // With langs ["en"], only parsers whose language is "en" contribute their
                        // ids.
                        if (searchLangs.contains(p.getLanguage()))
                            searchParserIds.add(p.parserId);
                    }
                }
                SearchResult result = new SearchResult();
                // The network request runs on the loader's background thread and sends the title,
                // parser ids and genres.
                ApiClient.SearchResult searchResult = app.mw7sync.client.searchSiteMangas(searchTitle, searchParserIds, searchGenres);
                // A null server answer still yields an empty SearchResult, so the screen shows an
                // empty list rather than the null path.
                if (searchResult != null) {
                    result.cutted = searchResult.cutted;
                    for (MangaProtos.ProtoManga m : searchResult.mangas) {
                        result.mangas.add(new LightManga(m, app));
                    }
                }
                return result;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // null is returned only after an encoding or JSON exception; onLoadFinished then just
            // ends the progress view and keeps the old rows.
            return null;
        }

        @Override
        public void deliverResult(SearchResult data) {
            super.deliverResult(data);
            // Cached so the next onStartLoading delivers it again without a new request.
            this.data = data;
        }
    }

    OpenMangaAsyncTask.OnOpenProcessListener onOpenProcessListener = new OpenMangaAsyncTask.OnOpenProcessListener() {
        @Override
        public void onStart() {
            // Shows the progress view while the manga is being opened.
            ViewHelper.beginSetEmptyView(mActivity);
        }

        @Override
        public void onFinnish(MangaItem manga, String command) {
            ViewHelper.endSetEmptyView(mActivity);

            // A null manga means nothing was opened, so the info screen is not started.
            if (manga != null)
                MangaInfoActivity.startInfoActivity(mActivity, manga, command, MANGA_ADD_ID);
        }
    };

    private OpenMangaAsyncTask mOpenTask;

    @Override
    public Loader<SearchResult> onCreateLoader(int arg0, Bundle arg1) {
        Log.d(TAG, "LoaderCursor->onCreateLoader " + arg0);
        // Started here and ended in onLoadFinished on both the null and the non-null path.
        ViewHelper.beginSetEmptyView(mActivity);
        return new GlobalSearchAsyncLoader(mActivity, mApp, searchTitle, searchAuthor, searchLangs, searchGenres);
    }

    @Override
    public void onLoadFinished(Loader<SearchResult> arg0, SearchResult result) {
        int id = arg0.getId();
        Log.d(TAG, "LoaderCursor->onLoadFinished " + id + " , " + result);
        if (result == null) {
            ViewHelper.endSetEmptyView(mActivity);
        } else {
            try {
                // Set before the rows are rebuilt, so the footer matches the new result.
                searchCutted.setVisibility(result.cutted ? View.VISIBLE : View.GONE);
                adapter.clear();
                mangas.clear();
                for (LightManga manga : result.mangas) {
                    // Rows with no parser are always dropped; adult ones are dropped unless
                    // PrefShowAdultContent is on.
                    if (manga.parser != null && (PrefsStoreHelper.PrefShowAdultContent || !manga.parser.isAdultContent)) {
                        adapter.add(manga);
                        mangas.add(manga);
                    }
                }
                filterMangas();
            } finally {
                // In finally, so the progress view ends even if rebuilding the rows throws.
                ViewHelper.endSetEmptyView(mActivity);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<SearchResult> arg0) {
        // Clears the activity list and the adapter so that no rows from the old result remain.
        mangas.clear();
        adapter.clear();
    }


}
