/*
 * Builds the long-press menu for one manga and a multi-select action mode for the manga list, and
 * routes the chosen action to sharing, reading, cloud sync, category editing, downloading new
 * chapters, deleting, recoloring or moving folders. show() rebuilds the optional items from the
 * attached manga's state each time, and the listener reads that same manga back through getInfo().
 * In group selection, selectedMangas and groupMode stay in step: selectManga toggles a flag and
 * adds or removes the manga, and ending the mode clears every flag. Subclasses supply
 * notifyMangaSetInvalidate, which is called after each change the list must redraw. Downloads,
 * moves, deletes and database writes run on background tasks.
 */
package org.belbero.android.helpers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.belbero.android.ApplicationEx;
import org.belbero.android.DownloadService;
import org.belbero.android.R;
import org.belbero.android.activity.WatchActivity;
import org.belbero.android.cloud.AsyncHelper;
import org.belbero.android.cloud.BelbeRoSync;
import org.belbero.android.db.DBAdapter;
import org.belbero.android.fragments.CategoryEditDialog;
import org.belbero.android.fragments.ColorPickerDialog;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.ServiceTask;
import org.belbero.android.items.helper.MangaItemHelper;
import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.ShareUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.DropboxParser;
import org.welvovan.mangawatchman.parser.ParserSDCard;
import org.welvovan.mangawatchman.parser.YandexDiskParser;

import yuku.iconcontextmenu.IconContextMenu;

public abstract class MangaContextMenu extends IconContextMenu {
    final ApplicationEx app;
    final ActionBarActivity activity;
    final Menu menu;

    /**
     * References to items of the inflated menu; like, syncManga and downloadNew also act as
     * templates, so show() can remove them and re-add them with the same id, order and title.
     */
    MenuItem like;
    MenuItem continueRead;
    MenuItem delete;
    MenuItem changeCategories;
    MenuItem share;
    MenuItem syncManga;
    MenuItem downloadNew;


    public MangaContextMenu(ActionBarActivity activity) {
        super(activity, R.menu.manga_context);
        this.activity = activity;
        app = (ApplicationEx) activity.getApplication();

        // Captured once; show() edits this same menu on every call.
        menu = getMenu();

        like = menu.findItem(R.id.mi_like);
        continueRead = menu.findItem(R.id.mi_continue_read);
        delete = menu.findItem(R.id.mi_delete);
        changeCategories = menu.findItem(R.id.mi_change_categories);
        share = menu.findItem(R.id.mi_share);
        syncManga = menu.findItem(R.id.mi_sync_manga);
        downloadNew = menu.findItem(R.id.mi_download_new);

        setOnIconContextItemSelectedListener(onItemSelectedListener);
    }


    @Override
    public void show() {
        // The three conditional items are removed first so that repeated show() calls never stack
        // duplicates; each is then re-added only if its condition holds for the current manga.
        menu.removeItem(like.getItemId());
        menu.removeItem(syncManga.getItemId());
        menu.removeItem(downloadNew.getItemId());

        // The object attached to the menu must be a MangaItem, or this cast throws.
        MangaItem manga = (MangaItem) getInfo();

        if (app.mw7sync.isAuth())
            menu.add(Menu.NONE, like.getItemId(), like.getOrder(), like.getTitle()).setIcon(R.drawable.ic_heart);

        // Sync is offered only while dateLong is 0 or negative; once onEndSync stores a positive
        // waitLong, the item is hidden on the next show().
        if (app.mw7sync.isAuth() && manga.dateLong <= 0)
            menu.add(Menu.NONE, syncManga.getItemId(), syncManga.getOrder(), syncManga.getTitle()).setIcon(R.drawable.ic_sync);

        if (manga.newChapterCount > 0)
            menu.add(Menu.NONE, downloadNew.getItemId(), downloadNew.getOrder(), downloadNew.getTitle());

        super.show();
    }


