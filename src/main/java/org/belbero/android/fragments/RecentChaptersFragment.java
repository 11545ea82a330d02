package org.belbero.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.belbero.android.DownloadService;
import org.belbero.android.R;
import org.belbero.android.activity.WatchActivity;
import org.belbero.android.adapters.ChaptersAdapter;
import org.belbero.android.adapters.RecentChaptersAdapter;
import org.belbero.android.helpers.ChapterContextMenu;
import org.belbero.android.helpers.PrefsStoreHelper;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.ServiceTask;
import org.welvovan.common.AppUtils;
import org.welvovan.mangawatchman.parser.ParserSDCard;

public class RecentChaptersFragment extends BaseMangaFragment {
    public final static String KEY_ALL_RECENT_CHAPTERS = "all_recent";
    private final static String TAG = "RecentChaptersFragment";
    private ListView mChapterList;
    LayoutInflater inflater;
    private RecentChaptersAdapter mAdapterUpdate;
    AdapterView.OnItemClickListener onUpdateItemClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int type = mAdapterUpdate.getItemViewType(position);
            if (type != RecentChaptersAdapter.TYPE_SECTION_HEADER) {
                ChapterItem chItem = (ChapterItem) mAdapterUpdate.getItem(position);
                readChapter(chItem);
            }
        }
    };
    ChapterContextMenu chapterContext;
    ActionMode actionMode;

    private boolean alreadyInMode = false;

    BroadcastReceiver downloadedReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("DOWNLOAD_FINISH".equals(action)) {
                long chapter_id = intent.getLongExtra("chapter_id", Long.MAX_VALUE);
                for (ChapterItem chapter : mApp.globalData.recentChapters) {
                    if (chapter.id == chapter_id) {
                        MangaItem manga = mApp.globalData.getMangaById(chapter.mangaId);
                        chapter.checkDownload(manga == null ? ParserSDCard.ID : manga.parserId);
                        mApp.globalData.setChapter(chapter, ChapterItem.KEY_SET_DOWNLOAD);
                        mAdapterUpdate.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    };

    DataSetObserver recentObserver = new DataSetObserver() {

        public void onChanged() {
            super.onChanged();
            updateRefresh();
        }
    };

    Observer dataObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            if (data == null) {
                updateRefresh();
            }
        }
    };

    View.OnClickListener chapterClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChapterItem ch_item = ((ChaptersAdapter.ViewHolder) v.getTag()).chapter;
            readChapter(ch_item);
        }
    };

    View.OnLongClickListener chapterLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            ChapterItem chItem = ((ChaptersAdapter.ViewHolder) v.getTag()).chapter;
            chapterContext.setInfo(chItem);
            chapterContext.show(null, chItem);
            return true;
        }
    };

    View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChapterItem chItem = (ChapterItem) v.getTag();
            switch (v.getId()) {
                case R.id.bt_chapter_download:
                    downloadChapter(chItem);
                    break;
                case R.id.bt_chapter_delete:
                    deleteChapter(chItem);
                    break;
            }
        }
    };
    View.OnClickListener onCheckChapterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isChecked = ((CheckBox) v).isChecked();
            ChapterItem item = (ChapterItem) v.getTag();
            if (isChecked) {
                addItemInGroup(item);
            } else {
                removeFromGroup(item);
            }
        }
    };

    public RecentChaptersFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d(TAG, "onCreate");
        this.inflater = inflater;
        View mContentView = inflater.inflate(R.layout.recieve_update_fragm, null);
        assert mContentView != null;
        mContentView.setDrawingCacheEnabled(false);
        mAdapterUpdate = new RecentChaptersAdapter(inflater);
        mChapterList = (ListView) mContentView.findViewById(android.R.id.list);
        mChapterList.setOnItemClickListener(onUpdateItemClick);
        initContextMenu();
        updateRefresh();
        mApp.globalData.mangasDataObservable.addObserver(dataObserver);
        mApp.globalData.recentDataSetObservable.registerObserver(recentObserver);
        mActivity.registerReceiver(downloadedReciever, new IntentFilter("DOWNLOAD_FINISH"));

        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(KEY_ALL_RECENT_CHAPTERS, false)) {
                loadManga(null);
            }
        }

        return mContentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroy");
        mApp.globalData.mangasDataObservable.deleteObserver(dataObserver);
        mApp.globalData.recentDataSetObservable.unregisterObserver(recentObserver);
        mActivity.unregisterReceiver(downloadedReciever);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void loadManga(MangaItem manga) {
        super.loadManga(manga);

        if (mChapterList != null)
            updateRefresh();
    }

    public class TaskReciever extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (isLoaded) {
                updateRefresh();
            }
        }
    }

    void addItemInGroup(ChapterItem value) {
        if (!mAdapterUpdate.containsInGroupItems(value)) {
            mAdapterUpdate.addInGroupItems(value);
        }
        refreshGroupStat();
    }

    void removeFromGroup(ChapterItem value) {
        if (mAdapterUpdate.containsInGroupItems(value)) {
            mAdapterUpdate.removeInGroupItems(value);
        }
        refreshGroupStat();
    }

    void refreshGroupStat() {
        ActionBarActivity supportActBar;
        if (getActivity() instanceof ActionBarActivity) {
            supportActBar = (ActionBarActivity) getActivity();
        } else if (getActivity().getParent() instanceof ActionBarActivity) {
            supportActBar = (ActionBarActivity) getActivity().getParent();
        } else {
            return;
        }

        boolean isGroupList = false;

        if (mAdapterUpdate.getCountGroupItems() > 0) {
            isGroupList = actionMode != null;
            if (isGroupList && !alreadyInMode) {
                actionMode.finish();
                actionMode = null;
                isGroupList = false;
            }
            if (!isGroupList) {
                actionMode = supportActBar.startSupportActionMode(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

                        menu.add(0, R.id.mi_download, 0, R.string.menu_chapter_download).setIcon(R.drawable.ic_download);
                        menu.add(0, R.id.mi_delete, 0, R.string.menu_chapter_delete).setIcon(R.drawable.ic_delete);

                        menu.add(0, R.id.mi_set_read, 0, R.string.menu_chapter_set_read).setIcon(R.drawable.ic_check);
                        menu.add(0, 8, 0, R.string.menu_chapter_set_unread).setIcon(R.drawable.ic_uncheck);
                        alreadyInMode = true;
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                        for (ChapterItem chItem : mAdapterUpdate.generateGroupItems()) {
                            switch (menuItem.getItemId()) {
                                case R.id.mi_download:
                                    downloadChapter(chItem);
                                    break;
                                case R.id.mi_delete: {
                                    MangaItem manga = mManga != null ? mManga : mApp.globalData.getMangaById(chItem.mangaId);
                                    if (manga != null)
                                        chItem.remove(manga.parserId);
                                    else
                                        chItem.remove(0L);
                                }
                                break;
                                case 8:
                                case R.id.mi_set_read:
                                    chItem.setRead(menuItem.getItemId() == R.id.mi_set_read);
                                    break;
                            }
                            mApp.DBAdapter.insertChapter(chItem, chItem.mangaId);
                            mApp.globalData.calcManga(chItem.mangaId.longValue());
                        }
                        mAdapterUpdate.clearGroupItems();
                        mAdapterUpdate.notifyDataSetChanged();
                        actionMode.finish();
                        return true;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode actionMode) {
                        mAdapterUpdate.clearGroupItems();
                        mAdapterUpdate.notifyDataSetChanged();
                        alreadyInMode = false;
                    }
                });
            }
        } else if (mAdapterUpdate.getCountGroupItems() == 0) {
            if (actionMode != null)
                actionMode.finish();
            actionMode = null;
        }

        String title = String.format(Locale.US, "Selected: %d", mAdapterUpdate.getCountGroupItems());
        if (actionMode != null)
            actionMode.setTitle(title);

        mAdapterUpdate.notifyDataSetChanged();
    }

    void initContextMenu() {
        chapterContext = new ChapterContextMenu(getActivity(), false, new ChapterContextMenu.OnDataSetChangedListener() {
            @Override
            public void notifyDataSetChanged() {
                if (mAdapterUpdate != null)
                    mAdapterUpdate.notifyDataSetChanged();
            }
        });
    }

    private void updateRefresh() {
        String sect = "";
        ArrayList<ChapterItem> sItems = null;
        mAdapterUpdate.clear();
        mChapterList.removeAllViewsInLayout();
        String string;
        for (ChapterItem chapter : mApp.globalData.recentChapters) {
            MangaItem manga = mApp.globalData.getMangaById(chapter.mangaId);
            if (manga == null || (!PrefsStoreHelper.PrefShowAdultContent && manga.Mature > 0))
                continue;
            if (DateUtils.isToday(chapter.date)) {
                string = getString(R.string.const_today);
            } else {
                string = DateUtils.formatDateTime(mActivity, chapter.date, DateUtils.FORMAT_SHOW_DATE);
            }
            if (!string.equals(sect)) {
                if (sItems != null) {
                    ChaptersAdapter chAdapter = new ChaptersAdapter(mActivity, sItems);
                    chAdapter.doChapterClick = chapterClick;
                    chAdapter.doChapterLongClick = chapterLongClick;
                    chAdapter.doCheckClickChapterListener = onCheckChapterListener;
                    chAdapter.doClick = onButtonClick;
                    chAdapter.showMangaTitle = true;
                    mAdapterUpdate.addSection(sect, chAdapter);
                }
                sItems = new ArrayList<>();
                sect = string;
            }
            if (sItems != null) {
                sItems.add(chapter);
            }
        }
        if (sItems != null) {
            ChaptersAdapter ch_adapter = new ChaptersAdapter(mActivity, sItems);
            ch_adapter.doChapterClick = chapterClick;
            ch_adapter.doChapterLongClick = chapterLongClick;
            ch_adapter.doCheckClickChapterListener = onCheckChapterListener;
            ch_adapter.doClick = onButtonClick;
            ch_adapter.showMangaTitle = true;
            mAdapterUpdate.addSection(sect, ch_adapter);
        }
        mChapterList.setAdapter(mAdapterUpdate);
        mChapterList.setVisibility(mAdapterUpdate.getCount() > 0 ? View.VISIBLE : View.GONE);
    }

    void readChapter(ChapterItem chItem) {
        MangaItem manga = mManga != null ? mManga : mApp.globalData.getMangaById(chItem.mangaId);
        WatchActivity.readThisChapter(mActivity, manga, chItem);
    }

    void downloadChapter(ChapterItem ch_item) {
        final MangaItem manga = mApp.globalData.getMangaById(ch_item.mangaId.longValue());
        final ServiceTask task = new ServiceTask(manga, ch_item);
        DownloadService.startDownloading(mActivity, task);
        mAdapterUpdate.notifyDataSetChanged();
    }

    void deleteChapter(final ChapterItem chapter) {
        AppUtils.showYesNoDialog(mActivity, getString(R.string.app_name), getString(R.string.msg_delete_chapter), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MangaItem manga = mManga != null ? mManga : mApp.globalData.getMangaById(chapter.mangaId);
                if (manga != null)
                    chapter.remove(manga.parserId);
                else
                    chapter.remove(0L);
                mApp.DBAdapter.insertChapter(chapter, chapter.mangaId);
                mApp.globalData.setChapter(chapter, ChapterItem.KEY_SET_DOWNLOAD);
                updateRefresh();
            }
        }, null);
    }
}
