package org.welvovan.common.view.listviewdragginganimation;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * An ArrayAdapter whose item ids follow the items, not their positions, so a row keeps its id while
 * it is dragged to another place. Call makeIds after adding items.
 */
public class StableArrayAdapter<T> extends ArrayAdapter<T> {
	private final HashMap<T, Integer> idMap = new HashMap<T, Integer>();
	private final List<T> objects;

	public StableArrayAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
		this.objects = objects;
		makeIds();
	}

	public void makeIds() {
		idMap.clear();
		for (int i = 0; i < objects.size(); i++)
			idMap.put(objects.get(i), i);
	}

	@Override
	public long getItemId(int position) {
		Integer id = position < 0 || position >= getCount() ? null : idMap.get(getItem(position));
		return id == null ? AdapterView.INVALID_ROW_ID : id;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
