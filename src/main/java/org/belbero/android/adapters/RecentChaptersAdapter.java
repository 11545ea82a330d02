/*
 * Flattens several captioned ChaptersAdapter sections into one list, where each section shows a
 * header row followed by its child rows. Positions, items, view types and views are all found the
 * same way: walk the sections in insertion order, treat position 0 as the current header, and
 * otherwise subtract that section's length (child count plus one) and move on to the next section.
 * The group-item methods read and change each child adapter's groupItems collection, so selection
 * state is held by the children rather than here. Sections are added with addSection, and clear
 * drops them all.
 */
package org.belbero.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.belbero.android.R;
import org.belbero.android.items.ChapterItem;
import org.welvovan.common.android.CategoryAdapter;

public class RecentChaptersAdapter extends CategoryAdapter {

    public static final String TAG="RecentChaptersAdapter";
    /**
     * Header rows use view type 0, and child view types are shifted above it so the two never
     * collide.
     */
    public static int TYPE_SECTION_HEADER = 0;

    class Section  {
        String caption;
        ChaptersAdapter adapter;

        Section(String caption, ChaptersAdapter adapter) {
            this.caption = caption;
            this.adapter = adapter;
        }
    }

    protected final LayoutInflater inflater;
    /**
     * Kept in insertion order, which is also the order the sections appear in the flattened list.
     */
    private List<Section> sections = new ArrayList<RecentChaptersAdapter.Section>();

    public RecentChaptersAdapter(Context context) {
        inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    public RecentChaptersAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }



    /**
     * Each child is notified before the section list is emptied; the child adapters' own data is
     * left as it is.
     */
    public void clear() {
        for (Section section:sections) {
            section.adapter.notifyDataSetChanged();
        }
        sections.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns true as soon as any section's groupItems holds the value.
     */
    public boolean containsInGroupItems(ChapterItem value) {
        for (Section section:sections) {
            if (section.adapter.groupItems.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the chapter to the groupItems of the first section whose adapter reports a non-negative
     * position for it; if no adapter does, nothing is added.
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
     * Works like addInGroupItems: it removes the value only from the first section whose adapter
     * reports a position for it.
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
     * Sums over all sections, so a chapter held by two sections is counted twice.
     */
    public int getCountGroupItems() {
        int count=0;
        for (Section section:sections) {
            count+=section.adapter.groupItems.size();
        }
        return count;
    }

    /**
     * Builds a new list on each call, joining the groupItems in section order.
     */
    public ArrayList<ChapterItem> generateGroupItems() {
        ArrayList<ChapterItem> items = new ArrayList<ChapterItem>();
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
     * Example: sections with 2 and 3 children give the rows H0,a,b,H1,c,d,e. Position 4 is past
     * the first section's size of 3, so it becomes 1 and maps to the second adapter's item 0. A
     * header position returns the Section object itself, and a position past the end returns null.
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

    /**
     * Each section adds one header row to its child count, so two sections of 2 and 3 items give 7
     * rows.
     */
    @Override
    public int getCount() {
        int total=0;
        for (Section section:sections) {
            total+=section.adapter.getCount()+1;
        }
        return total;
    }

    /**
     * One type for headers plus the sum of every child's type count, which matches the offsets
     * used in getItemViewType.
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
     * The offset grows by the type count of each skipped section. With children having 2 and 1
     * types, the second section's type 0 becomes 1 + 2 + 0 = 3. Positions past the end give -1.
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

    @Override
    public boolean areAllItemsSelectable() {
        return false;
    }

    /**
     * Header rows cannot be clicked; every other row can.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    /**
     * Uses the same walk as getItem; sectionnum counts the headers passed so far and is handed to
     * getHeaderView as the section index.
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

    /**
     * The flattened position doubles as the id, so ids shift whenever sections are added or
     * cleared.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * A given convertView is cast straight to TextView; because headers have their own view type,
     * the list only passes recycled header rows into this call.
     */
    @Override
    protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
        TextView result;
        if (convertView == null)
            result = (TextView) inflater.inflate(R.layout.download_history_cat, null);
        else
            result = (TextView) convertView;

        result.setText(caption);
        return(result);
    }

}
