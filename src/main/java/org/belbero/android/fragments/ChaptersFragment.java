package org.belbero.android.fragments;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.belbero.android.ApplicationEx;
import org.belbero.android.DownloadService;
import org.belbero.android.R;
import org.belbero.android.activity.DownloadQueueActivity;
import org.belbero.android.activity.WatchActivity;
import org.belbero.android.adapters.ChaptersAdapter;
import org.belbero.android.cloud.AsyncHelper;
import org.belbero.android.cloud.BelbeRoSync;
import org.belbero.android.helpers.ChapterContextMenu;
import org.belbero.android.helpers.ComplainHelper;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.ServiceTask;
import org.belbero.android.items.helper.MangaItemHelper;
import org.welvovan.common.AppUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.parser.BrowserParser;
import org.welvovan.mangawatchman.parser.ParserClass;

public class ChaptersFragment extends BaseMangaFragment {
    public static final int MENU_ITEM_SET_UNREAD = 0x08;

    private static String TAG = "ChaptersActivity";
    // pref datas
    private boolean mSortDown = false;
    private boolean mUnread = false;
    private boolean mRead = false;
    private boolean mDownloaded = false;
    private boolean mBookmarked = false;
    private String mFilterString = "";

    // view
    private View mContentView;
    private PullToRefreshListView mListChapters;
    private CheckBox mCheckUnread;
    private CheckBox mCheckRead;
    private CheckBox mCheckDownloaded;
    private CheckBox mCheckBookmarked;
    private EditText mEditFilter;
    private ImageButton mBtnSort;
    // controllers

    private ChaptersAdapter mListAdapter;

    private RefreshingAsyncTask mRefresher;
    private ActionWorker mActionWorker;
    private ActionMode actionMode;

    ChapterContextMenu chapterContextMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mContentView = inflater.inflate(R.layout.chapters_fragm, null);
        assert mContentView != null;
        mContentView.setDrawingCacheEnabled(false);
        initCtrl();

        return mContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initContextMenu();
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroy");

        mListChapters = null;

        if (mRefresher != null && mRefresher.getStatus() == AsyncTask.Status.RUNNING)
            mRefresher.cancel(true);
        mRefresher = null;

