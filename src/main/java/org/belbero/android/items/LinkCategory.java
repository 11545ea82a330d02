/*
 * Represents one link between a manga and a category, identified both by local database ids and by
 * sync identifiers, and maps it to and from database rows. loadFromDb reads rows by column
 * position, while saveToDb writes them by column name and leaves out the local id. The static
 * getBy... helpers search an in-memory list linearly and return the first match or null.
 * loadItemsFromDb fills such a list for one manga from the database adapter.
 */
package org.belbero.android.items;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.belbero.android.ApplicationEx;
import org.belbero.android.db.DBAdapter;

public class LinkCategory
{
	
	public static final String KEY_MANGA_ID = "manga_id";
	public static final String KEY_CATEGORY_ID = "category_id";
	public static final String KEY_MANGA_SYNC = "manga_sync";
	public static final String KEY_CATEGORY_SYNC = "syncId";
	public static final String KEY_DATE_LONG = "date_long";
	public static final String KEY_REMOVED = "removed";

	/**
	 * Stays Long.MAX_VALUE unless loadFromDb reads a row; the other two constructors leave it
	 * alone.
	 */
	public long id = Long.MAX_VALUE;
	public long mangaId;
	public long categoryId;
	public String mangaSync;
	public int categorySync = -1;
	public long dateLong;
	public boolean removed = false;

	public LinkCategory()
	{
	}

	public LinkCategory(MangaItem m, CategoryItem c)
	{
		mangaId = m.id;
		categoryId = c.id;
		mangaSync = m.syncId;
		categorySync = c.syncId;
	}

	public LinkCategory(Cursor cursor)
	{
		loadFromDb(cursor);
	}

	
	public void loadFromDb(Cursor cursor)
	{
		// Columns are read by position, so the query behind the cursor must return them in this
		// order: id, manga id, category id, manga sync, category sync, date, removed.
		int i = 0;
		id = cursor.getLong(i++);
		mangaId = cursor.getLong(i++);
		categoryId = cursor.getLong(i++);
		mangaSync = cursor.getString(i++);
		categorySync = cursor.getInt(i++);
		dateLong = cursor.getLong(i++);
		// Any positive stored value counts as removed; saveToDb writes it back as 1 or 0.
		removed = cursor.getInt(i++) > 0;
	}
	
	public void saveToDb(ContentValues cv)
	{
		// The local id is not put into the values.
		cv.put(KEY_MANGA_ID, mangaId);
		cv.put(KEY_CATEGORY_ID, categoryId);
		cv.put(KEY_MANGA_SYNC, mangaSync);
		cv.put(KEY_CATEGORY_SYNC, categorySync);
		cv.put(KEY_DATE_LONG, dateLong);
		cv.put(KEY_REMOVED, removed ? 1 : 0);
	}

	public static LinkCategory getBy(long mangaId, long categoryId, List<LinkCategory> items)
	{
		LinkCategory category = null;
		for (LinkCategory c : items)
		{
			if (c.mangaId == mangaId && c.categoryId == categoryId)
			{
				category = c;
				break;
			}
		}
		return category;
	}
	
	public static LinkCategory getBySync(String mangaSync, int categorySync, List<LinkCategory> items)
	{
		LinkCategory category = null;
		for (LinkCategory c : items)
		{
			// Because equals is called on the argument, a null mangaSync argument throws, while
			// list items with a null mangaSync simply do not match.
			if (mangaSync.equals(c.mangaSync) && c.categorySync == categorySync)
			{
				category = c;
				break;
			}
		}
		return category;
	}
	
	public static LinkCategory getByCategoryId(long categoryId, List<LinkCategory> items)
	{
		LinkCategory category = null;
		for (LinkCategory c : items)
		{
			if (c.categoryId == categoryId)
			{
				category = c;
				break;
			}
		}
		return category;
	}

	public static LinkCategory getByMangaId(long mangaId, List<LinkCategory> items)
	{
		LinkCategory category = null;
		for (LinkCategory c : items)
		{
			if (c.mangaId == mangaId)
			{
				category = c;
				break;
			}
		}
		return category;
	}

	public static LinkCategory getByLocalId(long id, List<LinkCategory> items)
	{
		LinkCategory category = null;
		for (LinkCategory c : items)
		{
			if (c.id == id)
			{
				category = c;
				break;
			}
		}
		return category;
	}

	public static void loadItemsFromDb(ApplicationEx ex, ArrayList<LinkCategory> items, long mangaId)
	{
		
		// Appends to items without clearing the list first, so an empty result leaves it
		// unchanged; the finally block closes the cursor even if reading a row throws.
		Cursor cursor = ex.DBAdapter.getAllLinksCategories(mangaId, Long.MAX_VALUE);
		try
		{
			if (cursor.moveToFirst())
			{
				do
				{
					items.add(new LinkCategory(cursor));
				} while (cursor.moveToNext());
			}
		}
		finally
		{
			DBAdapter.closeCursor(cursor);
		}
	}
}
