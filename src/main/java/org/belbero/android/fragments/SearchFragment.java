/*
 * Shows the app's public manga list, filtered by text typed into a search box that sits as the
 * list header, with a footer row that starts a global search. onCreate takes the application and
 * its image fetcher. onCreateView builds the header, the click handlers and the context menu, and
 * initCtrls then adds the footer and adapter and loads the list. The current text is kept in
 * filterString: the text watcher writes it, instance state saves it, and filterMangas and the
 * search actions read it. Changes to the global manga data reach the fragment through an observer,
 * which either reloads the list or just redraws it.
 */
package org.belbero.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.activity.AdvancedSearchActivity;
import org.belbero.android.activity.MangaHostActivity;
import org.belbero.android.activity.MangaInfoActivity;
import org.belbero.android.adapters.CatalogAdapter;
import org.belbero.android.adapters.MangaListAdapter;
import org.belbero.android.helpers.MangaContextMenu;
import org.belbero.android.items.MangaItem;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItems;

public class SearchFragment extends Fragment {

    /**
     * Bundle key under which filterString is saved in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String SEARCH_TEXT = "search_text";
    private static final String TAG = "SearchFragment";
    private FragmentActivity mActivity;
    private ApplicationEx mApp;
    private EditText mEdit;
    private ListView mList;
    private MangaListAdapter mAdapter;
    /**
     * initCtrls assigns this same list to mAdapter.mangas, so filterMangas refills it in place and
     * the adapter sees the new content without being rebuilt.
     */
    private ArrayList<MangaItem> mMangaList = new ArrayList<>();
    private ImageFetcher mImageFetcher;
    private CatalogAdapter.ViewHolder searchFooterHolder;
    public String filterString = "";
    private MangaContextMenu contextMenu;
    /**
     * beforeTextChanged records the old text so that onTextChanged re-filters only when the text
     * really differs. The comparison uses untrimmed strings, so going from "a" to "a " still
     * re-filters, with filterString staying "a".
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        String beforeStr = "";

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!beforeStr.equals(s.toString())) {
                filterString = s.toString().trim();
                filterMangas();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            beforeStr = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Registered only between onResume and onPause for the "open_slide_menu" action; when it
     * fires, it ends the context menu's group selection.
     */
    BroadcastReceiver contextMenuBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            contextMenu.finishSelection();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this.getActivity();

