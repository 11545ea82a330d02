/*
 * Joins several ArrayAdapters into one list, putting a header row before each adapter's items.
 * Each section takes its adapter's count plus one positions, in the order the sections were added.
 * getItem, getItemViewType and getView each walk the sections, taking away each section's size
 * from the position until it falls inside one; position 0 of a section is its header. Subclasses
 * supply the header rows through getHeaderView.
 */
package org.belbero.android.adapters;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class MangaByCategoryAdapter extends BaseAdapter {

    public static final String TAG = "LoaderCategoryAdapter";
    private List<Section> sections = new ArrayList<>();

    public final int TYPE_SECTION_HEADER = 0;

    public MangaByCategoryAdapter() {
    }

    /**
     * Empties every child adapter and tells it so before dropping the sections, then refreshes
     * this list.
     */
    public void clear() {
        for ( Section s : sections ) {
            s.adapter.clear();
            s.adapter.notifyDataSetChanged();
        }
        sections.clear();
        notifyDataSetChanged();
    }

    /**
     * Does not notify observers, so the caller must call notifyDataSetChanged after adding
     * sections.
     */
    public void addSection(String caption, ArrayAdapter adapter) {
        sections.add(new Section(caption, adapter));
    }

    @Override
    public Object getItem(int position) {
        // With sections of 2 and 3 items, positions are: 0 header A, 1 and 2 items of A, 3 header
        // B, 4 to 6 items of B. Position 4 is not under the first section's size of 3, becomes 1,
        // and yields item 0 of B; a header position returns the Section itself.
        for (Section section : sections) {
            if (position == 0) return section;
            int size = section.adapter.getCount() + 1;
            if (position < size) return section.adapter.getItem(position - 1);
            position -= size;
        }
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Section section : sections)
            total += section.adapter.getCount() + 1; // Add the count of this section plus one for the separator
        return total;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Stays -1 for a position past every section.
        int type = -1;
        for( int index = 0; index < sections.size(); index++ ) {
            Section section = sections.get(index);
            if (position == 0) {
                Log.i(TAG,"getItemViewType : 0");
                type = TYPE_SECTION_HEADER;
                break;
            }
            int size = section.adapter.getCount() + 1;
            if (position < size) {
                Log.i(TAG,"getItemViewType : 01");
                type = 1;
                break;
            }
            position -= size;
        }
        return type;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected; any other position, even out of range, counts
        // as enabled.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // Counts the sections passed, so a header learns its own section's index.
        int index = 0;
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.get(i);
            if (position == 0) {
                view = getHeaderView( section.caption, index, convertView, parent);
                break;
            }
            int size = section.adapter.getCount() + 1;
            if (position < size) {
                // The recycled view is handed to the child adapter as is; the two view types keep
                // header views from being passed in here.
                view = section.adapter.getView( position - 1, convertView, parent);
                break;
            }
            position -= size;
            index++;
        }
        return view;
    }

    @Override
    public long getItemId(int position) {
        // The id is the flattened position, so it changes when sections before it grow or shrink.
        return position;
    }

    protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

    class Section {
        String caption;
        ArrayAdapter adapter;
        Section( String s, ArrayAdapter a ) {
            caption = s;
            adapter = a;
        }
    }
}
