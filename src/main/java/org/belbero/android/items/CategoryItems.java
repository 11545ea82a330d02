/*
 * A category list that updates itself first and then forwards add, remove and reorder to an
 * optional listener, so a UI can mirror each change. Sort orders by Order descending, then id
 * descending.
 */
package org.belbero.android.items;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CategoryItems extends ArrayList<CategoryItem>{
	
	private static final long serialVersionUID = 1L;

	/**
	 * Puts higher Order first and, on equal Order, higher id first: Order 5 vs 3 returns -1, so 5
	 * comes first. Equality uses longValue because == on two Long objects compares references.
	 */
	public static  class CategoryItemComparator implements Comparator<CategoryItem> {
		@Override
		public int compare(CategoryItem item1, CategoryItem item2) {
			// item1-first, item2-second
			if ((item1.Order > item2.Order) || ((item1.Order.longValue() == item2.Order.longValue()) && (item1.id > item2.id)))
				return -1;

			if ((item1.Order < item2.Order) || ((item1.Order.longValue() == item2.Order.longValue()) && (item1.id < item2.id)))
				return 1;

			return 0;
		}
	}
	
	public IOnCategoryChange onCategoryChange;
	
	public void addCategory(CategoryItem item) {
		add(item);
		if (onCategoryChange != null)
			onCategoryChange.addCategory(item);
	}

	public void removeCategory(CategoryItem item) {
		// The position is taken before removal so the listener gets the index the item had; it is
		// -1 when the item is absent.
		int pos = indexOf(item);
		remove(item);
		if (onCategoryChange != null)
			onCategoryChange.removeCategory(pos, item);
	}

	public void reorderCategory(int oldpos, int pos) {
		// remove returns the moved element, which is inserted at pos in the already shortened
		// list.
		add(pos, remove(oldpos));
		if (onCategoryChange != null)
			onCategoryChange.reorderCategory(oldpos, pos);
	}

	public void Sort(){
		Collections.sort(this, new CategoryItemComparator());
	}	

	public interface IOnCategoryChange {
		public void addCategory(CategoryItem item);

		public void reorderCategory(int pos, int newPos);

		public void removeCategory(int pos, CategoryItem item);
		
		public void notifyChange();
	}	
}
