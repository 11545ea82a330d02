/*
 * Base class that flattens captioned ChaptersAdapter sections into one list, where each header row
 * is followed by that section's children. Positions are found by walking the sections in order and
 * subtracting each section's child count plus one. Subclasses supply the header view through
 * getHeaderView; everything else is done here, including the group-item helpers that work on each
 * child's groupItems. clear also empties each child's mChapters before notifying it, then drops
 * all sections.
 */
package org.belbero.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.belbero.android.items.ChapterItem;

public abstract class RecieveCategoryAdapter extends BaseAdapter {

    public static final String TAG = "DownloadHistoryCategoryAdapter";
    /**
     * Header rows take type 0, and child types are offset above it.
     */
    public static int TYPE_SECTION_HEADER = 0;
    private List<Section> sections = new ArrayList<>();


    /**
     * Children are emptied and notified first, while the sections are still reachable; only then
     * is the section list cleared.
     */
    public void clear() {
        for (Section section:sections) {
            section.adapter.mChapters.clear();
            section.adapter.notifyDataSetChanged();
        }
        sections.clear();
        notifyDataSetChanged();
    }

    public boolean containsInGroupItems(ChapterItem value) {
        for (Section section:sections) {
            if (section.adapter.groupItems.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The chapter goes into the groupItems of the first section whose adapter gives it a
     * non-negative position; chapters that match no section are ignored.
     */
    public void addInGroupItems(ChapterItem value) {
        for (Section section:sections) {
            if (section.adapter.getPosition(value)>=0) {
                section.adapter.groupItems.add(value);
                break;
            }
        }
    }

    /**
     * Removal happens only in the first matching section, as in addInGroupItems.
     */
    public void removeInGroupItems(ChapterItem value) {
        for (Section section:sections) {
            if (section.adapter.getPosition(value)>=0) {
                section.adapter.groupItems.remove(value);
                break;
            }
        }
    }

    /**
     * Counts selections across all sections, duplicates included.
     */
    public int getCountGroupItems() {
        int count=0;
        for (Section section:sections) {
            count+=section.adapter.groupItems.size();
        }
        return count;
    }

    /**
     * Returns a fresh list, so callers can change it without touching the sections.
     */
    public ArrayList<ChapterItem> generateGroupItems() {
        ArrayList<ChapterItem> items = new ArrayList<>();
        for (Section section:sections) {
            items.addAll(section.adapter.groupItems);
        }
        return items;
    }

    public void clearGroupItems() {
        for (Section section:sections) {
            section.adapter.groupItems.clear();
        }
    }

    public void addSection(String caption, ChaptersAdapter adapter) {
        sections.add(new Section(caption,adapter));
    }


    /**
     * Position 0 of a section is its header and returns the Section; any other position minus one
     * indexes the child. Example: with child counts 1 and 4, position 3 skips a size of 2, becomes
     * 1 and returns the second child's item 0.
     */
    @Override
    public Object getItem(int position) {
        for (Section section:sections) {
            if (position == 0)
                return section;
            int size = section.adapter.getCount() + 1;

            if (position < size)
                return section.adapter.getItem(position - 1);
            position = position - size;
        }
        return null;
    }

    @Override
    public int getCount() {
        int total=0;
        for (Section section:sections) {
            total+=section.adapter.getCount()+1;
        }
        return total;
    }

    /**
     * The header type plus every child's type count; this must stay in step with the offsets in
     * getItemViewType.
     */
    @Override
    public int getViewTypeCount() {
        int total=1;
        for (Section section:sections) {
            total+=section.adapter.getViewTypeCount();
        }
        return total;
    }

    /**
     * Example: with children of 2 and 3 types, the second section's child type 1 becomes 1 + 2 + 1
     * = 4. A result of -1 means the position lies past the last section.
     */
    @Override
    public int getItemViewType(int position) {
        int typeOffset = TYPE_SECTION_HEADER + 1;

        for(Section section: sections){
            if (position == 0) return TYPE_SECTION_HEADER;
            int size = section.adapter.getCount() +1;

            if (position < size) return typeOffset + section.adapter.getItemViewType(position-1);

            position = position - size;
            typeOffset += section.adapter.getViewTypeCount();
        }
        return -1;
    }



    /**
     * Reports that not every row can be selected, since header rows are disabled.
     */
    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    /**
     * The header index passed to getHeaderView is the number of sections already skipped.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for(Section section: sections){
            if (position == 0) return getHeaderView(section.caption, sectionnum, convertView, parent);
            int size = section.adapter.getCount() + 1;

            if (position < size) return section.adapter.getView(position - 1, convertView, parent);

            // otherwise jump into next section
            position = position - size;
            sectionnum++;
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Receives the section caption and its zero-based index; convertView is either a recycled row
     * or null.
     */
    protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

    /**
     * Pairs a caption with the child adapter whose rows follow that caption.
     */
    class Section  {
        String caption;
        ChaptersAdapter adapter;

        Section(String caption, ChaptersAdapter adapter) {
            this.caption = caption;
            this.adapter = adapter;
        }
    }
}
