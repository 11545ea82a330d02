package org.welvovan.common.memory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Debug leak counter: objects are tracked through weak references, so only the ones still
 * reachable are counted.
 */
public class LeaksManager {

	final String name;
	final ArrayList<WeakReference<Object>> objects = new ArrayList<WeakReference<Object>>();

	public LeaksManager(String name) {
		this.name = name;
	}

	public synchronized void add(Object obj) {
		objects.add(new WeakReference<Object>(obj));
	}

	/**
	 * Drops the collected entries and returns how many tracked objects are still alive.
	 */
	public synchronized int getCheckAndCount() {
		for (int i = objects.size() - 1; i >= 0; i--) {
			if (objects.get(i).get() == null)
				objects.remove(i);
		}
		return objects.size();
	}
}
