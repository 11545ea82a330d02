package org.belbero.android.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.viewpagerindicator.TitleProvider;

import java.util.ArrayList;

import org.belbero.android.items.CategoryItem;
import org.belbero.android.items.MangaItem;

/**
 * A ViewPager adapter whose pages are the prebuilt rootView of each ViewCategoryItem. It never
 * creates views, so rootView must be set before a page is instantiated.
 */
public class MangaCategoryAdapter extends PagerAdapter implements TitleProvider {
    private ArrayList<ViewCategoryItem> mCategories;
    Context context;

    public static class ViewCategoryItem {
        public ViewCategoryItem( CategoryItem c ) {
            this.object = c;
        }
        public ArrayList<MangaItem> items = new ArrayList<MangaItem>();
        public CategoryItem object;
        public View rootView;
        public ArrayAdapter<MangaItem> adapter;
    }

    public MangaCategoryAdapter(Context context, ArrayList<ViewCategoryItem> items) {
        this.context = context;
        this.mCategories = items;
    }
    @Override
    public int getCount() {
        return mCategories.size();
    }
    public ViewCategoryItem getItem( int pos ) {
        return mCategories.get(pos);
    }

    @Override
    public String getTitle(int position) {
        return mCategories.get(position).object.Title;
    }
    @Override public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    /**
     * Create the page for the given position.  The adapter is responsible
     * for adding the view to the container given here, although it only
     * must ensure this is done by the time it returns from
     * {@link #finishUpdate(ViewGroup)}.
     *
     * @param collection The containing View in which the page will be shown.
     * @param position The page position to be instantiated.
     * @return Returns an Object representing the new page.  This does not
     * need to be a View, but can be some other container of the page.
     */
    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // A view that still has a parent cannot be added again, so this relies on destroyItem
        // having removed it first.
        collection.addView( mCategories.get(position).rootView );
        return mCategories.get(position).rootView;
    }

    @Override
    public int getItemPosition(Object object) {
        // A view not in the list reports -1, which PagerAdapter reads as POSITION_UNCHANGED.
        int index = -1;
        for ( int i=0; i < mCategories.size(); i++) {
            ViewCategoryItem c = mCategories.get(i);
            if (c.rootView == object) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Page objects are the page views themselves.
        return view == o;
    }
    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {}
    @Override
    public Parcelable saveState() {
        // No pager state is saved, and restoreState ignores what it is given.
        return null;
    }

}