        mApp = (ApplicationEx) mActivity.getApplication();
        // This fetcher is flushed in onPause and closed in onDestroy.
        mImageFetcher = mApp.getImageFetcher(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the filter text saved before the view was last destroyed.
        if (savedInstanceState != null) {
            filterString = savedInstanceState.getString(SEARCH_TEXT);
        }
        View v = inflater.inflate(R.layout.search_fragm, null);
        assert v != null;
        final View headerView = View.inflate(getActivity(), R.layout.search_layout, null);
        mEdit = (EditText)headerView.findViewById(R.id.search_edit);
        mList = (ListView)v.findViewById(R.id.search_list);
        // The header takes list position 0, which is why the click handler subtracts one.
        mList.addHeaderView(headerView);
        mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean res = true;
                // The search key starts a global search with the trimmed filter text. Any other
                // action copies the edit text into the footer title and returns false, so the
                // default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    globalSearchManga(getActivity(), filterString);
                } else {
                    searchFooterHolder.title.setText(String.format("Search \"%s\"", mEdit.getText().toString().trim()));
                    res = false;
                }
                return res;
            }
        });
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
                // position 0 is the search header
                int i = pos - 1;
                // For an adapter holding 3 mangas, positions 1 to 3 map to items 0 to 2, and
                // position 4 gives i == 3, which is the footer row.
                if (i >= 0) {
                    if (i < mAdapter.getCount()) {
                        MangaItem manga = (MangaItem) mAdapter.getItem(i);
                        if (contextMenu.getIsGroupSelectMode())
                            contextMenu.selectManga(manga);
                        else {
                            MangaHostActivity.openManga(mActivity, manga.id, manga.Title, v);
                        }
                    } else {
                        // With an empty filter, the footer opens the advanced search screen
                        // instead of searching for nothing.
                        if (GlobalStringUtils.isEmpty(filterString)) {
                            startActivity(new Intent(mApp, AdvancedSearchActivity.class));
                        } else {
                            globalSearchManga(getActivity(), filterString);
                        }
                    }
                }
            }
        });
        // The menu's invalidate callback redraws the adapter, so changes it makes to mangas show
        // up in the list.
        contextMenu = new MangaContextMenu((ActionBarActivity) getActivity()) {
            @Override
            public void notifyMangaSetInvalidate() {
                mAdapter.notifyDataSetChanged();
            }
        };
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Header and footer views are added without data objects, so a long press on
                // either returns null here and the menu is not shown.
                Object obj = adapterView.getItemAtPosition(pos);

                if (obj == null)
                    return false;

                contextMenu.setInfo(obj);
                contextMenu.show();
                return true;
            }
        });
        initCtrls();
        // Paired with deleteObserver in onDestroyView, so each created view adds exactly one
        // observer.
        mApp.globalData.mangasDataObservable.addObserver(mangasObserver);
        return v;
    }

    /**
     * Text that matches the link pattern in AddFromLinkFragment is opened as a URI in the manga
     * info screen. Any other text starts a global search over the languages chosen in settings.
     */
    static public void globalSearchManga(Activity activity, String searchStr) {
        if (AddFromLinkFragment.belbeRoUrlPattern.matcher(searchStr).find()) {
            Intent mangaHostActivityIntent = new Intent(activity.getApplication(), MangaInfoActivity.class);
            mangaHostActivityIntent.setData(Uri.parse(searchStr));
            activity.startActivity(mangaHostActivityIntent);
        } else {
            ArrayList<String> langslist = new ArrayList<>();
            ArrayList<BaseMangaItem.MangaGenre> genres = new ArrayList<>();
            Collections.addAll(genres, BaseMangaItem.MangaGenre.values());
            AdvancedSearchActivity.fillLangsListFromSettings(langslist);
            AdvancedSearchActivity.openGlobalSearch(activity.getApplication(), activity, searchStr, "", "", langslist);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageFetcher.closeCache();
    }

    @Override
    public void onDestroyView() {
        mApp.globalData.mangasDataObservable.deleteObserver(mangasObserver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the fetcher run image tasks again after onPause stopped them early.
        mImageFetcher.setExitTasksEarly(false);
        mActivity.registerReceiver(contextMenuBroadcastReceiver, new IntentFilter("open_slide_menu"));
    }

    @Override
    public void onPause() {
        super.onPause();
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
        // Balances the registration in onResume, so the receiver is never left registered while
        // paused.
        mActivity.unregisterReceiver(contextMenuBroadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SEARCH_TEXT, filterString);
    }

    /**
     * Runs on every view creation. The adapter outlives the view, so the list is reloaded only the
     * first time, when the adapter is built. The header, footer and text watcher are attached anew
     * to each freshly inflated view.
     */
    void initCtrls() {
        boolean isNeedReload = false;

        mEdit.setFocusable(false);
        mEdit.setFocusableInTouchMode(true);
        mEdit.addTextChangedListener(mTextWatcher);

        if (mAdapter == null) {
            // The adapter starts with an empty list, and its mangas field is then pointed at the
            // shared mMangaList.
            mAdapter  = new MangaListAdapter(mActivity, new ArrayList<MangaItem>(), mImageFetcher);
            mAdapter.mangas = mMangaList;
            isNeedReload = true;
        }
        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = layoutInflater.inflate(R.layout.catalog_row, null);
        searchFooterHolder = new CatalogAdapter.ViewHolder();
        assert convertView != null;
        searchFooterHolder.layout = (ViewGroup)convertView.findViewById(R.id.catalog_row_layout);
        searchFooterHolder.title = (TextView)convertView.findViewById(R.id.catalog_text);
        searchFooterHolder.lang = (TextView)convertView.findViewById(R.id.catalog_lang);
        searchFooterHolder.link = (TextView)convertView.findViewById(R.id.catalog_link);
        searchFooterHolder.logo = (ImageView)convertView.findViewById(R.id.catalog_img);
        // The footer is a catalog row filled in by hand to act as the global search button.
        searchFooterHolder.title.setText(getString(R.string.global_search));
        searchFooterHolder.lang.setText("");
        searchFooterHolder.layout.setBackgroundColor(Color.WHITE);
        searchFooterHolder.link.setText(getString(R.string.cap_global_search_text));
        searchFooterHolder.logo.setImageResource(R.drawable.ic_search);

        convertView.setBackgroundResource(R.drawable.button_tools_back);

        // The footer is added before setAdapter, which keeps it working on platform versions that
        // require that order.
        mList.addFooterView(convertView);
        mList.setAdapter(mAdapter);

        // When an existing adapter is reused, the list it already holds is kept and no reload
        // happens.
        if (isNeedReload)
            filterMangas();
    }

    /**
     * Refills the shared list from global data, sorts it with the manga comparator, applies the
     * adapter's filter with the current text, and then redraws. It does nothing until initCtrls
     * has created the adapter.
     */
    public void filterMangas() {
        if (mAdapter != null) {
            mMangaList.clear();
            mApp.globalData.getPublicMangaList(mMangaList);
            Collections.sort(mMangaList, new MangaItems.MangaComparator());
            mAdapter.getFilter().filter(filterString);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Null data is handled as a change to the whole set and causes a full reload and re-filter.
     * Any other value only redraws the rows already shown.
     */
    Observer mangasObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data == null)
                filterMangas();
            else
                mAdapter.notifyDataSetChanged();
        }
    };

}
