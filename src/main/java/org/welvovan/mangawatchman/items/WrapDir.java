package org.welvovan.mangawatchman.items;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.welvovan.common.AlphanumComparator;

/**
 * A folder listing: the folder itself and its entries.
 */
public class WrapDir {
	public WrapFile dir;
	public ArrayList<WrapFile> files = new ArrayList<WrapFile>();

	public WrapDir(WrapFile dir) {
		this.dir = dir;
	}

	/**
	 * ".." first, then folders, then files, each by name in natural order.
	 */
	public void sort() {
		Collections.sort(files, new Comparator<WrapFile>() {
			@Override
			public int compare(WrapFile f1, WrapFile f2) {
				boolean up1 = "..".equals(f1.getName()), up2 = "..".equals(f2.getName());
				if (up1 != up2)
					return up1 ? -1 : 1;
				if (f1.isDir() != f2.isDir())
					return f1.isDir() ? -1 : 1;
				return AlphanumComparator.compareStrings(f1.getName(), f2.getName());
			}
		});
	}
}
