package org.welvovan.common.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several adapters as one list. Each section takes one header row, then its adapter's rows,
 * so flat positions run across sections in order. A header row's item is its caption.
 */
public abstract class CategoryAdapter extends BaseAdapter {

    static final int TYPE_SECTION_HEADER = 0;

    private static class Section {
        String caption;
        Adapter adapter;

        Section(String caption, Adapter adapter) {
            this.caption = caption;
            this.adapter = adapter;
        }
    }

    private final List<Section> sections = new ArrayList<Section>();

    public void addSection(String caption, Adapter adapter) {
        sections.add(new Section(caption, adapter));
    }

    /**
     * A section of one fixed view. viewType is its row's view type; a negative one
     * (AdapterView.ITEM_VIEW_TYPE_IGNORE) keeps the view out of recycling.
     */
    public void addSection(String caption, final View view, final int viewType) {
        addSection(caption, new BaseAdapter() {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Object getItem(int position) {
                return view;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getItemViewType(int position) {
                return viewType;
            }

            @Override
            public int getViewTypeCount() {
                return viewType < 0 ? 1 : viewType + 1;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return view;
            }
        });
    }

    @Override
    public Object getItem(int position) {
        for (Section section : sections) {
            if (position == 0)
                return section.caption;
            int size = section.adapter.getCount() + 1;

            if (position < size)
                return section.adapter.getItem(position - 1);
            position = position - size;
        }
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Section section : sections) {
            total += section.adapter.getCount() + 1;
        }
        return total;
    }

    @Override
    public int getViewTypeCount() {
        int total = 1;
        for (Section section : sections) {
            total += section.adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is reserved for headers. Each section's own types are shifted past all earlier
        // sections' types, so recycled views never cross sections.
        int typeOffset = TYPE_SECTION_HEADER + 1;

        for (Section section : sections) {
            if (position == 0) return TYPE_SECTION_HEADER;
            int size = section.adapter.getCount() + 1;

            if (position < size) {
                int type = section.adapter.getItemViewType(position - 1);
                return type < 0 ? type : typeOffset + type;
            }

            position = position - size;
            typeOffset += section.adapter.getViewTypeCount();
        }
        return -1;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for (Section section : sections) {
            if (position == 0) return getHeaderView(section.caption, sectionnum, convertView, parent);
            int size = section.adapter.getCount() + 1;

            if (position < size) return section.adapter.getView(position - 1, convertView, parent);

            position = position - size;
            sectionnum++;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * index is the zero-based section number. A null caption is allowed.
     */
    protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);
}