        if (mManga != null) {
            MangaItem manga = mApp.globalData.getMangaById(mManga.id);

            if (manga != null)
                manga.setPrefs(mSortDown, mUnread, mRead, mDownloaded, mBookmarked);
            mManga.setPrefs(mSortDown, mUnread, mRead, mDownloaded, mBookmarked);
            new AsyncTask<MangaItem, Void, Void>() {
                @Override
                protected Void doInBackground(MangaItem... params) {
                    mApp.DBAdapter.insertManga(params[0]);
                    return null;
                }
            }.execute(mManga);
            mManga = null;
        }
    }

    @Override
    public void onResume() {
        mActivity.registerReceiver(mRecieverDownloaded, intentFilter);
        filterChapters();

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivity.unregisterReceiver(mRecieverDownloaded);
    }

    @Override
    public void loadManga(MangaItem manga) {
        super.loadManga(manga);

        mSortDown = mManga.prefSortDown;
        mUnread = mManga.prefUnread;
        mRead = mManga.prefRead;
        mDownloaded = mManga.prefDownloaded;
        mBookmarked = mManga.prefBookmarks;

        mCheckUnread.setChecked(mManga.prefUnread);
        mCheckRead.setChecked(mManga.prefRead);
        mCheckDownloaded.setChecked(mManga.prefDownloaded);
        mCheckBookmarked.setChecked(mManga.prefBookmarks);

        mListAdapter.mChapters = manga.Chapters;
        for (int i = 0; i < manga.Chapters.size(); i++) {
            ChapterItem chItem = (ChapterItem) manga.Chapters.get(i);
            mListAdapter.add(chItem);
        }

        syncFilters();
    }

    static class WrapFunction {
        @TargetApi(11)
        public static void setSearchView(final ChaptersFragment activity, Menu menu) {
            MenuItem item = menu.findItem(R.id.mi_chapter_search);
            if (item != null) {
                SearchView searchView = (SearchView) item.getActionView();
                if (searchView != null)
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            activity.mFilterString = newText;
                            activity.filterChapters();
                            return true;
                        }
                    });
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chapters_menu, menu);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            WrapFunction.setSearchView(ChaptersFragment.this, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;

        switch (item.getItemId()) {
            case R.id.mi_chapter_search:
                onSearch();
                res = true;
                break;

            case R.id.mi_chapters_refresh:
                refreshProc(false);
                res = true;
                break;

            case R.id.mi_select_all:
                for (int i = 0; i < mListAdapter.getCount(); i++) {
                    ChapterItem chapterItem = mListAdapter.getItem(i);
                    addItemInGroup(chapterItem);
                }

                res = true;
                break;

            case R.id.mi_download_one_chapter:
                downloadNext(1);
                res = true;
                break;

            case R.id.mi_download_two_chapters:
                downloadNext(2);
                res = true;
                break;

            case R.id.mi_download_three_chapters:
                downloadNext(3);
                res = true;
                break;

            case R.id.mi_download_five_chapters:
                downloadNext(5);
                res = true;
                break;

            case R.id.mi_download_ten_chapters:
                downloadNext(10);
                res = true;
                break;

            case R.id.mi_download_all_chapters:
                downloadNext(1000);
                res = true;
                break;

            case R.id.mi_complain:
                if (!mApp.mw7sync.isAuth()) {
                    Toast.makeText(mApp.getApplicationContext(), "Anonymous report forbidden!", Toast.LENGTH_LONG).show();
                    res = true;
                    break;
                }

                if (mManga != null) {
                    ParserClass parserClass = mApp.Parsers.getParserByLocalId(mManga.parserId);

                    if (parserClass != null && parserClass.canSync && !(parserClass instanceof BrowserParser)) {

                        final ApplicationEx app = mApp;
                        final String mhash = mManga.mhash;
                        final ComplainHelper.ComplainViewHolder holder = new ComplainHelper.ComplainViewHolder(mActivity);

                        AppUtils.showYesNoDialog(mActivity,
                                app.getString(R.string.complain),
                                app.getString(R.string.dlg_complain_text),
                                holder.view,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        BelbeRoSync.asyncCall(new AsyncHelper.OnWork() {
                                            @Override
                                            public Object doWork() {
                                                return app.mw7sync.client.complainReport(
                                                        ComplainHelper.ComplainKind.manga,
                                                        holder.reason,
                                                        mhash,
                                                        holder.name(),
                                                        holder.email(),
                                                        holder.country(),
                                                        holder.message());
                                            }
                                        }, new AsyncHelper.OnWorkResult() {
                                            @Override
                                            public void onResult(Object result) {
                                                if (result != null) {
                                                    Toast.makeText(app.getApplicationContext(),
                                                            "Your complain was send #" + result.toString(),
                                                            Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(app.getApplicationContext(), "Some kind error! Please try later.", Toast.LENGTH_LONG).show();
                                                }

                                            }
                                        });
                                    }
                                },
                                null);

                        res = true;
                    } else {
                        Toast.makeText(mApp.getApplicationContext(), "You can't report on your own content!", Toast.LENGTH_LONG).show();
                        res = true;
                    }
                }
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    private void downloadNext(int count) {
        int n = 0;

        for (int i = 0; i < mManga.Chapters.size() && n < count; i++) {
            ChapterItem chItem = (ChapterItem) mManga.Chapters.get(i);

            if (!chItem.isRead && !DownloadService.isChapterDownloading(chItem.id) && !chItem.checkDownload(mManga.parserId)) {
                downloadChapter(chItem, false);
                n += 1;
            }
        }

        filterChapters();
    }

    void initCtrl() {
        mListChapters = (PullToRefreshListView) mContentView.findViewById(R.id.lv_chapters);
        mEditFilter = (EditText) mContentView.findViewById(R.id.ed_filter_chapters);
        mBtnSort = (ImageButton) mContentView.findViewById(R.id.btn_sorting);
        mCheckUnread = (CheckBox) mContentView.findViewById(R.id.checked_unreaded);
        mCheckRead = (CheckBox) mContentView.findViewById(R.id.checked_readed);
        mCheckDownloaded = (CheckBox) mContentView.findViewById(R.id.checked_downloaded);
        mCheckBookmarked = (CheckBox) mContentView.findViewById(R.id.checked_bookmarked);

        mListAdapter = new ChaptersAdapter(mActivity, new ArrayList<ChapterItem>());

        mListChapters.getAdapterView().setAdapter(mListAdapter);
        mListChapters.getAdapterView().setFastScrollEnabled(true);

        mListChapters.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            public void onRefresh() {
                refreshProc(true);
            }
        });

        mListAdapter.doClick = onButtonClick;
        mListAdapter.doChapterClick = onChapterClick;
        mListAdapter.doChapterLongClick = onChapterLongClick;
        mListAdapter.doCheckClickChapterListener = onCheckChapterListener;

        mEditFilter.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mFilterString = s.toString();
                filterChapters();
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        mCheckUnread.setOnClickListener(onCheckClickListener);
        mCheckRead.setOnClickListener(onCheckClickListener);
        mCheckDownloaded.setOnClickListener(onCheckClickListener);
        mCheckBookmarked.setOnClickListener(onCheckClickListener);

        mBtnSort.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mSortDown = !mSortDown;
                syncFilters();
            }
        });
        mBtnSort.setImageResource(mSortDown ? R.drawable.ic_up : R.drawable.ic_down);
        mListAdapter.setSortDown(mSortDown);

        mCheckUnread.setChecked(mUnread);
        mCheckRead.setChecked(mRead);
        mCheckDownloaded.setChecked(mDownloaded);
        mCheckBookmarked.setChecked(mBookmarked);
    }

    void initContextMenu() {
        chapterContextMenu = new ChapterContextMenu(getActivity(), true, new ChapterContextMenu.OnDataSetChangedListener() {
            @Override
            public void notifyDataSetChanged() {
                filterChapters();
            }
        });
    }

    private void onSearch() {
        int vis = mEditFilter.getVisibility();

        vis = (vis == View.VISIBLE) ? View.GONE : View.VISIBLE;
        mEditFilter.setVisibility(vis);

        if (vis == View.GONE) {
            mFilterString = "";
            mListChapters.requestFocus();
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mListChapters.getWindowToken(), 0);
        } else
            mFilterString = mEditFilter.getText().toString();

        filterChapters();
    }

    @SuppressWarnings("deprecation")
    private void refreshProc(boolean pullToRefresh) {
        if (mManga != null) {
            if (mRefresher == null || mRefresher.getStatus() == AsyncTask.Status.FINISHED) {
                mRefresher = new RefreshingAsyncTask(pullToRefresh, mManga);
                mRefresher.start();
            }
        }
    }

    private void filterChapters() {
        if (mListAdapter == null || mManga == null)
            return;

        for (int i = 0; i < mListAdapter.getCount(); i++) {
            ChapterItem chItem = mListAdapter.getItem(i);
            chItem.checkDownload(mManga.parserId);
        }

        mListAdapter.getFilter().filter(mFilterString);
        mListAdapter.notifyDataSetChanged();
    }

    void addItemInGroup(ChapterItem value) {
        startGroupIfNeeded();

        if (!mListAdapter.groupItems.contains(value))
            mListAdapter.groupItems.add(value);

        refreshGroup();
    }

    void removeFromGroup(ChapterItem value) {
        if (mListAdapter.groupItems.contains(value))
            mListAdapter.groupItems.remove(value);

        refreshGroup();
        stopGroupIfNeeded();
    }

    void startGroupIfNeeded() {
        ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();
        if (actionMode == null) {
            actionMode =
                    actionBarActivity.startSupportActionMode(new ActionMode.Callback() {
                        @Override
                        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                            menu.add(Menu.NONE, R.id.mi_download, Menu.NONE, R.string.menu_chapter_download).setIcon(R.drawable.ic_download);
                            menu.add(Menu.NONE, R.id.mi_delete, Menu.NONE, R.string.menu_chapter_delete).setIcon(R.drawable.ic_delete);
                            menu.add(Menu.NONE, R.id.mi_set_read, Menu.NONE, R.string.menu_chapter_set_read).setIcon(R.drawable.ic_check);
                            menu.add(Menu.NONE, MENU_ITEM_SET_UNREAD, Menu.NONE, R.string.menu_chapter_set_unread).setIcon(R.drawable.ic_uncheck);
                            return true;
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                            return false;
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
                            if (mActionWorker == null || mActionWorker.getStatus() != AsyncTask.Status.RUNNING) {

                                ArrayList<ChapterItem> list = new ArrayList<>();
                                list.addAll(mListAdapter.groupItems);

                                if (!mSortDown)
                                    Collections.reverse(list);

                                mActionWorker = new ActionWorker(mApp, mManga, list) {

                                    public void onFinish(ArrayList<ChapterItem> res) {
                                        if (mManga != null) {
                                            mApp.globalData.calcManga(mManga);

                                            if (!isDetached()) {
                                                mListAdapter.groupItems.clear();
                                                filterChapters();
                                            }
                                        }
                                    }
                                };
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                    mActionWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getItemId());
                                else
                                    mActionWorker.execute(item.getItemId());

                                actionMode.finish();
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode mode) {
                            mListAdapter.groupItems.clear();
                            filterChapters();
                            actionMode = null;
                        }
                    });
        }
        mListAdapter.notifyDataSetChanged();
    }

    void stopGroupIfNeeded() {
        if (mListAdapter.groupItems.size() == 0) {
            if (actionMode != null) {
                actionMode.finish();
            }
            actionMode = null;
        }
    }

    void refreshGroup() {
        if (actionMode != null) {
            String s = String.format(Locale.US, "Selected: %d", mListAdapter.groupItems.size());
            actionMode.setTitle(s);
        }
        mListAdapter.notifyDataSetChanged();
    }

    void syncFilters() {
        mBtnSort.setImageResource(mSortDown ? R.drawable.ic_up : R.drawable.ic_down);
        mListAdapter.setSortDown(mSortDown);
        mListAdapter.setFilterUnread(mUnread);
        mListAdapter.setFilterRead(mRead);
        mListAdapter.setFilterDownloaded(mDownloaded);
        mListAdapter.setFilterBookmarked(mBookmarked);

        filterChapters();
    }

    void readChapter(ChapterItem chapter) {
        WatchActivity.readThisChapter(mActivity, mManga, chapter);
    }

    void downloadChapter(ChapterItem chapter, boolean refresh) {
        DownloadService.startDownloading(mActivity, new ServiceTask(mManga, chapter));
        if (refresh)
            filterChapters();
    }

    void deleteChapter(final ChapterItem chapter) {
        AppUtils.showYesNoDialog(mActivity,
                getString(R.string.app_name),
                getString(R.string.msg_delete_chapter),
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        chapter.remove(mManga.parserId);
                        mApp.DBAdapter.insertChapter(chapter, chapter.mangaId);
                        mApp.globalData.setChapter(chapter, ChapterItem.KEY_SET_DOWNLOAD);
                        filterChapters();
                    }
                }, null
        );
    }

    View.OnClickListener onCheckClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CheckBox buttonView = (CheckBox) view;
            boolean isChecked = buttonView.isChecked();
            if (buttonView == mCheckUnread)
                mUnread = isChecked;
            else if (buttonView == mCheckRead)
                mRead = isChecked;
            else if (buttonView == mCheckDownloaded)
                mDownloaded = isChecked;
            else if (buttonView == mCheckBookmarked)
                mBookmarked = isChecked;

            syncFilters();
        }
    };

    View.OnClickListener onCheckChapterListener = new View.OnClickListener() {
        public void onClick(View view) {
            boolean isChecked = ((CheckBox) view).isChecked();
            ChapterItem chapterItem = (ChapterItem) view.getTag();
            if (isChecked)
                addItemInGroup(chapterItem);
            else
                removeFromGroup(chapterItem);
        }
    };

    View.OnClickListener onChapterClick = new View.OnClickListener() {
        public void onClick(View v) {
            ChaptersAdapter.ViewHolder holder = (ChaptersAdapter.ViewHolder) v.getTag();
            ChapterItem chapter = holder.chapter;
            readChapter(chapter);
        }
    };

    View.OnLongClickListener onChapterLongClick = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            ChapterItem chItem = ((ChaptersAdapter.ViewHolder) v.getTag()).chapter;
            chapterContextMenu.setInfo(chItem);
            chapterContextMenu.show(mManga, chItem);
            return true;
        }
    };

    View.OnClickListener onButtonClick = new View.OnClickListener() {
        public void onClick(View v) {
            ChapterItem chapter = (ChapterItem) v.getTag();

            switch (v.getId()) {
                case R.id.bt_chapter_download:
                    downloadChapter(chapter, true);
                    break;

                case R.id.bt_chapter_downloading:
                    startActivity(new Intent(mApp.getApplicationContext(), DownloadQueueActivity.class));
                    break;

                case R.id.bt_chapter_delete:
                    deleteChapter(chapter);
                    break;
            }
        }
    };

    final IntentFilter intentFilter = new IntentFilter("DOWNLOAD_FINISH");
    final BroadcastReceiver mRecieverDownloaded = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isLoaded && mManga != null) {
                MangaItemHelper.loadChaptersDB(mManga, mApp.DBAdapter, false);
                filterChapters();
            }
        }
    };

    private class RefreshingAsyncTask extends AsyncTask<Void, Integer, Boolean> {
        boolean mPullToRefresh = false;
        final MangaItem manga = new MangaItem();
        final ArrayList<BaseChapterItem> newChapters = new ArrayList<>();


        public RefreshingAsyncTask(boolean pullToRefresh, MangaItem manga) {
            this.mPullToRefresh = pullToRefresh;

            this.manga.assign(manga);
            this.manga.Chapters.clear();
            this.manga.Chapters.addAll(manga.Chapters);
        }

        public void start() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                mRefresher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                mRefresher.execute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            publishProgress(0);

            ParserClass parser = mApp.Parsers.getParserByLocalId(manga.parserId);

            if (parser != null) {
                if (MangaItemHelper.getMangaComplete(parser, manga, mApp.DBAdapter)) {
                    manga.calc();

                    for (BaseChapterItem chapterItem : manga.Chapters) {
                        if (chapterItem.id == Long.MAX_VALUE)
                            newChapters.add(chapterItem);
                    }

                    mApp.DBAdapter.insertManga(manga);
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (mListChapters != null)
                mListChapters.onRefreshComplete();

            if (result) {
                mManga.Chapters.clear();
                mManga.Chapters.addAll(manga.Chapters);
                mApp.globalData.addRecent(newChapters);
                mApp.globalData.setManga(mManga, MangaItem.KEY_SET_UPDATE);

                mListAdapter.clear();
                for (int i = 0; i < mManga.Chapters.size(); i++) {
                    ChapterItem chItem = (ChapterItem) mManga.Chapters.get(i);
                    mListAdapter.add(chItem);
                }

                filterChapters();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mListChapters != null)
                mListChapters.onRefreshComplete();
        }
    }

    public abstract static class ActionWorker extends AsyncTask<Integer, Long, ArrayList<ChapterItem>> {
        int action;
        ArrayList<ChapterItem> list;
        ApplicationEx app;
        MangaItem manga;

        public ActionWorker(ApplicationEx app, MangaItem manga, ArrayList<ChapterItem> list) {
            super();
            this.list = list;
            this.app = app;
            this.manga = manga;
        }

        public abstract void onFinish(ArrayList<ChapterItem> result);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<ChapterItem> doInBackground(Integer... params) {
            ArrayList<ChapterItem> result = new ArrayList<>();

            action = params[0];
            JSONArray items = null;

            if (manga.dateLong > 0 && app.mw7sync.isAuth() && BelbeRoSync.PrefAllowReadedSync) {
                items = new JSONArray();
            }

            try {
                for (ChapterItem chItem : list) {
                    switch (action) {
                        case R.id.mi_delete:
                            chItem.remove(manga.parserId);
                            break;

                        case R.id.mi_download:
                            if (!chItem.isDownloaded)
                                DownloadService.startDownloading(app, new ServiceTask(manga, chItem));
                            break;

                        case R.id.mi_set_read:
                        case MENU_ITEM_SET_UNREAD:
                            chItem.setRead(action == R.id.mi_set_read);
                            if (items != null)
                                items.put(chItem.toJson().put("manga_link", manga.getMangaLink()));
                            break;
                    }
                }

                long lastdate = 0;
                if (items != null) {
                    lastdate = app.mw7sync.client.arrayReaded(items);
                }

                for (ChapterItem chItem : list) {
                    if (lastdate > 0) {
                        chItem.setDateLong(lastdate);
                    }
                    app.DBAdapter.insertChapter(chItem, chItem.mangaId);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<ChapterItem> result) {
            super.onPostExecute(result);
            onFinish(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            onFinish(null);
        }
    }
}