    IconContextMenu.IconContextItemSelectedListener onItemSelectedListener = new IconContextMenu.IconContextItemSelectedListener() {
        @Override
        public void onIconContextItemSelected(MenuItem item, Object info) {
            // Reads the manga through getInfo() rather than the info parameter, so it is the same
            // object that show() inspected.
            final MangaItem manga = (MangaItem) getInfo();
            switch(item.getItemId()) {
                case R.id.mi_like:
                    app.socialSync.asyncShare(null, manga,null, null);
                    break;
                case R.id.mi_share:
                    ShareUtils.shareMessageAndImage(activity, activity.getString(R.string.title_share),
                            manga.Title + " " + manga.getMangaLink(),manga.getImageFile(),PrefsStoreHelper.PrefSocialTag);
                    break;
                case R.id.mi_continue_read:
                    WatchActivity.readThisManga(activity, manga);
                    break;
                // A single manga is wrapped in a list so that it goes through the same
                // confirmation and deletion path as a group delete.
                case R.id.mi_delete: {
                    ArrayList<MangaItem> mangas = new ArrayList<MangaItem>();
                    mangas.add(manga);
                    deleteManga(mangas);
                }
                break;
                case R.id.mi_change_categories: {
                    ArrayList<MangaItem> mangas = new ArrayList<MangaItem>();
                    mangas.add(manga);
                    CategoryEditDialog.showEditMangasCategories(activity, mangas);
                }
                break;
                case R.id.mi_sync_manga:
                    // Progress updates copy the returned manga's dateLong; the end callback
                    // overwrites it with waitLong whatever blOk says, then stores the manga under
                    // KEY_SET_SYNC.
                    app.mw7sync.asyncMangaSync(manga, false, new AsyncHelper.OnSyncProcessListener() {
                        @Override
                        public void onStartSync() { }

                        @Override
                        public void onProgressSync(Object syncValue) {
                            if (syncValue instanceof MangaItem) {
                                MangaItem mangaNew = (MangaItem) syncValue;
                                manga.dateLong = mangaNew.dateLong;
                            }
                        }

                        @Override
                        public void onEndSync(boolean blOk, long waitLong) {
                            manga.dateLong = waitLong;

                            app.globalData.setManga(manga, MangaItem.KEY_SET_SYNC);
                        }
                    });
                    break;
                case R.id.mi_download_new:
                    // Checks the count again because it may have changed since the menu was shown.
                    if (manga.newChapterCount > 0) {
                        AsyncTaskEx<Void,Void,Void> task = new AsyncTaskEx<Void,Void,Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // A null cursor skips everything; otherwise the finally block
                                // closes it even if loading a chapter throws.
                                Cursor c = app.DBAdapter.getUnreadChaptersCursor(manga.id, true);
                                if (c != null)
                                    try {
                                        if (c.moveToFirst())
                                            do {
                                                ChapterItem chapter = (ChapterItem) manga.createChapterItem();
                                                chapter.loadDb(c, false, false);
                                                // checkDownload sets isDownloaded, so only missing
                                                // unread chapters are queued, each as its own
                                                // ServiceTask.
                                                chapter.checkDownload(manga.parserId);

                                                if (!chapter.isDownloaded)
                                                    DownloadService.startDownloading(app, new ServiceTask(manga, chapter));
                                            } while (c.moveToNext());
                                    } finally {
                                        DBAdapter.closeCursor(c);
                                    }
                                return null;
                            }
                        };
                        task.execute();
                    }
                    break;
                case R.id.mi_group_select:
                    selectManga(manga);
                    break;
            }
        }
    };

    public abstract void notifyMangaSetInvalidate();

    //region Group Selection
    ActionMode groupMode;
    /**
     * Holds exactly the manga whose selected flag is true; groupMode is non-null only while the
     * action mode is open.
     */
    ArrayList<MangaItem> selectedMangas = new ArrayList<MangaItem>();

    public void finishSelection() {
        if (groupMode != null)
            groupMode.finish();
    }


    public void selectManga(MangaItem manga) {
        // Toggling means a second call on the same manga deselects it.
        manga.selected = !manga.selected;

        // The action mode is created lazily on the first selection and reused afterwards.
        if (groupMode == null)
            groupMode = activity.startSupportActionMode(new ActionMode.Callback() {
                // Called when the action mode is created; startSupportActionMode() was called
                @Override
                public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
                    final MenuInflater inflater = activity.getMenuInflater();
                    inflater.inflate(R.menu.manga_group, menu);
                    return true;
                }

                // Called each time the action mode is shown. Always called after onCreateActionMode, but
                // may be called multiple times if the mode is invalidated.
                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false; // Return false if nothing is done
                }

                // Called when user selects a contextual menu item
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.mi_select_all: {
                            ArrayList<MangaItem> mangas = new ArrayList<MangaItem>();
                            // selectManga is called only on manga that are not yet selected, so
                            // each is switched on and added once. Returning false skips the
                            // groupMode.finish() below, so the mode stays open.
                            app.globalData.getPublicMangaList(mangas);

                            for(MangaItem manga:mangas)
                                if (!manga.selected)
                                    selectManga(manga);

                            return false;
                        }
                        case R.id.mi_edit_categories: {
                            ArrayList<MangaItem> mangas = new ArrayList<MangaItem>();
                            // Copies the selection because groupMode.finish() below clears
                            // selectedMangas while the dialog is still open.
                            mangas.addAll(selectedMangas);

                            CategoryEditDialog.showEditMangasCategories(activity, mangas);
                        }
                        break;
                        case R.id.mi_delete: {
                            ArrayList<MangaItem> mangas = new ArrayList<MangaItem>();
                            mangas.addAll(selectedMangas);

                            deleteManga(mangas);
                        }
                        break;
                        case R.id.mi_move_to: {
                            LinearLayout layout = new LinearLayout(activity);
                            layout.setOrientation(LinearLayout.VERTICAL);

                            final Spinner spinnerFolders = new Spinner(activity);
                            // refreshMangaDir puts a "not to move" entry at position 0, which is
                            // why the click handler only acts on an index above 0.
                            final ArrayAdapter<StorageHelper.FolderStorage> foldersAdapter = new ArrayAdapter<StorageHelper.FolderStorage>(app, R.layout.dir_item, R.id.dir_item_text);
                            spinnerFolders.setAdapter(foldersAdapter);
                            refreshMangaDir(foldersAdapter);
                            layout.addView(spinnerFolders);

                            final CheckBox checkBoxOverride = new CheckBox(activity);
                            checkBoxOverride.setText("Allow override if exists");
                            layout.addView(checkBoxOverride);

                            // The move works on copies made with assign; onPostExecute later
                            // reloads the list through globalData.loadItems().
                            final ArrayList<MangaItem> mangas = new ArrayList<MangaItem>();
                            for (MangaItem manga : selectedMangas) {
                                MangaItem clone = new MangaItem();
                                clone.assign(manga);
                                mangas.add(clone);
                            }

                            AppUtils.showYesNoDialog(activity, app.getString(R.string.title_move_mangas), app.getString(R.string.text_move_mangas), layout,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            int index = spinnerFolders.getSelectedItemPosition();
                                            if (index > 0) {
                                                boolean allowOverride = checkBoxOverride.isChecked();
                                                StorageHelper.FolderStorage folder = foldersAdapter.getItem(index);

                                                // An empty path means there is no real target
                                                // folder, so nothing is moved.
                                                if (!GlobalStringUtils.isEmpty(folder.path))
                                                    moveMangasTo(mangas, allowOverride, folder.path);
                                            }
                                        }
                                    }, null);
                        }
                        break;
                        case R.id.mi_color_edit: {
                            final ArrayList<MangaItem> mangas = new ArrayList<MangaItem>();
                            mangas.addAll(selectedMangas);

                            // The picker starts from the first selected manga's color. The chosen
                            // color is applied to every copied manga, each is marked modified, the
                            // list is redrawn, and the database writes run off the UI thread.
                            if (selectedMangas.size() > 0) {
                                MangaItem manga = selectedMangas.get(0);
                                ColorPickerDialog.showColorPickerDialog(activity, manga.accentColor, new ColorPickerDialog.OnColorChoiceListener() {
                                    @Override
                                    public void onChoice(String tag, int color) {
                                        for(MangaItem manga:mangas) {
                                            manga.accentColor = color;
                                            manga.setModify();
                                        }
                                        notifyMangaSetInvalidate();

                                        AsyncHelper.asyncCall(new AsyncHelper.OnWork() {
                                            @Override
                                            public Object doWork() {
                                                for(MangaItem manga:mangas)
                                                    app.DBAdapter.insertManga(manga);
                                                return null;
                                            }
                                        }, null);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Every action except select-all ends the mode here, and the destroy callback
                    // then clears the selection; this is why the actions copy the list first.
                    groupMode.finish(); // Action picked, so close the CAB
                    return true;
                }

                // Called when the user exits the action mode
                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // The flags and the list are reset only for the tracked mode; the redraw runs
                    // in either case.
                    if (mode == groupMode) {
                        for (MangaItem manga : selectedMangas)
                            manga.selected = false;
                        selectedMangas.clear();
                        groupMode = null;
                    }
                    notifyMangaSetInvalidate();
                }
            });

        if (manga.selected)
            selectedMangas.add(manga);
        else
            selectedMangas.remove(manga);

        // The title counts the current selection; deselecting the last manga brings the count to 0
        // and closes the mode.
        groupMode.setTitle("Selected: " + selectedMangas.size());
        if (selectedMangas.size() == 0)
            groupMode.finish(); // Nothing selected, so close the CAB

        notifyMangaSetInvalidate();
    }

    /**
     * Moves each manga's folder under the chosen root, then rewrites the chapter store paths and
     * the manga directory and saves them to the database. The result is false if any folder move
     * fails or anything throws; skipped manga do not affect it.
     */
    private void moveMangasTo(final ArrayList<MangaItem> mangas, final boolean allowOverride, final String folder) {
        AsyncTaskEx<Void, Void, Boolean> task = new AsyncTaskEx<Void, Void, Boolean>() {
            ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                // The dialog cannot be cancelled by the user; its listeners clear the reference,
                // so a later dismiss is not called on a dialog that is already gone.
                dialog = new ProgressDialog(activity);
                dialog.setMessage("Move manga series to folder \"" + folder + "\"");
                dialog.setCancelable(false);
                dialog.show();

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        dialog = null;
                    }
                });

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dlg) {
                        dialog = null;
                    }
                });
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean moved = true;
                try {
                    for (MangaItem manga : mangas) {
                        // Manga from the SD card, Dropbox and Yandex Disk parsers are skipped and
                        // left where they are.
                        if (manga.parserId == ParserSDCard.ID ||
                                manga.parserId == DropboxParser.ID ||
                                manga.parserId == YandexDiskParser.ID)
                            continue;

                        ParserClass p = app.Parsers.getParserByLocalId(manga.parserId);
                        if (p != null) {
                            // For example, root /sdcard/m, parser directory name X and Uniq 42
                            // give /sdcard/m/X/42/.
                            String dstDir = GlobalLinksUtils.addPathSlash(folder) + p.getDirectoryName() + '/' + manga.Uniq + '/';
                            // Without override, an existing destination skips that manga and
                            // leaves moved unchanged, so the skip still counts as success.
                            if (!allowOverride && new File(dstDir).exists())
                                continue;

                            String srcDir = manga.Directory;
                            System.out.println("ChangeMangaDir " + srcDir + " -> " + dstDir);

                            // A manga whose folder could not be moved keeps its old paths.
                            if (new File(srcDir).exists() && !GlobalFilesUtils.move(srcDir, dstDir, null)) {
                                moved = false;
                                continue;
                            }
                            // Chapters are loaded from the database so that each storeDir can have
                            // every occurrence of srcDir replaced with dstDir. This rewrite also
                            // runs when srcDir did not exist and nothing was moved.
                            MangaItemHelper.loadChaptersDB(manga, app.DBAdapter, false);
                            for (BaseChapterItem chItem : manga.Chapters) {
                                chItem.setStoreDir(chItem.storeDir.replace(srcDir, dstDir));
                            }
                            manga.setDirectory(dstDir);

                            // Saves the new directory and chapter paths.
                            app.DBAdapter.insertManga(manga);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
                return moved;
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                super.onPostExecute(isSuccess);
                if (dialog != null)
                    dialog.dismiss();

                // Reloads the in-memory list so it shows the new paths written by the background
                // loop.
                app.globalData.loadItems();

                // A null result counts as failure.
                Toast.makeText(app, (isSuccess != null && isSuccess) ? R.string.msg_move_folder_complete : R.string.msg_move_folder_fail, Toast.LENGTH_LONG).show();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (dialog != null)
                    dialog.dismiss();
                Toast.makeText(app, R.string.msg_move_folder_fail, Toast.LENGTH_LONG).show();
            }
        };
        task.execute();
    }


    /**
     * Fills the move-target spinner with the "not to move" placeholder (empty path, kind none) at
     * position 0, followed by the storage helper's folders.
     */
    void refreshMangaDir(ArrayAdapter<StorageHelper.FolderStorage> adapter) {
        adapter.clear();
        adapter.add(new StorageHelper.FolderStorage(app.getString(R.string.not_to_move), "", StorageHelper.FolderStorage.Kind.none));
        for (StorageHelper.FolderStorage dir : app.storageHelper.getStoreDirs())
            adapter.add(dir);

        adapter.notifyDataSetChanged();
    }


    public boolean getIsGroupSelectMode() {
        return groupMode != null;
    }



    private MangaDeleter deleterAsyncTask;
    /**
     * The cloud checkbox appears only when signed in; when PrefAllowMangasSync is set it is
     * checked and disabled, so cloud removal cannot be turned off. When not signed in, box stays
     * null and cloud removal is skipped.
     */
    private void deleteManga(final ArrayList<MangaItem> mangas) {
        CheckBox check = null;
        if (app.mw7sync.isAuth()) {
            check = new CheckBox(activity);
            check.setText(R.string.msg_delete_from_cloud);
            if (BelbeRoSync.PrefAllowMangasSync) {
                check.setChecked(true);
                check.setEnabled(false);
            }
        }
        final CheckBox box = check;

        AppUtils.showYesNoDialog(activity, activity.getString(R.string.app_name), activity.getString(R.string.msg_delete_manga), check,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only one deleter runs at a time; while it is RUNNING, a new request is
                        // refused with a toast.
                        if (deleterAsyncTask == null || deleterAsyncTask.getStatus() != AsyncTaskEx.Status.RUNNING) {
                            if (box != null && box.isChecked())
                                for (MangaItem m : mangas)
                                    app.mw7sync.asyncRemoveManga(m.getMangaLink(), null);
                            for (MangaItem m : mangas) {
                                // Pending downloads for each manga are cancelled before its files
                                // are removed.
                                DownloadService.cancelTasks(app, m.id);
                            }
                            deleterAsyncTask = new MangaDeleter();
                            deleterAsyncTask.execute(mangas.toArray(new MangaItem[mangas.size()]));
                        } else
                            Toast.makeText(app, "Previous deletion is still in progress, try again later", Toast.LENGTH_LONG).show();
                    }
                }, null);
    }

    /**
     * Removes each manga's database row and, unless it is an SD-card manga and PrefDeleteAddFromSD
     * is off, its files. The list is then updated on the UI thread, and
     * announceDownloadFinish(activity, 0, 0) is sent whether the task completes or is cancelled.
     */
    class MangaDeleter extends AsyncTaskEx<MangaItem,Void,ArrayList<MangaItem>> {
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected ArrayList<MangaItem> doInBackground(MangaItem... params) {
            // With no input it returns null, and onPostExecute then skips the list removal.
            if (params == null || params.length == 0)
                return null;
            publishProgress();

            ArrayList<MangaItem> result = new ArrayList<MangaItem>();

            for(MangaItem mItem:params) {
                result.add(mItem);
                app.DBAdapter.removeManga(mItem.id);

                // SD-card manga keep their files unless PrefDeleteAddFromSD is set; manga from
                // every other parser always lose theirs.
                if (ApplicationEx.PrefDeleteAddFromSD || mItem.parserId != ParserSDCard.ID)
                    mItem.Remove();
            }
            System.gc();

            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<MangaItem> tasks) {
            super.onPostExecute(tasks);

            if (tasks != null) {
                for (MangaItem manga : tasks)
                    app.globalData.removeManga(manga);
            }

            DownloadService.announceDownloadFinish(activity, 0, 0);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            DownloadService.announceDownloadFinish(activity, 0, 0);
        }
    }

    //endregion
}
