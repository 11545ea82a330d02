/*
 * Builds a sectioned slide menu from captioned ArrayAdapter sections, where each section shows a
 * header row followed by its adapter's rows. Every position query walks the sections in order,
 * treats position 0 as the header, and otherwise subtracts the section's length (children plus
 * one) before moving on. Header views are inflated from the slide_menu_section layout and keep
 * their title TextView in the view tag.
 */
package org.belbero.android.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.belbero.android.R;

public class SlideMenuAdapter extends BaseAdapter {

    static final String TAG="SlideMenuAdapter";
    /**
     * Headers use type 0, and child types start at 1.
     */
    public static int TYPE_SECTION_HEADER = 0;

    class Section  {
        String caption;
        ArrayAdapter adapter;

        Section(String caption, ArrayAdapter adapter) {
            this.caption = caption;
            this.adapter = adapter;
        }
    }

    protected final LayoutInflater inflater;
    private List<Section> sections = new ArrayList<>();


    public SlideMenuAdapter(Context context) {
        inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    public SlideMenuAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * Empties every child ArrayAdapter and notifies it before dropping the sections, which leaves
     * the menu empty.
     */
    public void clear() {
        for (Section section:sections) {
            section.adapter.clear();
            section.adapter.notifyDataSetChanged();
        }
        sections.clear();
        notifyDataSetChanged();
    }

    public void addSection(String caption, ArrayAdapter adapter) {
        sections.add(new Section(caption,adapter));
    }

    /**
     * A header position returns the Section object, a child position returns the ArrayAdapter's
     * item at position minus one, and a position past the end gives null. Example: with sections
     * of 3 and 2 rows, position 5 skips a size of 4, becomes 1 and returns the second adapter's
     * item 0.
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
     * Each section adds one header row, so sections of 3 and 2 give 7; the total is logged on
     * every call.
     */
    @Override
    public int getCount() {
        int total=0;
        for (Section section:sections) {
            total+=section.adapter.getCount()+1;
        }
        Log.i(TAG, "getCount=" + String.valueOf(total));
        return total;
    }

    /**
     * Must match the offsets handed out by getItemViewType: one header type plus every child's
     * type count.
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
     * Child types are shifted by 1 plus the type counts of earlier sections, so headers and child
     * rows never share a recycle pool.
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

    public boolean areAllItemsSelectable() {
        return false;
    }

    /**
     * Header rows cannot be clicked.
     */
    @Override
    public boolean isEnabled(int i) {
        return getItemViewType(i) != TYPE_SECTION_HEADER;
    }

    /**
     * sectionnum counts the sections skipped so far and is passed to getHeaderView as the index.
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
     * A recycled convertView is reused only if its tag is a TextView, which marks a header built
     * here; otherwise a fresh header is inflated and its title TextView is stored in the tag.
     */
    private View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
        View view;
        TextView text;
        if (convertView == null || !(convertView.getTag() instanceof TextView)) {
            view = inflater.inflate(R.layout.slide_menu_section, null);
            text = (TextView)view.findViewById(R.id.text_title);
            view.setTag(text);
        } else {
            view = convertView;
            text=(TextView)convertView.getTag();
        }
        text.setText(caption);
        return view;
    }
}
