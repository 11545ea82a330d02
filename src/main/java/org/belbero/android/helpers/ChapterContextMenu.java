/*
 * Shows an icon context menu for one chapter and carries out the chosen action. The actions are
 * download or delete, toggle read, mark chapters up to this one as read, like, bookmark, share, or
 * open in a browser. show() must run first, because it stores the manga and chapter the selection
 * listener acts on and retitles the download, read and bookmark items to match the chapter.
 * Actions that change chapter data then tell the caller's OnDataSetChangedListener to refresh.
 */
package org.belbero.android.helpers;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import org.belbero.android.ApplicationEx;
import org.belbero.android.DownloadService;
import org.belbero.android.R;
import org.belbero.android.fragments.ChaptersFragment;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.ServiceTask;
import org.welvovan.common.AppUtils;
import org.welvovan.common.ShareUtils;

import yuku.iconcontextmenu.IconContextMenu;

public class ChapterContextMenu extends IconContextMenu {

    final FragmentActivity activity;
    final Menu menu;
    final ApplicationEx app;
    final MenuItem download;
    final MenuItem read;
    final MenuItem readPrevs;
    final MenuItem bookmark;
    final MenuItem share;
    final MenuItem browse;
    final OnDataSetChangedListener listener;
    /**
     * May be null; the handlers then look the manga up by the chapter's mangaId.
     */
    MangaItem currentManga;
    ChapterItem currentChapter;
    /**
     * Background worker for marking earlier chapters, kept so a new request is ignored while it is
     * RUNNING.
     */
    private ChaptersFragment.ActionWorker mActionWorker;
    IconContextItemSelectedListener onItemSelectedListened = new IconContextMenu.IconContextItemSelectedListener() {
        @Override
        public void onIconContextItemSelected(MenuItem item, final Object tag) {
            // Captured at selection time, so the delete confirmation callback uses this chapter
            // even if show() is later called for another one.
            final ChapterItem chapter = currentChapter;

            switch (item.getItemId()) {
                case R.id.mi_download:
                    // If no manga can be found, neither delete nor download happens.
                    final MangaItem manga = currentManga == null? app.globalData.getMangaById(chapter.mangaId): currentManga;
                    if (manga != null) {
                        // A downloaded chapter is deleted only after the user confirms; otherwise
                        // a download task for it is handed to DownloadService.
                        if (chapter.isDownloaded)
                            AppUtils.showYesNoDialog(activity, activity.getString(R.string.app_name), activity.getString(R.string.msg_delete_chapter), null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // After removal, observers of chapter data are
                                            // notified and the chapter row is written back to the
                                            // database before the list refreshes.
                                            chapter.remove(manga.parserId);
                                            app.globalData.chaptersDataObservable.setChanged();
                                            app.globalData.chaptersDataObservable.notifyObservers();
                                            app.DBAdapter.insertChapter(chapter, chapter.mangaId);
                                            listener.notifyDataSetChanged();
                                        }
                                    }, null);
                        else {
                            DownloadService.startDownloading(activity, new ServiceTask(manga, chapter));
                            listener.notifyDataSetChanged();
                        }
                    }

                    break;

                case R.id.mi_set_read:
                    // Passes the inverse of the current flag, so the same item marks read or
                    // unread.
                    app.globalData.setReadChapterAndSync(null, chapter, !chapter.isRead);
                    listener.notifyDataSetChanged();
                    break;

                case R.id.mi_set_read_prevs:
                    if (mActionWorker != null && mActionWorker.getStatus() == AsyncTask.Status.RUNNING) {
                        break;
                    }

                    final MangaItem mangaItem =  currentManga == null? app.globalData.getMangaById(chapter.mangaId): currentManga;
                    if (mangaItem != null) {
                        ArrayList<ChapterItem> list = new ArrayList<ChapterItem>();
                        // Collects chapters from the start of Chapters up to and including the
                        // chosen one. For example, with [c0, c1, c2, c3] and c2 chosen, the list
                        // is [c0, c1, c2]. If the id never matches, every chapter is collected.
                        for (int i = 0; i < mangaItem.Chapters.size(); i++) {
                            ChapterItem ch = (ChapterItem) mangaItem.Chapters.get(i);
                            list.add(ch);
                            if (ch.id.equals(chapter.id)) {
                                break;
                            }
                        }
                        mActionWorker = new ChaptersFragment.ActionWorker(app, mangaItem, list) {
                            @Override
                            public void onFinish(ArrayList<ChapterItem> result) {
                                for (ChapterItem ch : list)
                                    app.globalData.setChapter(ch, (char) 1);
                                // Manga-level figures are recalculated once after all chapters are
                                // updated, then the list refreshes.
                                app.globalData.calcManga(mangaItem);
                                listener.notifyDataSetChanged();
                            }
                        };
                        mActionWorker.execute(R.id.mi_set_read);
                    }
                    break;

                case R.id.mi_like:
                    app.socialSync.asyncShare(null, currentManga == null? app.globalData.getMangaById(chapter.mangaId): currentManga, chapter, null);
                    break;

                case R.id.mi_bookmark:
                    // Toggles the bookmark and stores the chapter in the database right away.
                    chapter.setBookmark(!chapter.isBookmark);
                    app.DBAdapter.insertChapter(chapter, chapter.mangaId);
                    listener.notifyDataSetChanged();
                    break;

                case R.id.mi_share:
                	// The shared text is the chapter title and its linkDir, separated by a space.
                	ShareUtils.ShareMessage(activity, activity.getString(R.string.title_share), "", chapter.title + " " + chapter.linkDir, PrefsStoreHelper.PrefSocialTag);
                    break;

                case R.id.mi_browse:
                    AppUtils.BrowseUrl(activity, chapter.linkDir);
                    break;

                default:
                    break;
            }
        }
    };

    public ChapterContextMenu(final FragmentActivity activity, boolean readPrevs, OnDataSetChangedListener listener) {
        super(activity, R.menu.chapter_context);
        this.activity = activity;
        app = (ApplicationEx) activity.getApplication();
        menu = getMenu();
        this.listener = listener;

        this.download = menu.findItem(R.id.mi_download);
        this.read = menu.findItem(R.id.mi_set_read);
        this.readPrevs = menu.findItem(R.id.mi_set_read_prevs);
        this.bookmark = menu.findItem(R.id.mi_bookmark);
        this.share = menu.findItem(R.id.mi_share);
        this.browse = menu.findItem(R.id.mi_browse);
        // When readPrevs is false, the item is removed from the menu, so that action cannot be
        // picked.
        if (!readPrevs)
            menu.removeItem(R.id.mi_set_read_prevs);

        setOnIconContextItemSelectedListener(onItemSelectedListened);
    }

    /**
     * Must be called before a selection is handled; it stores the targets and sets the item titles
     * for this chapter's downloaded, read and bookmark state.
     */
    public void show(MangaItem manga, ChapterItem chapterItem) {
        currentManga = manga;
        currentChapter = chapterItem;

        if (chapterItem.isDownloaded)
            download.setTitle(R.string.menu_chapter_delete).setIcon(R.drawable.ic_delete);
        else
            download.setTitle(R.string.menu_chapter_download).setIcon(R.drawable.ic_download);
        read.setTitle(chapterItem.isRead ? R.string.menu_chapter_set_unread : R.string.menu_chapter_set_read);
        bookmark.setTitle(chapterItem.isBookmark ? R.string.menu_chapter_unbookmark : R.string.menu_chapter_bookmark);

        super.show();
    }

    /**
     * Implemented by the caller to refresh its view after an action changes chapter data.
     */
    public interface OnDataSetChangedListener {
        public void notifyDataSetChanged();
    }

}
