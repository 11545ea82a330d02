/*
 * Shows the characters of one manga as a list of names, loading them on a background
 * CharacterLoader once loadManga is called. Tapping a row opens CharInfoActivity with the manga
 * title and the character id. getCharacterItems decides whether to read the stored characters from
 * the database or to download fresh ones and store them, and returns them sorted by name. The
 * loaded list replaces the contents of characters, which the adapter displays.
 */
package org.belbero.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.activity.CharInfoActivity;
import org.belbero.android.db.DBAdapter;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.helper.ItemHelper;
import org.belbero.android.items.helper.MangaItemHelper;
import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.mangawatchman.items.CharacterItem;

public class CharactersFragment extends BaseMangaFragment {
	private static final String TAG = "CharactersFragment";

	/**
	 * Backing list shared with mAdapter; it is cleared and refilled in place so the adapter sees
	 * the new items.
	 */
	public ArrayList<CharacterItem> characters = new ArrayList<CharacterItem>();
	public CharacterAdapter mAdapter;
	private CharacterLoader mCharsLoader;
	/**
	 * Set in loadManga and passed to CharInfoActivity on tap.
	 */
	private String mTitle = "";

	View mContentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		Log.d(TAG, "onCreate");

		mContentView = inflater.inflate(R.layout.characters_fragm, null);
		assert mContentView != null;
		mContentView.setDrawingCacheEnabled(false);
		final ListView list = (ListView) mContentView.findViewById(R.id.chars_list);

		mAdapter = new CharacterAdapter(mActivity, R.layout.character_item, characters);
		list.setAdapter(mAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CharacterItem ch = mAdapter.getItem(position);

				Intent intent = new Intent(mApp, CharInfoActivity.class);
				intent.putExtra("manga_title", mTitle);
				intent.putExtra("char_id", ch.id);
				mActivity.startActivity(intent);
			}
		});

		return mContentView;
	}

	@Override
	public void onPause() {
		super.onPause();

		mAdapter.freeItems();
	}

	@Override
	public void onDestroyView() {
		// Cancels a loader that is still running when the view is torn down.
		if (mCharsLoader != null) {
			if (mCharsLoader.getStatus() == AsyncTaskEx.Status.RUNNING) {
				mCharsLoader.cancel(true);
			}
		}

		super.onDestroyView();
		Log.d(TAG, "onDestroy");
	}

	@Override
	public void loadManga(MangaItem manga) {
		super.loadManga(manga);
		mTitle = manga.Title;
		// onCreateView must have run first, because the loader's result is put into mAdapter.
		mCharsLoader = new CharacterLoader(manga);
		mCharsLoader.execute(manga.Title);
	}

	class CharacterLoader extends AsyncTaskEx<String, Void, ArrayList<CharacterItem>> {
		MangaItem manga;

		public CharacterLoader(MangaItem manga) {
			this.manga = manga;
		}

		@Override
		protected ArrayList<CharacterItem> doInBackground(String... manga) {
			return getCharacterItems(mApp, this.manga);
		}

		@Override
		protected void onPostExecute(ArrayList<CharacterItem> result) {
			super.onPostExecute(result);
			// A null result, meaning nothing was loaded, leaves the current list unchanged.
			if (result != null) {
				CharactersFragment.this.characters.clear();
				CharactersFragment.this.characters.addAll(result);
				CharactersFragment.this.mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reads from the database when the stored characters are under 50 days old, or when
	 * downloading isn't allowed but an update time was stored; otherwise it downloads if allowed.
	 * For example, data from 10 days ago is read from the database, and data from 60 days ago is
	 * fetched again when downloads are allowed. With no stored update time and no permission to
	 * download, neither branch runs and null is returned.
	 */
	public static ArrayList<CharacterItem> getCharacterItems(ApplicationEx app, MangaItem manga) {
		long updateTime = MangaItemHelper.getCharsUpdateDt(manga);

		// age of the stored characters in days
		long timeSpan = (System.currentTimeMillis() - updateTime) / 86400000L;

		boolean canLoadFromCloud = ApplicationEx.getCanDownload(app);
		boolean needLoadFromDb = timeSpan < 50 || (!canLoadFromCloud && updateTime > 0);

		ArrayList<CharacterItem> result = null;

		if (needLoadFromDb) {
			Cursor c = app.DBAdapter.getAllCharsByManga(manga.id, true);
			try {
				// An empty cursor leaves result null, the same as having no data.
				if (c.moveToFirst()) {
					result = new ArrayList<CharacterItem>();
					do {
						CharacterItem ch = new CharacterItem();
						ItemHelper.loadCharacterDb(ch, c, true);
						result.add(ch);
					} while (c.moveToNext());
				}
			} finally {
				// Closed in finally so the cursor is released even if reading a row throws.
				DBAdapter.closeCursor(c);
			}
		} else if (canLoadFromCloud) {
			// Looked up by trimmed, lower-cased title. On success the update time is stamped, the
			// manga is saved and the stored characters are replaced, so a call within the next 50
			// days reads them from the database.
			result = app.ftHelper.getCharsForManga(manga.Title.trim().toLowerCase());
			if (result != null) {
				MangaItemHelper.setCharsUpdateDt(manga);
				app.DBAdapter.insertManga(manga);
				app.DBAdapter.removeChars(null, manga.id);
				for (CharacterItem ch : result) {
					app.DBAdapter.insertChars(manga.id, ch);
				}
			}
		}

		if (result != null) {
			// Characters from either source end up in name order.
			Collections.sort(result, characterComparator);
		}

		return result;
	}

	/**
	 * Caches a row's views in its tag so recycled rows skip findViewById.
	 */
	static class HolderView {
		ImageView image;
		TextView title;
	}

	class CharacterAdapter extends ArrayAdapter<CharacterItem> {
		private LayoutInflater inflater;

		public CharacterAdapter(Context context, int textViewResourceId, ArrayList<CharacterItem> objects) {
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void freeItems() {
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			final CharacterItem ch = getItem(position);

			final HolderView holder;
			if (convertView == null) {
				holder = new HolderView();
				convertView = inflater.inflate(R.layout.character_item, null);
				assert convertView != null;
				holder.image = (ImageView) convertView.findViewById(R.id.char_image);
				holder.title = (TextView) convertView.findViewById(R.id.char_name);

				convertView.setTag(holder);
			} else {
				holder = (HolderView) convertView.getTag();
			}

			holder.title.setText(ch.name);

			// Rows alternate backgrounds by even and odd position, and the background is set on
			// every bind because a recycled view may come from a row of the other parity.
			if (position % 2 == 0) {
				convertView.setBackgroundResource(R.drawable.list_color_white);
			} else {
				convertView.setBackgroundResource(R.drawable.list_color_grayed);
			}

			return convertView;
		}

	}

	/**
	 * Orders by String.compareTo on name, which is case-sensitive, so "Zed" sorts before "alice".
	 */
	public static final Comparator<CharacterItem> characterComparator = new Comparator<CharacterItem>() {

		public int compare(CharacterItem object1, CharacterItem object2) {

			return object1.name.compareTo(object2.name);
		}
	};
}
