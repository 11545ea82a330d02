package org.belbero.android.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.belbero.android.items.LinkCategory;
import org.belbero.android.items.MangaItem;

/**
 * Orders for sorted lists of mangas and category links, and a binary search over them. Null
 * strings sort first.
 */
public class SortHelper {

    static int compareStrings(String lhs, String rhs) {
        if (lhs == null)
            return rhs == null ? 0 : -1;
        return rhs == null ? 1 : lhs.compareTo(rhs);
    }

    public static Comparator<MangaItem> comparatorByLink = new Comparator<MangaItem>() {
        @Override
        public int compare(MangaItem lhs, MangaItem rhs) {
            return compareStrings(lhs.getMangaLink(), rhs.getMangaLink());
        }
    };

    public static Comparator<MangaItem> comparatorByLocalId = new Comparator<MangaItem>() {
        @Override
        public int compare(MangaItem lhs, MangaItem rhs) {
            return Long.valueOf(lhs.id).compareTo(rhs.id);
        }
    };

    public static Comparator<MangaItem> comparatorBySyncId = new Comparator<MangaItem>() {
        @Override
        public int compare(MangaItem lhs, MangaItem rhs) {
            return compareStrings(lhs.syncId, rhs.syncId);
        }
    };

    public static Comparator<LinkCategory> comparatorLinks = new Comparator<LinkCategory>() {
        @Override
        public int compare(LinkCategory lhs, LinkCategory rhs) {
            int res = compareStrings(lhs.mangaSync, rhs.mangaSync);
            return res != 0 ? res : Integer.valueOf(lhs.categorySync).compareTo(rhs.categorySync);
        }
    };

    /**
     * The item of sorted equal to key by comparator, or null when there is none.
     */
    public static <T> T findItemFromSortList(T key, List<T> sorted, Comparator<? super T> comparator) {
        int i = Collections.binarySearch(sorted, key, comparator);
        return i >= 0 ? sorted.get(i) : null;
    }

    /**
     * A sorted copy; the list itself is left as it is.
     */
    public static <T> List<T> cloneListAndSort(List<? extends T> list, Comparator<? super T> comparator) {
        List<T> result = new ArrayList<T>(list);
        Collections.sort(result, comparator);
        return result;
    }
}
