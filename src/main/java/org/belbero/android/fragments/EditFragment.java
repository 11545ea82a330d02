/*
 * Edits one manga item in a dialog: title, author, description, link, cover, status, reading
 * direction, storage folder, accent color and per-manga preferences. onCreateView loads the item,
 * then builds and fills the controls with initCtrls, loadCtrls, initPrefs and loadPrefs. Control
 * listeners stage choices in the new* fields, where null means "keep as is". On OK the text fields
 * and local preferences go straight into the item, and a MangaSaverAsyncTask applies the staged
 * values in the background, moves the folder if asked, writes the database and publishes the item.
 * The dialog closes only when that task reports true, and onPause cancels a save that has not
 * finished.
 */
package org.belbero.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.activity.AdditionalDirectoriesActivity;
import org.belbero.android.activity.OpenFileActivity;
import org.belbero.android.activity.WatchActivity;
import org.belbero.android.helpers.FakePrefsHelper.CheckBoxFakePref;
import org.belbero.android.helpers.FakePrefsHelper.ListFakePref;
import org.belbero.android.helpers.MangaAsyncLoader;
import org.belbero.android.helpers.StatListening;
import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.helpers.StorageHelper.FolderStorage;
import org.belbero.android.helpers.ThemeHelper;
import org.belbero.android.items.MangaItem;
import org.belbero.android.stat.MangaStatArray;
import org.welvovan.android.bitmap.ImageCache;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserSDCard;

public class EditFragment extends AnimDialogFragment {
    private static final String TAG="EditFragment";

    /**
     * Staged changes from the controls. Each stays null until the user picks a value that differs
     * from the item's own, and all are handed to the save task and reset to null on OK.
     */
    Integer newAccentColor;
    String newCoverFile;
    Boolean newReadDir;
    Integer newStatus;
    String newMangaDir;
    MangaItem mManga;
    ApplicationEx app;
    ImageView cover;
    EditText title;
    EditText author;
    EditText summary;
    EditText link;
    Spinner status;
    View contentView;
    FragmentActivity activity;
    Spinner directory;
    Spinner readDir;
    /**
     * Lets the anonymous save listener check isAdded and dismiss this fragment.
     */
    EditFragment dialog=this;
    /**
     * Parser of the edited item. Its directoryName is the middle part of every target folder that
     * setMangaDir builds.
     */
    ParserClass mParser;

    /**
     * Created in loadCtrls. The reset button clears and saves it at once, without waiting for OK.
     */
    private MangaStatArray mangaStats;
    View resetStatsLayout;
    Button resetStats;

    private ImageButton accentColorButton;

    /**
     * Starts empty and is rebuilt by refreshMangaDir, which may add a final "not to move" entry
     * with an empty path.
     */
    ArrayAdapter<FolderStorage> mDirsAdapter;
    /**
     * Per-manga preference rows. OK writes their values into mManga.params only while
     * allowLocalPrefs is checked.
     */
    private CheckBoxFakePref deleteReaded;
    private CheckBoxFakePref downloadNew;
    private ListFakePref viewerKind;
    private CheckedTextView allowLocalPrefs;
    private ListFakePref sortKind;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ThemeHelper.setTheme(this, inflater);
        app=(ApplicationEx) getActivity().getApplication();
        // mManga is assigned in showEditMangaDialog. A dialog that the system rebuilds loads it
        // again, with its chapters, by the id kept in onSaveInstanceState.
        if (mManga == null)
            mManga = new MangaAsyncLoader(getActivity(), app, savedInstanceState.getLong("manga_id"), null, Long.MAX_VALUE).loadInBackground().manga;
        // Looked up before the controls are built, because the directory spinner's first selection
        // calls setMangaDir, which reads mParser.
        mParser = app.Parsers.getParserByLocalId(mManga.parserId);
		activity = getActivity();

		contentView = inflater.inflate(R.layout.edit_manga, null);

