/*
 * Pages a list of ViewAdapterItem entries in a vertical pager, using each entry object as the page
 * key and caching its view on that entry. instantiateItem asks the subclass's getView for a view,
 * passing in the cached one for reuse, stores the result back on the entry and adds it to the
 * container; destroyItem removes that cached view. Both steps log the container's child count and
 * the elapsed milliseconds.
 */
package org.belbero.android.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.VerticalPagerAdapter;

import java.util.ArrayList;

public abstract class ViewVerticalAdapter extends VerticalPagerAdapter {

    /**
     * Shared with the caller; each entry's view field is rewritten whenever its page is
     * instantiated or refreshed.
     */
    private ArrayList<ViewAdapter.ViewAdapterItem> items;

    public ViewVerticalAdapter(Context context, ArrayList<ViewAdapter.ViewAdapterItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * object is the entry returned by instantiateItem, so its cached view is the one to remove;
     * the view stays on the entry for later reuse.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        long s = System.currentTimeMillis();
        ViewAdapter.ViewAdapterItem item= (ViewAdapter.ViewAdapterItem)object;
        container.removeView(item.view);
        Log.i("ViewAdapter","PaperView --> destroyItem2: "+container.getChildCount()+", "+(System.currentTimeMillis()-s));
    }



    /**
     * Returns the entry, not the view, as the page key; isViewFromObject then matches through the
     * entry's view.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewAdapter.ViewAdapterItem page=items.get(position);
        long s = System.currentTimeMillis();
        page.view = getView(position, page.view, null);
        container.addView(page.view);
        Log.i("ViewAdapter","PaperView --> instantiateItem2: "+container.getChildCount()+", "+(System.currentTimeMillis()-s));
        return page;
    }

    public abstract View getView(int position, View convertView, ViewGroup parent);

    public ViewAdapter.ViewAdapterItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Matches by identity, so an equal but different entry object is treated as gone.
     */
    @Override
    public int getItemPosition(Object object) {
        for (int index=0;index<items.size();index++) {
            ViewAdapter.ViewAdapterItem item=items.get(index);
            if (item == object)
                return index;
        }
        // item is no longer in the list
        return -2;

    }

    /**
     * The null checks cover keys or views that have not been created yet.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object != null && view != null && view == ((ViewAdapter.ViewAdapterItem)object).view;
    }

    public View getCurrentView(int i) {
        return items.get(i).view;
    }

    /**
     * Rebuilds the cached view of an in-range page through getView; ids out of range are ignored,
     * and the container itself is not touched.
     */
    public void refreshPage(int Id) {
        Log.i("", "PAGE Id=" + Id);
        if (Id >= 0 && Id < items.size()) {
            ViewAdapter.ViewAdapterItem page=items.get(Id);
            page.view = getView(Id, page.view, null);
        }
    }

}
