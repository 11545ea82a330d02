/*
 * Shows the manga library as swipeable pages, one shelf grid per category, with a title indicator
 * above a ViewPager. onCreateView inflates the layout and calls initCtrls. initCtrls installs a
 * change callback on the shared global category list and then calls loadCategories. Rebuilding
 * that list fires the addCategory callbacks, which create each page's grid. refreshMangas
 * redistributes the public manga list into every page's item list and notifies the adapters; it
 * runs on resume, on global data updates, on category notifyChange and after loading. The data
 * observer and the broadcast receiver are registered per view and removed again in onDestroyView.
 */
package org.belbero.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.activity.MangaHostActivity;
import org.belbero.android.adapters.MangaCategoryAdapter;
import org.belbero.android.adapters.MangaShelveAdapter;
import org.belbero.android.helpers.GlobalDataHelper;
import org.belbero.android.helpers.MangaContextMenu;
import org.belbero.android.items.CategoryItem;
import org.belbero.android.items.CategoryItems;
import org.belbero.android.items.LinkCategory;
import org.belbero.android.items.MangaItem;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.view.MangaShelves;

public class LibraryFragment extends Fragment  {

    public static final String MANGA_REFRESH_LIST = "MANGA_REFRESH";
    public static final String KEY_PAGE_INDEX = "page_index";
    public static final String ACTION_LIB_CHANGE = "org.welvovan.mangawatchman.LIB_CHANGE";

    private static final String TAG = "LibraryFragment";
    private static final int OPEN_DIALOG_CODE = 337;
    public static final String MSG_LIBRARY_PAGE_CHANGED = "lib_page_change";

    /**
     * When true, the home category is titled as unsorted and receives only mangas linked to no
     * other category; when false, it is titled as all and receives every manga.
     */
    public static boolean PrefUseCategoryAllLikeUnsort = true;

    private Activity mActivity;
    private ViewGroup mContentView;
    private ViewPager mPager;
    private TitlePageIndicator mTitleIndicator;
    private MangaCategoryAdapter mAdapter;
    /**
     * Backs mAdapter, one entry per page; each entry holds its category object, its manga list,
     * and the grid view and adapter attached by addCategoryToWorkspace.
     */
    private ArrayList<MangaCategoryAdapter.ViewCategoryItem> categories = new ArrayList<>();
    private ApplicationEx app;
    private ImageFetcher mImageFetcher;
    private MangaContextMenu contextMenu;
    /**
     * Manga whose image file is overwritten when the OPEN_DIALOG_CODE result arrives; it is
     * cleared after one use.
     */
    private MangaItem mangaItemRequest;

    /**
     * Optional; it is told the new page index before the page-change broadcast is sent.
     */
    public OnLibraryPageListener onLibraryPageListener;
    public interface OnLibraryPageListener{
        void onPageChanged(int newIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mActivity = getActivity();
        app = (ApplicationEx)mActivity.getApplication();
        mImageFetcher = app.getImageFetcher(getActivity());
    }

    /**
     * Returning true consumes the long press, so no item click follows the context menu.
     */
    AdapterView.OnItemLongClickListener onMangaLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            contextMenu.setInfo(parent.getItemAtPosition(position));
            contextMenu.show();
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container, savedInstanceState);

        // The menu's invalidate hook only re-notifies the adapters and does not rebuild the item
        // lists, unlike refreshMangas.
        contextMenu = new MangaContextMenu((ActionBarActivity)getActivity()) {
            @Override
            public void notifyMangaSetInvalidate() {
                categoriesDataSetChanged();
            }
        };

        app.globalData.homeCategory.setTitle(app.getString(PrefUseCategoryAllLikeUnsort ? R.string.category_unsort :R.string.category_all));
        if (app.AppLoadAfterUpdateCount==0)
            mImageFetcher.clearCache();

        Log.i(TAG, "InitCtrls");
        // A retained instance may already hold views from an earlier layout. Nulling both fields
        // makes initCtrls look them up in the freshly inflated layout instead of swapping the
        // pager inside it.
        if (mContentView!=null)
        {
            mPager = null;
            mTitleIndicator = null;
        }
        mContentView = (ViewGroup) inflater.inflate(R.layout.library_fragm, null);
        assert mContentView != null;
        mContentView.setDrawingCacheEnabled(false);
        initCtrls();

