/*
 * Screen for managing extra manga storage folders. The list shows the device storages first,
 * followed by the user-added folders from StorageHelper.AdditionalDirs. Adding a folder goes
 * through a warning dialog and then OpenFileActivity in folder mode; a returned path that is not
 * already in the list is added, saved to preferences and the list is rebuilt. A long press on a
 * user folder opens a context menu that removes it, which is also saved and followed by a refresh.
 */
package org.belbero.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.helpers.StorageHelper;
import org.welvovan.common.AppUtils;

import yuku.iconcontextmenu.IconContextMenu;

public class AdditionalDirectoriesActivity extends SecondActivity {

	/**
	 * Request code matched in onActivityResult to recognize the folder-picker result.
	 */
	private static final int OPEN_FOLDER_CODE = 8193;
	private static final int MENU_ITEM_REMOVE = 1;
	/**
	 * Position of the row that was long-pressed, stored for the context menu handler, which runs
	 * later and has no access to the position.
	 */
	private int itemPosition = 0;
	private IconContextMenu contextMenu;

	private AdapterView.OnItemLongClickListener itemLongClickHandler = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// The first storageCount rows are the device storages and cannot be removed; returning
			// false leaves the long press unhandled for them.
			if (position < StorageHelper.storageCount)
				return false;

			itemPosition = position;
			contextMenu.show();

			return true;
		}
	};
	private ArrayAdapter<StorageHelper.FolderStorage> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.additional_dir);
		mActionBar.setTitle(getString(R.string.cap_additional_dirs));

		final ListView listDirs = (ListView) findViewById(R.id.additional_dirs_lv_dirs);
		final Button buttonAdd = (Button) findViewById(R.id.additional_dirs_btn_add_dir);
		final Button buttonClose = (Button) findViewById(R.id.additional_dirs_btn_close);

		// Starts with an empty list; refreshMangaDir fills it from the storage helper.
		adapter = new FolderAdapter(this, new ArrayList<StorageHelper.FolderStorage>(), false);
		listDirs.setAdapter(adapter);
		refreshMangaDir();

		buttonAdd.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The warning comes before the picker; only the positive button opens
				// OpenFileActivity, in folder mode starting at the main storage directory.
				AppUtils.showYesNoDialog(mActivity, "Attention",
						"Starting from Android Kitkat, applications can't write to any folder on External SD Card without using \"SDFix\". Are you sure want to add folder?",
						null, new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent().setClass(getApplicationContext(), OpenFileActivity.class)
										.putExtra("open_dir", true)
										.putExtra("start_dir", StorageHelper.MainStorageDir)
										.putExtra("open_archive", false);
								startActivityForResult(i, OPEN_FOLDER_CODE);
							}
						}, null);
			}
		});

		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});

		listDirs.setOnItemLongClickListener(itemLongClickHandler);

		initContextMenu();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick returns without reading data.
		if (resultCode != RESULT_OK)
			return;

		if (requestCode == OPEN_FOLDER_CODE) {
			String dir = data.getStringExtra("store_dir");
			// A folder that is already in the list is ignored, so duplicates are never saved.
			int index = StorageHelper.AdditionalDirs.indexOf(dir);
			if (index < 0) {
				StorageHelper.AdditionalDirs.add(dir);

				ApplicationEx app = (ApplicationEx) getApplication();
				app.prefStore.saveMangaStoreDirectories();
				refreshMangaDir();
			}
		}
	}

	void refreshMangaDir() {
		// Rebuilds the whole list from getStoreDirs, so storages and added folders stay in the
		// same order the long-press index math relies on.
		adapter.clear();
		for (StorageHelper.FolderStorage item : mApp.storageHelper.getStoreDirs()) {
			adapter.add(item);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button goes back to MainActivity and clears the activities above it instead of
		// simply finishing.
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		return false;
	}

	void initContextMenu() {
		contextMenu = new IconContextMenu(this, R.menu.empty);
		contextMenu.getMenu().add(Menu.NONE, MENU_ITEM_REMOVE, 0, getString(R.string.menu_del_dir));

		contextMenu.setOnIconContextItemSelectedListener(new IconContextMenu.IconContextItemSelectedListener() {
			@Override
			public void onIconContextItemSelected(MenuItem item, Object info) {
				switch (item.getItemId()) {
					case MENU_ITEM_REMOVE:
						// Maps the list position to an index in AdditionalDirs by skipping the
						// storage rows; for example, with storageCount 2, position 3 removes
						// AdditionalDirs[1].
						StorageHelper.AdditionalDirs.remove(itemPosition - StorageHelper.storageCount);
						mApp.prefStore.saveMangaStoreDirectories();
						refreshMangaDir();
						break;
				}
			}
		});

		refreshMangaDir();
	}

	/**
	 * Caches the two text views of a recycled row, so they are not looked up again on each bind.
	 */
	public static class ViewHolder {
		TextView text1, text2;

		public ViewHolder(View v) {
			text1 = (TextView) v.findViewById(android.R.id.text1);
			text2 = (TextView) v.findViewById(android.R.id.text2);
		}
	}

	/**
	 * Renders each folder as two lines, its name and its text() detail. When dropDownList is true,
	 * it also applies drop-down padding for spinner use.
	 */
	public static class FolderAdapter extends ArrayAdapter<StorageHelper.FolderStorage> implements SpinnerAdapter {
		boolean dropDownList;
		int dropItemPaddingLeft, dropItemPaddingTop;

		public FolderAdapter(Context context, List<StorageHelper.FolderStorage> objects, boolean dropDownList) {
			super(context, R.layout.two_line_list_item, objects);
			this.dropDownList = dropDownList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StorageHelper.FolderStorage f = getItem(position);
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view; otherwise the holder
			// stored in its tag is reused.
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.two_line_list_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.text1.setText(f.name);
			holder.text2.setText(f.text());
			setPadding(convertView);
			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getView(position, convertView, parent);
		}

		void setPadding(View v) {
			if (dropDownList) {
				// A padding of zero serves as the not-loaded marker, so the dimensions are read
				// from resources only on the first bind.
				if (dropItemPaddingLeft == 0) {
					dropItemPaddingLeft = getContext().getResources().getDimensionPixelSize(R.dimen.dropitem_padding_left);
					dropItemPaddingTop = getContext().getResources().getDimensionPixelSize(R.dimen.dropitem_padding_top);
				}
				v.setPadding(dropItemPaddingLeft, dropItemPaddingTop, dropItemPaddingLeft, dropItemPaddingTop);
			}
		}
	}
}
