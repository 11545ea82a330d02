/*
 * Maps a category to a database row. LoadDB reads cursor columns by position and SaveDB writes
 * them under the KEY_ column names. The title, order and default setters raise Modify so callers
 * know the item needs saving. Static helpers find a category in a list by title, sync id or local
 * id. They also load every row from the DB adapter, either into the app's shared category list or
 * into a given list.
 */
package org.belbero.android.items;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.belbero.android.ApplicationEx;
import org.belbero.android.db.DBAdapter;

public class CategoryItem {
	public static final String KEY_TITLE = "title";
	public static final String KEY_GENRES = "genres";
	public static final String KEY_ORDER = "_order";
	public static final String KEY_DEFAULT = "is_default";
	public static final String KEY_SYNC = "sync_date";
	public static final String KEY_REMOVED = "removed";
	
	public static final long UNSORTED_ID = 0;
	
	public boolean Modify = false;
	/**
	 * Long.MAX_VALUE marks an item not yet stored; when Order ties, CategoryItemComparator puts
	 * such an item first.
	 */
	public Long id = Long.MAX_VALUE;
	public String Title = "";
	private String mGenres = "";
	public Long Order = 0L;
	public boolean isDefault = false;
	/**
	 * -1 means no sync id; getBy only matches sync ids above zero.
	 */
	public int syncId = -1;
	public boolean removed= false;
	
	public CategoryItem(Cursor values) {
		LoadDB(values);
	}

	public CategoryItem(Long id, String title) {
		this.id = id;
		this.Title = title;
	}

	public CategoryItem(String title) {
		this.Title = title;
		Modify = true;
	}


	public void setTitle(String value) {
		this.Title = value;
		Modify = true;
	}

	public void setOrder(long value) {
		this.Order = value;
		Modify = true;
	}

	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
		Modify = true;
	}

	public void LoadDB(Cursor values) {
		int count = values.getColumnCount();
		
		id = values.getLong(0);
		Title = values.getString(1);
		// Narrow cursors carry only id and title, so Order falls back to id, e.g. row id 7 sorts
		// with Order 7.
		if (count < 5) {
			Order = id;
		} else {
			mGenres = values.getString(2);
			Order = values.getLong(3);
			isDefault = values.getInt(4) == 1;
			
			// Past five columns the code reads indexes 5 and 6, so such a cursor must have at
			// least seven columns; removed is true for any positive value.
			if (values.getColumnCount() > 5){
				syncId = values.getInt(5);
				removed = values.getInt(6) > 0;
			}
		}
	}

	public void SaveDB(ContentValues values) {
		values.put(KEY_TITLE, Title);
		values.put(KEY_GENRES, mGenres);
		values.put(KEY_ORDER, Order);
		values.put(KEY_DEFAULT, isDefault ? 1 : 0);
		values.put(KEY_SYNC, syncId);
		values.put(KEY_REMOVED, removed ? 1 : 0);
	}

	/**
	 * Returns the first item in list order whose title equals the trimmed title ignoring case ("
	 * Fav " matches "fav"), or whose sync id equals a positive syncId; null if none.
	 */
	public static CategoryItem getBy(final String title, int syncId, List<CategoryItem> list){
		
		String trim = title != null ? title.trim() : null;
		
		for (CategoryItem bookmark: list){
			if ((trim != null && bookmark.Title.equalsIgnoreCase(trim)) 
					|| (syncId > 0 && bookmark.syncId == syncId))
				return bookmark;
		}
		return null;
	}
	
	public static CategoryItem getBySyncId(int syncId, List<CategoryItem> list){
		for (CategoryItem bookmark: list){
			if (bookmark.syncId == syncId)
				return bookmark;
		}
		return null;
	}
	
	public static CategoryItem getByLocalId(long id, List<CategoryItem> list){
		for (CategoryItem bookmark: list){
			// bookmark.id is a Long that is unboxed here, so the values are compared, not the
			// references.
			if (bookmark.id == id)
				return bookmark;
		}
		return null;
	}

	public static int loadItemsFromDb(ApplicationEx app){
		Cursor cKeys = app.DBAdapter.getAllCategories(false);
		// Index is 1-based: rows A, B(default), C return 2; with no default row the result is -1,
		// and with several defaults the last one wins.
		int index = 1;
		int defaultItem = -1;
		try {
			if (cKeys.moveToFirst()) {
				do {
					CategoryItem item = new CategoryItem(cKeys);
					app.globalData.categories.addCategory(item);
					if (item.isDefault)
						defaultItem = index;
					index++;
				} while (cKeys.moveToNext());
			}
		} finally {
			// Closing in finally releases the cursor even if building an item throws.
			DBAdapter.closeCursor(cKeys);
		}
		return defaultItem;
	}
	
	/**
	 * Same scan as above, but fills the given list without notifying any listener, and passes
	 * checkRemoved through to the adapter query.
	 */
	public static int loadItemsFromDb(ApplicationEx app, ArrayList<CategoryItem> list, boolean checkRemoved){
		Cursor cKeys = app.DBAdapter.getAllCategories(checkRemoved);
		int defaultItem = -1;
		int index = 1;
		try {
			if (cKeys.moveToFirst()) {
				do {
					CategoryItem item = new CategoryItem(cKeys);
					list.add(item);
					if (item.isDefault)
						defaultItem = index;
					index++;
				} while (cKeys.moveToNext());
			}
		} finally {
			DBAdapter.closeCursor(cKeys);
		}
		return defaultItem;
	
	}
}
