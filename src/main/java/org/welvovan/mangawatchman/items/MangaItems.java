/*
 * A list of manga items with linear lookups by id, title (case ignored), directory and link. It
 * also removes duplicates keyed on getMangaLink and sorts by Title. Lookups return the first match
 * or null. Items are compared in list order, so an item with a null Title or Directory throws when
 * reached.
 */
package org.welvovan.mangawatchman.items;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MangaItems extends ArrayList<BaseMangaItem> {

	private static final long serialVersionUID = 1L;
	
	public static final int RESULT_CODE_DOWNLOAD = 1; 
	public static final int RESULT_CODE_CANCEL = 2;
	
	public BaseMangaItem getMangaById(long id){
		for(BaseMangaItem item : this){
			if(item.id == id)
				return item;
		}
		return null;
	}
	
	public BaseMangaItem getMangaByTitle(String title){
		for(BaseMangaItem item : this){
			if(item.Title.equalsIgnoreCase(title))
				return item;
		}
		return null;
	}
	
	public BaseMangaItem getMangaByDirectory(String dir){
		for(BaseMangaItem item : this){
			if(item.Directory.equals(dir))
				return item;
		}
		return null;
	}	
	
	/** find manga by link */
	public static BaseMangaItem getMangaByLink(ArrayList<? extends BaseMangaItem> list, String link){
		for(BaseMangaItem item : list){
			if(item.getMangaLink().equals(link))
				return item;
		}
		return null;
	}
	
	/**полностью избавляется от найденных дубликатов
	 * @return количество*/
	public static int removeAllDublicates(ArrayList<? extends BaseMangaItem> list, ArrayList<BaseMangaItem> dubles, boolean removeOpenedItem){
		int res = 0;
		
		for(int i = list.size() - 1; i >= 0; --i){
			BaseMangaItem m_item = list.get(i);
			boolean find = false;
			for(int j = i-1; j>=0; --j){
				BaseMangaItem m_item_cmpr = list.get(j);
				if(m_item.getMangaLink().equals(m_item_cmpr.getMangaLink())){
					list.remove(j);
					if(dubles != null)
						dubles.add(m_item_cmpr);
					find = true;
					--i;
					++res;
				}
			}
			if(find && removeOpenedItem){
				list.remove(i);
				if(dubles != null)
					dubles.add(m_item);
				++res;
			}
		}
		return res;
	}
	
	public void removeManga(int m_index)
	{
		BaseMangaItem m_item = get(m_index);
	
		// Remove() is called on the item before it leaves the list.
		m_item.Remove();
		remove(m_index);
	}
	
	public static class MangaComparator implements Comparator<BaseMangaItem> {
		@Override
		public int compare(BaseMangaItem mItem1, BaseMangaItem mItem2) {
			// The comparison is case-sensitive, unlike getMangaByTitle.
			return mItem1.Title.compareTo(mItem2.Title);
		}
	}
	
	public void sort(){
		Collections.sort(this, new MangaComparator());
	}
}
