/*
 * Shows a fixed list of prebuilt pages in a ViewPager, each pairing a title with an already
 * created View. instantiateItem adds the page's view to the container and returns that same view
 * as the page key, so isViewFromObject is a plain identity check and destroyItem can remove the
 * key directly. Titles for both the pager and the TitleProvider indicator come from the same list.
 */
package org.belbero.android.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.TitleProvider;

import java.util.ArrayList;

public class SimplePagerAdapter extends PagerAdapter implements TitleProvider {

    Context context;

    private ArrayList<? extends BasePage> pageAdapters;

    public static class BasePage {
        public final String title;
        public final View view;
        public BasePage(String title, View view) {
            this.title=title;
            this.view=view;
        }
    }

    public SimplePagerAdapter(Context context, ArrayList<? extends BasePage> pageAdapters) {
        this.context=context;
        this.pageAdapters=pageAdapters;
    }

    @Override
    public int getCount() {
        return pageAdapters.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // The page's view is reused as it is, so each page keeps its state between being shown and
        // removed.
        BasePage basePage = pageAdapters.get(position);
        View view = basePage.view;
        collection.addView(view);
        return view;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageAdapters.get(position).title;
    }

    /**
     * Converts the CharSequence title to a String for TitleProvider; a null title would throw
     * here.
     */
    @Override
    public String getTitle(int position) {
        return getPageTitle(position).toString();
    }

}