        getDialog().setTitle(mManga.Title);

        // Order matters: each init call finds views and sets listeners, and the matching load call
        // then fills them.
        initCtrls();
        loadCtrls();

        initPrefs();
        loadPrefs();

		Button ok = (Button) contentView.findViewById(R.id.button_add);
		Button cancel = (Button) contentView.findViewById(R.id.button_cancel);

        // The shared layout's add button is relabelled, since here it saves an existing item.
        ok.setText(R.string.ok_caption);

        ok.setOnClickListener(okCancelClickListener);
		cancel.setOnClickListener(okCancelClickListener);

		return contentView;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView when a rebuilt fragment has no mManga.
        outState.putLong("manga_id", mManga.id);
    }

    @Override
    public void onPause() {
        super.onPause();

        // A pending or running save is cancelled. onCancelled then calls finish(false), so the
        // loading view hides and the dialog does not dismiss itself.
        if (saverTask!=null && saverTask.getStatus()!=AsyncTask.Status.FINISHED)
            saverTask.cancel(true);
    }

	OnClickListener okCancelClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_add:
				// While a save is RUNNING, OK does nothing, so two tasks never write the same item
				// at once.
				if (saverTask == null
						|| saverTask.getStatus() != AsyncTask.Status.RUNNING) {
					// The text fields are copied into the item on the UI thread. Only the staged
					// new* values are left for the task.
					mManga.setTitle(AppUtils.getEditText(title));
					mManga.setAuthor(AppUtils.getEditText(author));
                    mManga.setDescription(AppUtils.getEditText(summary));
					mManga.setMangaLink(AppUtils.getEditText(link));

                    // Checked: pref_use_local is true and each row's value is stored. The sort
                    // kind goes through setSortKind, with the current prefSortKind passed as the
                    // default for getIntDef.
                    if (allowLocalPrefs.isChecked()) {
                        mManga.params.setParam("pref_use_local", true);
                        mManga.params.setParam("pref_del_readed", deleteReaded.check.isChecked());
                        mManga.params.setParam("pref_download_new", downloadNew.check.isChecked());
                        mManga.params.setParam("pref_viewer", viewerKind.value);

                        mManga.setSortKind(GlobalTypeUtils.getIntDef(sortKind.value, mManga.prefSortKind));
                    } else {
                        mManga.params.setParam("pref_use_local", false);
                        mManga.params.setParam("pref_del_readed", null);
                        mManga.params.setParam("pref_download_new", null);
                        mManga.params.setParam("pref_viewer", null);
                        mManga.params.setParam("pref_sort_kind", null);
                    }

					saverTask = new MangaSaverAsyncTask(app, mManga, newMangaDir, newCoverFile,
							newReadDir, newStatus, newAccentColor,
							new OnSaverListener() {
								// Looked up in start, and may be absent from the layout, hence the
								// null checks.
								View loading;

								@Override
								public void start() {
									loading = contentView
											.findViewById(R.id.view_loading);
									if (loading != null)
										loading.setVisibility(View.VISIBLE);
								}

								@Override
								public void finish(Boolean result) {
									if (loading != null)
										loading.setVisibility(View.GONE);

									// A false result, from a failed folder move or a cancel, keeps
									// the dialog open. A detached fragment is not dismissed.
									if (dialog.isAdded() && result != null && result)
										dialog.dismiss();
								}
							});

					// The staged values now belong to the task, so a later OK does not apply them
					// a second time.
					newMangaDir = null;
					newCoverFile = null;
					newReadDir = null;
					newStatus = null;
					newAccentColor = null;

					// From API 11 the default execute() runs tasks one after another. The thread
					// pool lets this save run without waiting behind other tasks.
					if (Build.VERSION.SDK_INT >= 11)
						// honeycomb
						saverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						saverTask.execute();
				}
				break;
			// Closes without saving. Staged values and edited text are dropped with the fragment.
			case R.id.button_cancel:
				dialog.dismiss();
				break;
			}
		}
	};

	OnClickListener coverClickListener = new OnClickListener() {

        @Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The picked file returns through onActivityResult under OPEN_COVER_CODE.
			case R.id.image_cover: {
				Intent i = new Intent().setClass(app, OpenFileActivity.class)
						.putExtra("open_archive", false);
				startActivityForResult(i, OPEN_COVER_CODE);
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Applies the staged values captured at construction to the item on a background thread, saves
	 * it, and reports to the listener. A true result means saved with no failed move.
	 */
	private static class MangaSaverAsyncTask extends AsyncTask<Void, Void, Boolean> {

        final MangaItem mManga;
        final String newMangaDir;
		final String newCoverFile;
		final Boolean newReadDir;
		final Integer newStatus;
		final Integer newAccentColor;

        OnSaverListener onSaverListener;

        ApplicationEx app;

		public MangaSaverAsyncTask(ApplicationEx app, MangaItem Manga,
                                   String newMangaDir, String newCoverFile, Boolean newReadDir,
								   Integer newStatus, Integer newAccentColor,
								   OnSaverListener onSaverListener) {
			this.app = app;
			this.mManga = Manga;
			this.newMangaDir = newMangaDir;
			this.newCoverFile = newCoverFile;
			this.newReadDir = newReadDir;
			this.newStatus = newStatus;
			this.newAccentColor = newAccentColor;

			this.onSaverListener = onSaverListener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			onSaverListener.start();

			// Runs on the UI thread before the work. It drops the cached image for the current
			// cover file, which a new cover may overwrite.
			app.removeFromCache("file://" + mManga.getImageFile());
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean moved = true;

			// Order of steps: status, accent color, reading direction, folder, cover, then the
			// database write. Null fields are skipped.
			if (newStatus != null)
				mManga.setStatus(newStatus);

			if (newAccentColor != null)
			{
				mManga.accentColor = newAccentColor;
				mManga.setTitle(mManga.Title);
			}

			if (newReadDir != null)
				mManga.setReadingIsRightToLeft(newReadDir);

			if (newMangaDir != null) {
                Log.i(TAG, "ChangeMangaDir " + mManga.Directory + " -> " + newMangaDir);

                // The move runs from the old directory. Chapter paths are then rewritten by replacing
                // the old directory text. For example, "/a/X/" becomes "/b/P/X/", so "/a/X/ch1/" becomes "/b/P/X/ch1/". A folder
                // not made yet counts as moved; a failed move keeps the old paths.
                final String srcDir = mManga.Directory;
				moved = !new File(srcDir).exists() || GlobalFilesUtils.move(srcDir, newMangaDir, null);
				if (moved) {
					for (BaseChapterItem chItem : mManga.Chapters) {
						chItem.setStoreDir(chItem.storeDir.replace(
								mManga.Directory, newMangaDir));
					}

					// This must come after the loop, because the loop uses the still-old
					// mManga.Directory as the text to replace.
					mManga.setDirectory(newMangaDir);
				}
			}

			// The cover is copied over the item's image file only when a different file was
			// chosen.
			if (newCoverFile != null
					&& !newCoverFile.equals(mManga.getImageFile())) {

				GlobalFilesUtils.copyFile(newCoverFile, mManga.getImageFile(),
						true, null);

                // The cached covers copy made for this file URI is deleted as well, so the new
                // cover is shown in its place.
                String file = "file://" + mManga.getImageFile();
                file = ImageCache.getImageCachedFilename(app, StorageHelper.CoversDir, file);
                File f = new File(file);
				if (f.exists())
					f.delete();

			}

			// The whole item is written to the database whatever changed. The task returns false
			// only when the folder could not be moved.
			app.DBAdapter.insertManga(mManga);

			return moved;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Back on the UI thread, the whole item is published to globalData with KEY_SET_ALL
			// before the listener runs.
			app.globalData.setManga(mManga, MangaItem.KEY_SET_ALL);

			// The toast is shown only when a directory move was asked for.
			if (newMangaDir != null && result != null)
				Toast.makeText(
						app.getApplicationContext(),
						(result ? R.string.msg_move_folder_complete
								: R.string.msg_move_folder_fail),
						Toast.LENGTH_LONG).show();

			onSaverListener.finish(result);
		}

		@Override
		protected void onCancelled(Boolean result) {
			// The background work is not interrupted, so a result means it was saved (false only
			// tells of a failed folder move) and the shared copy is updated as after a normal save.
			if (result != null)
				app.globalData.setManga(mManga, MangaItem.KEY_SET_ALL);
			onCancelled();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Any cancel is reported as false, so the dialog stays open.
			onSaverListener.finish(false);
		}
	};

    /**
     * Null until the first OK. Both the OK handler and onPause check its status.
     */
    private MangaSaverAsyncTask saverTask;

    interface OnSaverListener {
		public void start();

		public void finish(Boolean result);
	}

    /**
     * Sets mManga, which only a dialog rebuilt by the system reads back in onCreateView. Call it
     * instead of creating the fragment directly.
     */
    public static void showEditMangaDialog(FragmentActivity activity, MangaItem manga)
    {
        EditFragment dialog=new EditFragment();
        dialog.mManga=manga;
        dialog.show(activity.getSupportFragmentManager(), "EditFragment");
    }

    /**
     * Needs contentView inflated. It finds every control and attaches the listeners that fill the
     * new* fields.
     */
    void initCtrls()
    {
        cover = (ImageView) contentView.findViewById(R.id.image_cover);
        title = (EditText) contentView.findViewById(R.id.edit_title);
        author = (EditText) contentView.findViewById(R.id.edit_author);
        summary = (EditText) contentView.findViewById(R.id.edit_summary);
        link = (EditText) contentView.findViewById(R.id.edit_link);
        status = (Spinner) contentView.findViewById(R.id.spinner_status);
        directory = (Spinner) contentView.findViewById(R.id.spinner_directory);
        readDir = (Spinner) contentView.findViewById(R.id.spinner_read_dir);

        resetStatsLayout = contentView.findViewById(R.id.layout_reset_stats);
        resetStats = (Button) contentView.findViewById(R.id.button_reset_stats);

        cover.setOnClickListener(coverClickListener);

        accentColorButton = (ImageButton) contentView.findViewById(R.id.accent_color);
        accentColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The picker opens on the item's current color. Any choice is staged and previewed
                // on the button, even one equal to the current color.
                ColorPickerDialog.showColorPickerDialog(activity, mManga.accentColor, new ColorPickerDialog.OnColorChoiceListener() {
                    @Override
                    public void onChoice(String name, int color) {
                        newAccentColor = color;
                        accentColorButton.setImageDrawable(new ColorDrawable(color));
                    }
                });
            }});

        status.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View v,
                                       int position, long row) {
                // The spinner position is the status value itself. For example, with Status 2,
                // choosing 3 stages 3, and choosing 2 again clears it to null.
                if (mManga != null) {
                    if (mManga.Status == position)
                        newStatus = null;
                    else
                        newStatus = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        readDir.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> v, View arg1, int position,
                                       long arg3) {
                // Position 1 means right-to-left and 0 left-to-right. For example, with
                // ReadIsRightToLeft true, choosing 0 stages false.
                if (mManga != null) {
                    if (mManga.ReadIsRightToLeft == (position == 1))
                        newReadDir = null;
                    else
                        newReadDir = (position == 1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        mDirsAdapter = new AdditionalDirectoriesActivity.FolderAdapter(getActivity(),
                new ArrayList<FolderStorage>(), true);
        mDirsAdapter.setDropDownViewResource(android.R.layout.two_line_list_item);

        directory.setAdapter(mDirsAdapter);
        directory.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> v, View arg1,
                                       int position, long arg3) {
                // Also runs for the selection that refreshMangaDir sets, which leaves newMangaDir
                // null when the item is already in that folder.
                setMangaDir(mDirsAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // The reset row is shown only while stat counting is allowed.
        resetStatsLayout.setVisibility(StatListening.PrefAllowStatCount ?
                View.VISIBLE : View.GONE);
        resetStats.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                AppUtils.showYesNoDialog(getActivity(),
                        getString(R.string.reset), getString(R.string.reset_stats), null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Clears and saves the statistics right away on "yes", outside the
                                // OK and save path.
                                if (mangaStats != null) {
                                    mangaStats.clear();
                                    mangaStats.save();
                                }
                        }}, null);
            }
        });
    }

    void loadCtrls()
    {
        // Statistics for this item, cleared by the reset button.
        mangaStats = new MangaStatArray(app, mManga);

        title.setText(mManga.Title);
        author.setText(mManga.Author);
        // The description is stored as HTML and shown here with its markup rendered.
        summary.setText(Html.fromHtml(mManga.Description));
        link.setText(mManga.getMangaLink());

        readDir.setSelection(mManga.ReadIsRightToLeft ? 1 : 0);
        // Only positions 0 to 4 are shown, so a larger Status shows as position 0.
        status.setSelection(mManga.Status <= 4 ? mManga.Status : 0);
        // SD-card items cannot be moved, so their folder choice is disabled.
        directory.setEnabled(mManga.parserId != ParserSDCard.ID);
        accentColorButton.setImageDrawable(new ColorDrawable(mManga.accentColor));

        // Shows the stored cover file, with ImageLink passed as the link.
        reopenLogo(mManga.ImageLink, mManga.getImageFile());
        // Runs last, since its selection triggers setMangaDir.
        refreshMangaDir();
    }

    void initPrefs()
    {
        // Each row is built with a default of false and added to prefs_layout in the order delete,
        // download, viewer, sort.
        allowLocalPrefs = (CheckedTextView) contentView.findViewById(R.id.pref_allow_local_prefs);

        ViewGroup layoutPrefs = (ViewGroup)  contentView.findViewById(R.id.prefs_layout);
        deleteReaded = new CheckBoxFakePref(getActivity(),
                R.string.pref_delete_after_reading,
                R.string.pref_delete_after_reading_summery, false);

        downloadNew = new CheckBoxFakePref(getActivity(),
                R.string.pref_download_new,
                R.string.pref_download_new_summery, false);

        viewerKind = new ListFakePref(getActivity(),
                R.string.pref_reader_kind,
                R.string.pref_reader_kind_summery,
                getResources().getStringArray(R.array.arr_reader_kind_id),
                getResources().getStringArray(R.array.arr_reader_kind_str));

        sortKind = new ListFakePref(getActivity(),
                R.string.pref_sort_kind,
                R.string.pref_sort_kind_summery,
                getResources().getStringArray(R.array.arr_sort_kind_id),
                getResources().getStringArray(R.array.arr_sort_kind_str));

        layoutPrefs.addView(deleteReaded.layout);
        layoutPrefs.addView(downloadNew.layout);
        layoutPrefs.addView(viewerKind.layout);
        layoutPrefs.addView(sortKind.layout);

        // A CheckedTextView does not toggle itself, so the click flips it and updatePrefs enables
        // or disables the rows to match.
        allowLocalPrefs.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                allowLocalPrefs.setChecked(!allowLocalPrefs.isChecked());
                updatePrefs();
            }
        });
    }

    void loadPrefs()
    {
        // The rows show the values now in effect for the item, and sort kind is passed as a string
        // to match the arr_sort_kind_id entries.
        allowLocalPrefs.setChecked(mManga.params.getParam("pref_use_local", false));
        deleteReaded.setChecked(ApplicationEx.getPrefDeleteAfterReadChapter(mManga));
        downloadNew.setChecked(ApplicationEx.getPrefDownloadNewChapter(mManga));
        viewerKind.setItem(WatchActivity.getReaderKind(mManga));
        sortKind.setItem(String.valueOf(mManga.prefSortKind));

        // Makes the enabled state of the rows match the loaded checkbox.
        updatePrefs();
    }

    void updatePrefs()
    {
        boolean val = allowLocalPrefs.isChecked();
        deleteReaded.setEnabled(val);
        downloadNew.setEnabled(val);
        viewerKind.setEnabled(val);
        sortKind.setEnabled(val);
    }

    /**
     * Loads covers asynchronously. Both the initial load and a newly picked file go through
     * reopenLogo.
     */
    BitmapHackFactory factory = new BitmapHackFactory(true);
    void reopenLogo(String link, final String file){
        factory.loadImageAsync(link, file, new ImageDownloader.OnImageLoadedListener() {
            @Override
            public void imageLoaded(String uri, String file, Bitmap imageBitmap)
            {
                Log.w("EditFragment","set Bitmaps "+imageBitmap);
                // The loaded bitmap replaces the cover preview.
                EditFragment.this.cover.setImageBitmap(imageBitmap);
            }
        });
    }

    void refreshMangaDir()
    {
        // Selects the last storage root that is a prefix of the item's folder. For example, with
        // roots "/sd/A" and "/sd/A/B" and folder "/sd/A/B/p/x/", both match and index 1 wins.
        int newDirId = -1;
        mDirsAdapter.clear();
        List<FolderStorage> dirs = app.storageHelper.getStoreDirs();
        for (int i = 0; i < dirs.size(); i++) {
            FolderStorage dir = dirs.get(i);
            mDirsAdapter.add(dir);

            if (mManga.Directory.startsWith(dir.path))
                newDirId = i;
        }

        // When no root matches, a "not to move" entry with an empty path is appended and selected,
        // so setMangaDir leaves newMangaDir null.
        if (newDirId < 0) {
            mDirsAdapter.add(new FolderStorage(
                    getString(R.string.not_to_move), "", FolderStorage.Kind.none));
            newDirId = mDirsAdapter.getCount() - 1;
        }

        mDirsAdapter.notifyDataSetChanged();
        directory.setSelection(newDirId);
    }

    /**
     * The target is the storage root, then the parser's directoryName, then Uniq, ending with "/".
     * An entry with an empty path, such as the "not to move" one, clears newMangaDir.
     */
    private void setMangaDir(FolderStorage newDir) {
        newMangaDir = null;
        if (!GlobalStringUtils.isEmpty(newDir.path)) {

            String path = GlobalLinksUtils.addPathSlash(GlobalLinksUtils.addPathSlash(newDir.path)
                            + mParser.directoryName) + mManga.Uniq+"/";

            // The target is staged only when it differs. For example, root "/sd", directoryName
            // "mr" and Uniq "x" give "/sd/mr/x/", which equals the current folder and stays null.
            if (!mManga.Directory.equals(path))
                newMangaDir = path;
        }
    }

    /**
     * Request code that marks the cover picker result in onActivityResult.
     */
    private static final int OPEN_COVER_CODE=0x1200;

	@SuppressWarnings("ConstantConditions")
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent Data) {
        super.onActivityResult(requestCode, resultCode, Data);
        if (requestCode == OPEN_COVER_CODE && resultCode == Activity.RESULT_OK) {
            // The picker returns a folder and a file name, joined here into one path. The cover is
            // previewed now but copied only by the save task after OK.
            String srcDir = Data.getStringExtra("store_dir");
            String srcFile = Data.getStringExtra("open_file");
            if (srcFile != null) {
                newCoverFile = srcDir + srcFile;
                reopenLogo(mManga.ImageLink, newCoverFile);
            }
        }
    }

}
