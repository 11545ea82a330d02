/*
 * Backs a list or an indicator with ViewAdapterItem entries, each holding a title, a type, a
 * layout resource and possibly a prebuilt view. getView inflates the entry's layout only when no
 * recycled view is offered, and it binds no data; getTitle serves titles to the TitleProvider
 * indicator. refreshTypes derives the view-type count from the distinct type values, and the
 * constructor calls it once.
 */
package org.belbero.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.viewpagerindicator.TitleProvider;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewAdapter extends BaseAdapter implements TitleProvider  {

    private LayoutInflater mInflater;
    private ArrayList<ViewAdapterItem> mList;
    /**
     * Number of distinct item types; never below 1.
     */
    private  int mTypeCount=1;


    /**
     * Built either with a type and a layout resource or with a ready view; the second form leaves
     * type and layout at 0.
     */
    public static class ViewAdapterItem {
        public String title = "";
        public int type = 0;
        public int layout=0;
        public View view=null;

        public ViewAdapterItem(String title, int type, int layout) {
            this.title=title;
            this.type=type;
            this.layout=layout;
        }

        public ViewAdapterItem(String title, View view) {
            this.title=title;
            this.view=view;
        }


    }

    public ViewAdapter(Context context, ArrayList<ViewAdapterItem> list) {
        this.mInflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        this.mList = list;
        refreshTypes();
    }

    @Override
    public int getItemViewType(int position) {
        return mList.get(position).type;
    }

    @Override
    public int getViewTypeCount() {
        return mTypeCount;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    /**
     * Returns the position itself, not the ViewAdapterItem.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * A non-null convertView is returned unchanged, whatever layout the entry at this position
     * names.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewAdapterItem dict = mList.get(position);

        if (convertView == null) {
            convertView = mInflater.inflate(dict.layout, null);
        }
        return convertView;
    }

    @Override
    public String getTitle(int index) {
        return mList.get(index).title;
    }

    /**
     * Counts the distinct type values across entries. Example: types 0, 0 and 2 give two keys, so
     * mTypeCount is 2. An empty list gives 0, which is raised to 1 because an adapter must report
     * at least one view type. Call this again after the list's types change.
     */
    public void refreshTypes() {
        mTypeCount=0;
        HashMap<Integer,Integer> typeCount = new HashMap<Integer, Integer>();
        for(ViewAdapterItem item:mList) {
            int count=0;
            if (typeCount.containsKey(item.type))
                count=typeCount.get(item.type);
            count++;
            typeCount.put(item.type, count);
        }
        mTypeCount=typeCount.keySet().size();
        if (mTypeCount==0)
            mTypeCount=1;
    }
}
