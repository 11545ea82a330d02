/*
 * Shows one parser's manga catalogue as a filterable, sortable list, with a header row of
 * recommended titles and a table of genre check boxes. onCreate takes "parser_id" from saved state
 * or the launching intent and starts a support Loader, whose background task asks the parser for
 * its light manga list. onLoadFinished fills the adapter and the shared mangas list, then builds
 * recommendations and genre boxes. The text field, SearchView, genre boxes and sort controls all
 * lead to filterMangas, which reruns the adapter's filter with mFilterString. Tapping an entry or
 * tile starts an OpenMangaAsyncTask through addManga, and the info screen's RESULT_OK reply
 * attaches the stored item to the matching entry.
 */
package org.belbero.android.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SlidingPaneLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.adapters.LoaderAdapter;
import org.belbero.android.adapters.MangaShelveAdapter;
import org.belbero.android.helpers.PrefsStoreHelper;
import org.belbero.android.items.LightManga;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.helper.MangaItemHelper;
import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.android.ViewHelper;
import org.welvovan.mangawatchman.items.BaseMangaItem.MangaGenre;
import org.welvovan.mangawatchman.items.proto.MangaProtos;
import org.welvovan.mangawatchman.parser.ParserClass;

import yuku.iconcontextmenu.IconContextMenu;

public class LoaderActivity extends SecondActivity implements LoaderManager.LoaderCallbacks<ArrayList<LightManga>> {
    public static final String TAG = "LoaderActivity";
    /**
     * Request code passed to MangaInfoActivity in onFinnish and checked again in onActivityResult.
     */
    private static final int MANGA_ADD_ID = 1024;
    private static final int LOADER_MANGALIST = 1;
    ImageFetcher imageFetcher;
    Loader<ArrayList<LightManga>> loader;
    private ParserClass parser;
    /**
     * Long.MAX_VALUE means no parser id was received; in that case no loader is started.
     */
    private long parserId = Long.MAX_VALUE;
    /**
     * The same list object is assigned to adapter.mMangas in onCreate, so refilling or sorting it
     * here also changes what the adapter sees.
     */
    private ArrayList<LightManga> mangas = new ArrayList<>();
    private ListView mListMangas;
    private EditText mEditFilter;
    /**
     * Most recent open task; callers check it for RUNNING before starting another, and onPause
     * cancels it.
     */
    private OpenMangaAsyncTask mOpenTask;
    private LoaderAdapter adapter;
    private ToggleButton mAlphabToggle;
    private ToggleButton mRatingToggle;
    IconContextMenu contextMenu;
    LinearLayout recommendationLayout;
    MenuItem miAlphabetical;
    MenuItem miRating;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Saved state from onSaveInstanceState wins; on a fresh start the intent extras written by
        // openSite carry the parser id.
        if (bundle == null)
            bundle = getIntent().getExtras();