        // Paired with deleteObserver and unregisterReceiver in onDestroyView, so each created view
        // adds exactly one observer and one receiver.
        app.globalData.mangasDataObservable.addObserver(libraryObserver);
        IntentFilter filter = new IntentFilter(ACTION_LIB_CHANGE);
        filter.addAction( "open_slide_menu");
        getActivity().registerReceiver(receiver, filter);
        return mContentView;
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroy");
        // Detaching onCategoryChange stops later global category changes from reaching the pages
        // of a destroyed view.
        categories.clear();
        mPager.removeAllViews();
        super.onDestroyView();

        app.globalData.mangasDataObservable.deleteObserver(libraryObserver);
        app.globalData.categories.onCategoryChange = null;
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageFetcher.closeCache();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Background image loads are told to stop early and the cache is flushed; onResume turns
        // early exit off again.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        mImageFetcher.setExitTasksEarly(false);
        // The refresh is posted 100 ms later on the content view's queue, so it runs on the UI
        // thread after resume completes.
        mContentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshMangas();
            }
        },100);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A library change rebuilds the whole pager and every page. Opening the slide menu
            // only ends the context menu's group selection.
            if (action!=null) {
                if (action.equals(ACTION_LIB_CHANGE))
                    initCtrls();
                else if (action.equals("open_slide_menu"))
                    contextMenu.finishSelection();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "<back_to_main>ReqCode=" + String.valueOf(requestCode) + " ResCode=" + String.valueOf(resultCode));

        // For OPEN_DIALOG_CODE, the source path is store_dir with a trailing slash plus open_file.
        // That file is copied over the pending manga's image file, and every shelf is redrawn to
        // show the new cover.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case OPEN_DIALOG_CODE:
                    if (mangaItemRequest != null) {
                        String file = data.getStringExtra("store_dir");
                        file = GlobalLinksUtils.addPathSlash(file) + data.getStringExtra("open_file");
                        GlobalFilesUtils.copyFile(file, mangaItemRequest.getImageFile(), true, null);

                        mangaItemRequest = null;
                        for (MangaCategoryAdapter.ViewCategoryItem cat : categories)
                            if (cat.adapter != null)
                                cat.adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }


    /**
     * Example with pages home (id 0), A and B: a manga linked only to A goes to A, and goes to
     * home as well only when the preference is false. A manga linked to nothing goes to home.
     * Lists are cleared first, so repeated calls never duplicate items. If several pages have id
     * 0, the last one becomes home.
     */
    private void refreshMangas() {
        if (app == null) return;

        app.globalData.homeCategory.setTitle(app.getString(PrefUseCategoryAllLikeUnsort ? R.string.category_unsort :R.string.category_all));
        MangaCategoryAdapter.ViewCategoryItem home = null;
        for (MangaCategoryAdapter.ViewCategoryItem cat : categories) {
            cat.items.clear();
            if (cat.object.id == 0) {
                home = cat;
            }
        }

        ArrayList<MangaItem> mangas = new ArrayList<>();
        app.globalData.getPublicMangaList(mangas);
        for (MangaItem mi : mangas) {
            boolean anyCat = false;
            for (MangaCategoryAdapter.ViewCategoryItem cat : categories) {
                // Home is skipped here, so a manga linked to home cannot be added to it twice.
                if (home != cat && app.globalData.isLinkedMangaWithCategory(mi, cat.object)) {
                    cat.items.add(mi);
                    anyCat = true;
                }
            }

            if (home != null && (!PrefUseCategoryAllLikeUnsort || !anyCat))
                home.items.add(mi);
        }


        categoriesDataSetChanged();
    }

    /**
     * Grid adapters are notified first, then the pager adapter and the indicator so page count and
     * titles follow.
     */
    private void categoriesDataSetChanged() {
        for (MangaCategoryAdapter.ViewCategoryItem  cat : categories)
            if (cat.adapter != null)
                cat.adapter.notifyDataSetChanged();

        mAdapter.notifyDataSetChanged();
        mTitleIndicator.notifyDataSetChanged();
    }

    /**
     * The first call uses the pager from the layout. Later calls replace it with a new ViewPager
     * that has the same id and weight 1 with zero height, so it fills the space left by the
     * indicator, and they empty categories. The callback must be installed before loadCategories,
     * because the add callbacks it triggers are what fill categories.
     */
    @SuppressWarnings("unchecked")
    private void initCtrls() {
        if (mPager==null) {
            mTitleIndicator = (TitlePageIndicator) mContentView.findViewById(R.id.title_indicator);
            mPager = (ViewPager) mContentView.findViewById(R.id.viewpager);
        } else {
            mContentView.removeView(mPager);
            mPager = new ViewPager(mActivity);
            mPager.setId(R.id.viewpager);
            mPager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            mContentView.addView(mPager);
            categories.clear();
        }

        mAdapter = new MangaCategoryAdapter(mActivity, categories);
        mPager.setAdapter(mAdapter);

        mTitleIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                if (onLibraryPageListener!=null)
                    onLibraryPageListener.onPageChanged(i);

                getActivity().sendBroadcast(new Intent(MSG_LIBRARY_PAGE_CHANGED).putExtra(KEY_PAGE_INDEX, i));
            }
        });

        mTitleIndicator.setViewPager(mPager);

        // This is a single field on shared global data, so assigning it replaces any callback
        // installed by an earlier pager.
        app.globalData.categories.onCategoryChange = new CategoryItems.IOnCategoryChange() {
            @Override
            public void addCategory(CategoryItem value) {
                // The grid and its adapter are created here, before the pager is notified that a
                // page was added.
                MangaCategoryAdapter.ViewCategoryItem viewItem = new MangaCategoryAdapter.ViewCategoryItem(value);
                categories.add(viewItem);
                addCategoryToWorkspace(viewItem, viewItem.rootView, viewItem.adapter);
                mAdapter.notifyDataSetChanged();
                mTitleIndicator.notifyDataSetChanged();
            }

            @Override
            public void removeCategory(int index, CategoryItem value) {
                if (mTitleIndicator.getCurrentItem()==index)
                    mTitleIndicator.setCurrentItem(index);

                // The match is by identity. Breaking right after the remove avoids continuing an
                // iteration over a list that has just been modified.
                for (MangaCategoryAdapter.ViewCategoryItem viewItem : categories) {
                    if (viewItem.object == value) {
                        viewItem.adapter.clear();
                        categories.remove(viewItem);
                        break;
                    }
                }

                mAdapter.notifyDataSetChanged();
                mTitleIndicator.notifyDataSetChanged();
            }

            @Override
            public void notifyChange() {
                refreshMangas();
            }

            @Override
            public void reorderCategory(int oldIndex, int newIndex) {
                for (CategoryItem c : app.globalData.categories) {
                    if (c != app.globalData.homeCategory)
                        app.DBAdapter.insertCategory(c);
                }

                categories.add(newIndex, categories.remove(oldIndex));

                mAdapter.notifyDataSetChanged();
                mTitleIndicator.notifyDataSetChanged();
            }
        };
        loadCategories();
    }

    /**
     * The global list is emptied from the end so indices stay valid during removal; each removal
     * fires removeCategory. Home is added first, so it is always page 0. The loader's result is
     * used as the default page, and a negative value marks home as default and selects page 0. Any
     * index outside the list leaves the current page unchanged. Links are reloaded before the
     * final refresh, which depends on them.
     */
    private void loadCategories() {
        for (int i=app.globalData.categories.size()-1;i>=0;i--)
            app.globalData.categories.removeCategory(app.globalData.categories.get(i));

        categories.clear();
        mAdapter.notifyDataSetChanged();
        mTitleIndicator.notifyDataSetChanged();

        app.globalData.categories.addCategory(app.globalData.homeCategory);
        mAdapter.notifyDataSetChanged();
        mTitleIndicator.notifyDataSetChanged();

        int defaultNum = CategoryItem.loadItemsFromDb(app);
        if (defaultNum<0) {
            app.globalData.homeCategory.setIsDefault(true);
            defaultNum = 0;
        }

        if( defaultNum >= 0 && defaultNum < app.globalData.categories.size())
        {
            mTitleIndicator.setCurrentItem(defaultNum);

            Log.i(TAG, "Set default screen " + defaultNum);
        }

        app.globalData.linksToCategories.clear();
        LinkCategory.loadItemsFromDb(app, app.globalData.linksToCategories, Long.MAX_VALUE);
        refreshMangas();
    }

    /**
     * A grid is built only when the item has no view yet. An adapter that is passed in is reused
     * and must be a MangaShelveAdapter. Otherwise a new one wraps item.items, the same list
     * refreshMangas fills. The classic preference selects shelf-style grids. A tap selects the
     * manga in group mode and opens it otherwise.
     */
    private void addCategoryToWorkspace(MangaCategoryAdapter.ViewCategoryItem item, View v, ArrayAdapter<MangaItem> adapter) {
        if (v==null) {
            if (adapter==null)
                adapter = new MangaShelveAdapter(mActivity, item.items, mImageFetcher);

            final MangaShelveAdapter magasAdapter = (MangaShelveAdapter) adapter;

            final GridView grid;
            if (MangaShelveAdapter.PrefLibraryClassic) {
                grid = new MangaShelves(mActivity);
            } else {
                grid = new GridView(mActivity);
                grid.setBackgroundResource(R.color.design_color2);
            }

            recalcGridLayout(magasAdapter, grid);

            grid.setAdapter(adapter);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    //noinspection unchecked
                    MangaItem manga = ((MangaShelveAdapter) adapterView.getAdapter()).getItem(position);
                    if (contextMenu.getIsGroupSelectMode()) {
                        contextMenu.selectManga(manga);
                    } else {
                        MangaHostActivity.openManga(mActivity, manga.id, manga.Title, view);
                    }

                }
            });
            grid.setOnItemLongClickListener(onMangaLongClickListener);
            v = grid;
        }

        item.rootView = v;
        item.adapter = adapter;
    }

    /**
     * The listener stays attached, so columns are recomputed on every layout pass, such as after
     * rotation. Only non-classic grids take the computed item size.
     */
    private void recalcGridLayout(final MangaShelveAdapter magasAdapter, final GridView grid) {
        grid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int childSize = LibraryFragment.onGridLayout(mActivity, grid);
                if (!MangaShelveAdapter.PrefLibraryClassic)
                    magasAdapter.setItemSize(childSize);
            }
        });
    }

    public int getPageIndex() {
        return mTitleIndicator.getCurrentItem();
    }

    /**
     * Example: measured width 1080 px with 16 px padding per side gives 1048. densityDpi 480 gives
     * density 3, so the width is about 349 dp. In Small mode this is 349/120 ≈ 2.9, which rounds
     * to 3 columns and a child size of 349. In the other mode it is 349/200 ≈ 1.7, giving 2
     * columns. There are never fewer than 2 columns. Before measurement the width is 0, so 1 is
     * returned and the column count is left as is. Zero left list padding is replaced by
     * tile_padding on every side.
     */
    public static int onGridLayout(Activity activity, GridView grid) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int dpiX = dm.densityDpi;

        int paddingLeft = grid.getListPaddingLeft();
        int paddingRight = grid.getListPaddingRight();
        if (paddingLeft == 0) {
            paddingLeft = (int)activity.getResources().getDimension(R.dimen.tile_padding);
            grid.setPadding(paddingLeft, paddingLeft, paddingLeft, paddingLeft);
            paddingRight = paddingLeft;
        }

        final int childSize;
        final int measuredWidth = grid.getMeasuredWidth();
        if (measuredWidth == 0) {
            childSize = 1;
        } else {
            float width = measuredWidth - paddingLeft - paddingRight;
            float density = dpiX / 160f;
            float dp = (width / density);
            float c = dp / (MangaShelveAdapter.CoverMode == MangaShelveAdapter.CoverModeKind.Small ? 120 : 200);
            int colCount = Math.round(c);
            if (colCount<2) colCount = 2;

            childSize = (int)width / colCount;

            grid.setNumColumns(colCount);
        }
        return childSize;
    }

    /**
     * A null argument rebuilds all page contents. A Syncer argument only redraws the existing
     * items.
     */
    private Observer libraryObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            if ( o == null) {
                refreshMangas();
            } else if (o instanceof GlobalDataHelper.Syncer) {
                categoriesDataSetChanged();
            }
        }
    };
}