        setContentView(R.layout.loader);

        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);


        imageFetcher = mApp.getImageFetcher(this);
        adapter = new LoaderAdapter(this, imageFetcher, R.layout.loader_row, new ArrayList<LightManga>());
        adapter.mMangas = mangas;

        mListMangas = (ListView) findViewById(R.id.lv_load_manga);
        mEditFilter = (EditText) findViewById(R.id.ed_filter);
        mAlphabToggle = (ToggleButton) findViewById(R.id.tb_loader_alphabetical);
        mRatingToggle = (ToggleButton) findViewById(R.id.tb_loader_rating);

        View recommendationPanel = getLayoutInflater().inflate(R.layout.recommendation_layout, null);
        assert recommendationPanel != null;
        // The header is added before setAdapter, and it shifts every list position by one, which
        // the click and scroll handlers subtract again.
        mListMangas.addHeaderView(recommendationPanel);
        recommendationLayout = (LinearLayout) recommendationPanel.findViewById(R.id.recommendation_layout);

        View viewMain = findViewById(R.id.sliding_panel);
        if (viewMain instanceof SlidingPaneLayout) {
            SlidingPaneLayout panel = (SlidingPaneLayout) viewMain;
            panel.setShadowResource(R.drawable.shadow);
        }

        mListMangas.setAdapter(adapter);
        mListMangas.setOnScrollListener(onScroll);

        mListMangas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the recommendation header
                if (position < mListMangas.getHeaderViewsCount())
                    return;
                // With the single header, list position 3 maps to adapter item 2; the check above
                // has already returned for position 0.
                final int pos = position - 1 >= 0 ? position - 1 : position;
                LightManga m_item = adapter.getItem(pos);
                // Only one open task may run at a time; a second tap just shows a toast.
                if (mOpenTask != null && mOpenTask.getStatus() == AsyncTaskEx.Status.RUNNING) {
                    Toast.makeText(mApp.getApplicationContext(), R.string.toast_proccess_open_started, Toast.LENGTH_SHORT).show();
                } else {
                    mOpenTask = addManga(mActivity, m_item.createMangaItem(), onOpenProcessListener);
                }
            }
        });

        if (mEditFilter != null) {
            mEditFilter.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Stored in the field shared with the SearchView path, so either input drives
                    // the same filter.
                    mFilterString = s.toString();
                    filterMangas();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        if (bundle != null) {
            parserId = bundle.getLong("parser_id", parserId);
            if (parserId != Long.MAX_VALUE) {
                parser = mApp.Parsers.getParserByLocalId(parserId);

                if (mAlphabToggle != null && mRatingToggle != null) {
                    mAlphabToggle.setOnCheckedChangeListener(sortCheckedChangeListener);
                    mRatingToggle.setOnCheckedChangeListener(sortCheckedChangeListener);

                    // When the parser cannot sort by rating, the rating toggle is hidden and the
                    // alphabetical toggle is disabled, which leaves alphabetical order fixed.
                    mAlphabToggle.setEnabled(parser.useRatingSort);
                    mRatingToggle.setVisibility(parser.useRatingSort ? View.VISIBLE : View.INVISIBLE);
                }
            }
            // Any bundle resets the adapter to the search sort kind until a toggle or menu item
            // picks alphabetical or rating order.
            adapter.setSortAlphabetical(LoaderAdapter.SortKind.search);
        }


        mActionBar.setTitle(parser.title);

        // With a real parser id the list arrives asynchronously in onLoadFinished; initLoader
        // hands back an existing loader with the same id instead of creating a new one.
        if (parserId != Long.MAX_VALUE) {
            loader = getSupportLoaderManager().initLoader(LOADER_MANGALIST, null, this);
        } else if (parser != null) {
            createGenresChBoxs(parser.usingGenres);
            filterMangas();
        }

        initContextMenu();

        // mReady gates the scroll letter indicator; onPause clears it and onResume sets it again.
        mReady = true;

        // The letter indicator starts hidden and is shown only by onScroll.
        mDialogText = (TextView) findViewById(R.id.list_position);
        mDialogText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        imageFetcher.closeCache();
        mReady = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate restore the same parser after the activity is recreated.
        outState.putLong("parser_id", parserId);
    }

    /**
     * Starts as true; besides tracking the toggles it gates the scroll letter indicator, which
     * only appears while sorting alphabetically.
     */
    boolean sortAlphabetical = true;
    CompoundButton.OnCheckedChangeListener sortCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Keeps the two toggles mutually exclusive. setChecked on the other toggle calls this
            // listener again only if its state changes, and that nested call finds the first
            // toggle already matching, so it stops there.
            if (buttonView == mAlphabToggle)
                mRatingToggle.setChecked(!mAlphabToggle.isChecked());
            else
                mAlphabToggle.setChecked(!mRatingToggle.isChecked());

            sortAlphabetical = mAlphabToggle.isChecked();
            setSortingByAlphabetical(sortAlphabetical);
        }
    };

    /**
     * Rebuilds the genre table from scratch, sorting genres in enum order and skipping Magic.
     * Boxes for genres the adapter already filters on start checked. If the table view is absent,
     * the boxes are created but never added.
     */
    private void createGenresChBoxs(HashSet<MangaGenre> genresSet) {
        ArrayList<MangaGenre> genres = new ArrayList<>();
        genres.addAll(genresSet);
        Collections.sort(genres);
        CheckBox ch;
        TableLayout tl = (TableLayout) findViewById(R.id.loader_genres_table);
        if (tl != null)
            tl.removeAllViews();
        TableRow tr = null;
        // Number of boxes placed in the current row.
        int n = 0;

        LinearLayout.LayoutParams chLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        chLP.setMargins(0, 0, 5, 0);

        TableLayout.LayoutParams trLP = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        // A zero width with weight 1 splits each row evenly between its two boxes.
        TableRow.LayoutParams tlLP = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        tlLP.setMargins(5, 0, 10, 0);

        for (MangaGenre g : genres) {
            if (g == MangaGenre.Magic) continue;
            ch = new CheckBox(this);
            ch.setText(MangaItemHelper.MangaGenreToString(g, this));
            ch.setTag(g);
            ch.setTextColor(Color.BLACK);
            if (adapter.containsGenre(g))
                ch.setChecked(true);
            ch.setOnCheckedChangeListener(genreCheckedChangeListener);
            if (tl != null) {
                // two check boxes per table row
                if (n == 2 || tr == null) {
                    // Trace: box 1 finds tr null and opens row 1 (n=1), box 2 joins it (n=2), box
                    // 3 sees n==2 and opens row 2.
                    tr = new TableRow(this);
                    tr.setGravity(Gravity.FILL);
                    tl.addView(tr, trLP);
                    n = 0;
                }
                tr.addView(ch, tlLP);
                n++;

            }
        }
    }

    CompoundButton.OnCheckedChangeListener genreCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag is the MangaGenre set in createGenresChBoxs; checking adds it to the
            // adapter's genre filter, unchecking removes it, and the list is then filtered again.
            MangaGenre g = (MangaGenre) buttonView.getTag();

            if (isChecked) {
                adapter.addGenre(g);
            } else {
                adapter.removeGenre(g);
            }

            filterMangas();
        }
    };

    public void onResume() {
        super.onResume();
        // Reverses the setExitTasksEarly(true) call made in onPause.
        imageFetcher.setExitTasksEarly(false);
        mReady = true;
    }

    public void onPause() {
        // A running open task is cancelled on pause, so its listener will not open the info screen
        // after the user leaves.
        if (mOpenTask != null && mOpenTask.getStatus() == AsyncTaskEx.Status.RUNNING)
            mOpenTask.cancel(true);
        super.onPause();
        imageFetcher.setExitTasksEarly(true);
        imageFetcher.flushCache();
        mReady = false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        // The hardware search key toggles the filter field and consumes the event; other keys go
        // to the superclass.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            onSearch();
            result = true;
        } else
            result = super.onKeyUp(keyCode, event);
        return result;
    }

    /**
     * Toggles the filter field. When hiding it, the list is filtered again, focus moves to the
     * list and the soft keyboard is closed; mFilterString is not cleared, so the last filter stays
     * in effect.
     */
    private void onSearch() {
        int vis = mEditFilter.getVisibility();
        mEditFilter.setVisibility(vis == View.VISIBLE ? View.GONE : View.VISIBLE);
        if (vis == View.VISIBLE) {
            filterMangas();
            mListMangas.requestFocus();

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mListMangas.getWindowToken(), 0);
        }
    }

    /**
     * Posted with a delay by onScroll to hide the letter indicator.
     */
    private final class RemoveWindow implements Runnable {
        @Override
        public void run() {
            removeWindow();
        }
    }

    /**
     * Click handler for recommendation tiles; the tag is the LightManga stored on the tile in
     * makeRecommendations.
     */
    View.OnClickListener mangaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final LightManga item = (LightManga) v.getTag();
            if (mOpenTask != null && mOpenTask.getStatus() == AsyncTaskEx.Status.RUNNING) {
                Toast.makeText(mApp.getApplicationContext(), R.string.toast_proccess_open_started, Toast.LENGTH_SHORT).show();
            } else {
                mOpenTask = addManga(mActivity, item.createMangaItem(), onOpenProcessListener);
            }
        }
    };

    /**
     * Needs mangas to be filled, so it is called from onLoadFinished. It collects up to 10 entries
     * that match the preferred genres and are neither installed nor already known to the detector,
     * then shuffles them and renders them as square tiles.
     */
    void makeRecommendations() {
        if (recommendationLayout == null)
            return;

        LayoutInflater vi = getLayoutInflater();

        ArrayList<MangaGenre> genres = mApp.globalData.recommendationDetector.getPrefersGenres();
        // Trace for preferred genres [A,B,C]: the list becomes [A,B,C], [B,C], [A,B], [A,C], [A],
        // [A,C], [B,C], [B], [A,B], [C]. The repeats are harmless because the first match ends the
        // search. With no preferred genres the list holds one empty set, which every entry
        // contains, so every candidate matches.
        ArrayList<ArrayList<MangaGenre>> genresArr = new ArrayList<>();
        genresArr.add(genres);

        // genre combinations: all but one, every pair, every single genre
        for (int i = 0; i < genres.size(); i++) {
            ArrayList<MangaGenre> tmpGenres = new ArrayList<>();
            for (int j = 0; j < genres.size(); j++) {
                if (i == j) continue;
                tmpGenres.add(genres.get(j));
            }
            genresArr.add(tmpGenres);

            for (int j = i + 1; j < genres.size(); j++) {
                tmpGenres = new ArrayList<>();
                tmpGenres.add(genres.get(i));
                tmpGenres.add(genres.get(j));
                genresArr.add(tmpGenres);
            }

            tmpGenres = new ArrayList<>();
            tmpGenres.add(genres.get(i));
            genresArr.add(tmpGenres);
        }
        // Sorts the shared list in place, so candidates are taken in rating-comparator order, and
        // the adapter's view of mangas is reordered as well.
        Collections.sort(mangas, LoaderAdapter.lightMangaComparatorByRating);
        int i = 0;
        Random rnd = new Random();
        ArrayList<LightManga> recommended = new ArrayList<>();
        for (LightManga m : mangas) {
            // Entries that already have a MangaItem attached, as set in onActivityResult, are
            // skipped.
            if (m.manga != null)
                continue;
            if (mApp.globalData.recommendationDetector.existsName(m.proto.getTitle()))
                continue;

            LightManga toAdd = null;
            for (ArrayList<MangaGenre> tmpGenres : genresArr) {
                if (m.genres.containsAll(tmpGenres)) {
                    toAdd = m;
                    break;
                }
            }

            // nextInt(100) gives 0 to 99, so 96 of 100 matches pass and about 4 in 100 are dropped
            // at random, which varies the picks between loads.
            if (toAdd != null
                    && rnd.nextInt(100) <= 95
                    ) {
                recommended.add(toAdd);
                i++;
                // Stops after the tenth pick, so at most 10 tiles are shown.
                if (i >= 10) break;
            }
        }
        Collections.shuffle(recommended);
        int size = mActivity.getResources().getDimensionPixelSize(R.dimen.tile_recommendation_size);
        // Old tiles are removed first, so repeated loads replace the row instead of growing it.
        recommendationLayout.removeAllViews();
        for (LightManga entry : recommended) {
            LightManga m = entry;

            View vv = vi.inflate(R.layout.book_tile2, null);
            assert vv != null;
            MangaShelveAdapter.ViewHolder holder = new MangaShelveAdapter.ViewHolder(vv, imageFetcher, MangaShelveAdapter.CoverModeKind.Normal);
            holder.setLightManga(m.proto);
            vv.setOnClickListener(mangaClickListener);
            vv.setBackgroundResource(R.drawable.button_tools_back);
            vv.setTag(m);
            recommendationLayout.addView(vv, new LinearLayout.LayoutParams(size, size));
        }
    }

    /**
     * The long-press menu receives a MangaItem built from the pressed entry. Browse opens its
     * link; add goes through the same single-task guard as a tap.
     */
    void initContextMenu() {
        contextMenu = new IconContextMenu(this, R.menu.loader_context);
        contextMenu.setOnIconContextItemSelectedListener(new IconContextMenu.IconContextItemSelectedListener() {
            public void onIconContextItemSelected(MenuItem item, Object info) {
                MangaItem mItem = ((MangaItem) info);

                switch (item.getItemId()) {
                    case R.id.mi_browse:
                        AppUtils.BrowseUrl(LoaderActivity.this, mItem.getMangaLink());
                        break;
                    case R.id.mi_add:
                        if (mOpenTask != null && mOpenTask.getStatus() == AsyncTaskEx.Status.RUNNING) {
                            Toast.makeText(mApp.getApplicationContext(), R.string.toast_proccess_open_started, Toast.LENGTH_SHORT).show();
                        } else {
                            mOpenTask = addManga(mActivity, mItem, onOpenProcessListener);
                        }
                        break;
                }
            }
        });

        mListMangas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // position 0 is the recommendation header
                if (position < mListMangas.getHeaderViewsCount())
                    return false;
                // Same header offset as the click handler.
                final int pos = position - 1 >= 0 ? position - 1 : position;
                LoaderActivity.this.contextMenu.setInfo(adapter.getItem(pos).createMangaItem());
                LoaderActivity.this.contextMenu.show();
                return true;
            }
        });
    }

    /**
     * Shows which order was chosen, sets the adapter's sort kind and filters again so the new
     * order takes effect.
     */
    private void setSortingByAlphabetical(boolean value) {
        Toast.makeText(mApp, getString(value ? R.string.by_alphabetical : R.string.by_rating), Toast.LENGTH_SHORT).show();
        adapter.setSortAlphabetical(value ? LoaderAdapter.SortKind.alphab : LoaderAdapter.SortKind.rating);
        filterMangas();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.loader_menu, menu);

        // Layouts without the toggles get menu items for sorting instead; miAlphabetical and
        // miRating are assigned only here, and the sort case below depends on them.
        if (mAlphabToggle == null && mRatingToggle == null) {
            inflater.inflate(R.menu.loader_menu_ics, menu);
            miAlphabetical = menu.findItem(R.id.mi_loader_alphabetical);
            miRating = menu.findItem(R.id.mi_loader_rating);
        }

        // SearchView needs API 11, so the setup lives in WrapFunction and runs only on those
        // versions.
        if (Build.VERSION.SDK_INT >= 11) WrapFunction.setSearchView(this, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case R.id.mi_loader_search:
                onSearch();
                break;
            case R.id.mi_loader_refresh:
                // A refresh through the loader downloads again, because RefreshingListAsyncLoader
                // sets forceDownload after its first load; the empty view stays until
                // onLoadFinished ends it.
                if (loader != null) {
                    loader.forceLoad();
                    ViewHelper.beginSetEmptyView(mActivity);
                } else if (parser != null) {
                    createGenresChBoxs(parser.usingGenres);
                    filterMangas();
                }
                break;


            case R.id.mi_loader_alphabetical:
            case R.id.mi_loader_rating:
                // Whichever of the two items is tapped, alphabetical order flips from its current
                // state and rating takes the opposite value.
                boolean val = !miAlphabetical.isChecked();
                miAlphabetical.setChecked(val);
                miRating.setChecked(!val);
                setSortingByAlphabetical(val);


                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }


    /**
     * An id of Long.MAX_VALUE marks a manga that is not stored yet; otherwise a toast is shown and
     * null is returned, and callers storing that null in mOpenTask still pass the RUNNING guard
     * later.
     */
    public static OpenMangaAsyncTask addManga(Activity activity, MangaItem m_item, OpenMangaAsyncTask.OnOpenProcessListener listener) {
        OpenMangaAsyncTask task = null;
        ApplicationEx mApp = (ApplicationEx) activity.getApplication();
        if (m_item.id != Long.MAX_VALUE) {
            Toast.makeText(mApp, String.format("Manga \"%s\" already installed", m_item.Title), Toast.LENGTH_SHORT).show();
        } else {
            task = new OpenMangaAsyncTask(mApp, listener);
            task.execute(m_item);
        }
        return task;
    }

    /**
     * Wraps an open task with the progress view; a non-null result opens the info screen with
     * MANGA_ADD_ID, so its reply reaches onActivityResult.
     */
    OpenMangaAsyncTask.OnOpenProcessListener onOpenProcessListener = new OpenMangaAsyncTask.OnOpenProcessListener() {

        @Override
        public void onStart() {
            ViewHelper.beginSetEmptyView(mActivity);
        }

        @Override
        public void onFinnish(MangaItem item, String coverFileName) {
            ViewHelper.endSetEmptyView(mActivity);
            if (item != null) {
                MangaInfoActivity.startInfoActivity(mActivity, item, coverFileName, MANGA_ADD_ID);
            }
        }
    };

    private WindowManager mWindowManager;
    private TextView mDialogText;
    private boolean mShowing;
    /**
     * True between onCreate or onResume and onPause; onScroll ignores scrolling otherwise.
     */
    private boolean mReady;
    /**
     * Character 0 differs from any real first letter, so the first scroll can show the indicator.
     */
    private char mPrevLetter = (char) 0;
    /**
     * Starts empty and is written by both the text watcher and the SearchView listener.
     */
    private String mFilterString = "";
    AbsListView.OnScrollListener onScroll = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Subtracts the header; while the header is the first visible row, the index clamps to
            // adapter item 0.
            int itemIndex = Math.max(0, firstVisibleItem - mListMangas.getHeaderViewsCount());
            if (itemIndex < adapter.getCount()) {
                LightManga m_item = adapter.getItem(itemIndex);

                if (mReady && m_item != null && sortAlphabetical) {
                    String title = m_item.proto.getTitle();
                    if (GlobalStringUtils.isNotEmpty(title)) {
                        char firstLetter = m_item.proto.getTitle().charAt(0);
                        // The indicator is made visible only when it is hidden and the letter has
                        // changed, but its text is updated on every scroll event.
                        if (!mShowing && firstLetter != mPrevLetter) {
                            mShowing = true;
                            mDialogText.setVisibility(View.VISIBLE);
                        }
                        mDialogText.setText(((Character) firstLetter).toString());
                        // hide the letter indicator 1.5s after the last scroll
                        ApplicationEx.handler.removeCallbacks(mRemoveWindow);
                        // Because the pending runnable was removed just before, only one hide is
                        // queued, so continuous scrolling keeps the letter visible until 1.5s
                        // after the last event.
                        ApplicationEx.handler.postDelayed(mRemoveWindow, 1500);
                        mPrevLetter = firstLetter;
                    }
                }
            }
        }
    };
    private RemoveWindow mRemoveWindow = new RemoveWindow();

    /**
     * Only acts while the indicator is showing; it resets mShowing so the next letter change can
     * show it again.
     */
    private void removeWindow() {
        if (mShowing) {
            mShowing = false;
            mDialogText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called only when SDK_INT is at least 11, so the SearchView code runs only on those versions.
     */
    @TargetApi(11)
    static class WrapFunction {
        public static void setSearchView(final LoaderActivity activity, Menu menu) {
            MenuItem searchMenuItem = menu.findItem(R.id.mi_loader_search);
            assert searchMenuItem != null;

            final SearchView searchView = (SearchView) searchMenuItem.getActionView();
            if (searchView != null) {
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning false leaves submit handling to the SearchView; filtering
                        // already happens on each change.
                        return false;
                    }


                    @Override
                    public boolean onQueryTextChange(String newText) {
                        boolean result = false;

                        // A null query leaves the filter untouched; otherwise the nested class
                        // writes the activity's private filter string directly and refilters.
                        if (searchView.getQuery() == null)
                            result = false;
                        else {
                            activity.mFilterString = searchView.getQuery().toString();
                            activity.filterMangas();
                            result = true;
                        }

                        return result;
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The returned MangaItem is matched to a list entry by link and attached to it, so
        // makeRecommendations will skip that entry from now on; the list is filtered again in
        // either case.
        if (requestCode == MANGA_ADD_ID && resultCode == Activity.RESULT_OK) {
            MangaItem mm = data.getParcelableExtra("manga");
            if (mm != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    LightManga m = adapter.getItem(i);
                    if (m.proto.getLink().equals(mm.getMangaLink())) {
                        m.manga = mm;
                        break;
                    }
                }
            }
            filterMangas();
        }
    }

    /**
     * Filter.filter runs asynchronously, so notifyDataSetChanged is called right away and the
     * filtered rows arrive later; the callback hides the list when the adapter ends up empty.
     */
    private void filterMangas() {
        Filter f = adapter.getFilter();
        f.filter(mFilterString, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                mListMangas.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps the last delivered list. onStartLoading redelivers it, or loads when there is none.
     * The first load reads the parser's list with forceDownload false; every later load passes
     * true.
     */
    private static class RefreshingListAsyncLoader extends AsyncTaskLoader<ArrayList<LightManga>> {
        final ApplicationEx app;
        final long parserId;
        ArrayList<LightManga> data;
        boolean forceDownload;

        public RefreshingListAsyncLoader(Context c, ApplicationEx app, long parserId) {
            super(c);

            this.app = app;
            this.parserId = parserId;
        }

        @Override
        protected void onStartLoading() {
            if (data != null) {
                deliverResult(data);
            } else {
                forceLoad();
            }
        }

        @Override
        public ArrayList<LightManga> loadInBackground() {

            Log.d(TAG, "LoaderCursor->loadInBackground " + parserId);
            ParserClass parser = app.Parsers.getParserByLocalId(parserId);
            ArrayList<LightManga> result = new ArrayList<>();
            // A null list from the parser gives an empty result rather than null.
            ArrayList<MangaProtos.ProtoManga> mangas = parser.getLightMangaList(forceDownload);
            if (mangas != null) {
                for (MangaProtos.ProtoManga proto : mangas)
                    result.add(new LightManga(proto, parser, app));
            }

            // later loads (refresh) download the list again
            forceDownload = true;

            return result;
        }

        @Override
        public void deliverResult(ArrayList<LightManga> data) {
            super.deliverResult(data);

            // Cached so onStartLoading can deliver it again without another load.
            this.data = data;
        }

        @Override
        public void forceLoad() {
            super.forceLoad();
        }
    }

    @Override
    public Loader<ArrayList<LightManga>> onCreateLoader(int id, Bundle b) {
        Log.d(TAG, "LoaderCursor->onCreateLoader " + id);
        ViewHelper.beginSetEmptyView(mActivity);
        // The empty view started here is ended in onLoadFinished.
        return new RefreshingListAsyncLoader(mActivity, mApp, parserId);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<LightManga>> l, ArrayList<LightManga> result) {
        int id = l.getId();
        Log.d(TAG, "LoaderCursor->onLoadFinished " + id + " , " + result);

        // A null result only ends the empty view and leaves the current list as it is.
        if (result == null) {
            ViewHelper.endSetEmptyView(mActivity);
        } else {
            try {
                // Entries without a parser are dropped, and adult-content parsers are dropped
                // unless the preference allows them.
                adapter.clear();
                mangas.clear();
                for (LightManga m : result) {
                    if (m.parser == null || (!PrefsStoreHelper.PrefShowAdultContent &&
                            m.parser.isAdultContent))
                        continue;
                    adapter.add(m);
                    mangas.add(m);
                }

                // Recommendations read the mangas list just filled, and the genre boxes are built
                // afterwards from the parser's genre set.
                makeRecommendations();
                filterMangas();
                ParserClass parser = mApp.Parsers.getParserByLocalId(parserId);
                createGenresChBoxs(parser.usingGenres);
            } finally {
                ViewHelper.endSetEmptyView(mActivity);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<LightManga>> loader) {
        // Both lists are emptied when the loader is reset.
        mangas.clear();
        adapter.clear();
    }

    /**
     * Starts this activity for one parser through the "parser_id" extra that onCreate reads;
     * FLAG_ACTIVITY_CLEAR_TOP reuses a running instance in the task and clears any activities
     * above it.
     */
    public static void openSite(Activity activity, long parserId) {
        Intent i = new Intent(activity.getApplicationContext(), LoaderActivity.class);
        i.putExtra("parser_id", parserId);
        i.putExtra("anim_trasit", true);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
        startAnim(activity, i);
    }
}
