/*
 * A horizontal ViewPager implementation of the seamless reader. The pages list from the base class
 * is the same list the adapter shows, so addPage edits become visible after a notify.
 * Right-to-left reading reverses both where pages are inserted and how page indexes map to pager
 * positions. The adapter recycles page views that leave the pager. After a configuration change,
 * the current page and its neighbours get the fit setting reapplied.
 */
package org.belbero.android.fragments;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.belbero.android.R;
import org.belbero.android.activity.WatchActivity;
import org.belbero.android.helpers.AdsHelper;
import org.belbero.android.items.ChapterItem;

/**
 * Seamless reader that pages horizontally through pages with a ViewPager.
 */
public class HorizontalSeamlessReaderFragment extends BaseSeamlessReaderFragment {
	View parent;
	
    private ViewPager viewPager;
    private PageAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		contentView = inflater.inflate(R.layout.reader_pages, null);
		assert(contentView != null);

		baseViewPager = viewPager = (ViewPager)contentView.findViewById(R.id.viewpager);
		
		// Keeps one page on each side alive, which is why onConfigChanged updates exactly the
		// current position and the positions one before and one after.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setOnPageChangeListener(onPageChangeListener);
        viewPager.setAdapter(adapter = createAdapter());
        viewPager.setOnTouchListener(onTouchListener);
        
        return contentView;
	}
	

	void updatePage(int index) {
		// Out-of-range neighbours, such as -1 on the first page, are skipped here.
		if (index < 0 || index >= adapter.getCount())
			return;
		
		MangaPage mp = adapter.getItem(index);
		View v = getCurrentView(index);
		// Only pages with state 2 and a live view get the fit-page setting reapplied.
		if (v != null && mp.state == 2) {
			ViewHolder holder = (ViewHolder)v.getTag();
			holder.zoomView.zoomControl.setFitPage(WatchActivity.getFitPage()); ;
		}
	}
	
	
	@Override
	public void onConfigChanged() {
		super.onConfigChanged();

		// The position is captured now and the updates are posted 100 ms later on the content
		// view.
		final int currentPosition = getCurrentItemIndex();
		
		contentView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				updatePage(currentPosition);
				updatePage(currentPosition - 1);
				updatePage(currentPosition + 1);
			}
		}, 100);

	}
	
	
	ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        
        public void onPageSelected(int position) {
            onMangaPageChanged(position);
        }
        
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };    
	
	
	@Override
	protected View getCurrentView(int index) {
		return (index >= 0 && index < adapter.getCount()) ? adapter.getCurrentView(index) : null ;
	}


	@Override
	protected int getCurrentItemIndex() {
		return viewPager.getCurrentItem();
	}


	@Override
	protected void setCurrentItemIndex(int value) {
		// The adapter is notified first, so the pager knows the current page count before jumping
		// without animation.
		adapterNotifyDataSetChanged();
		viewPager.setCurrentItem(value, false);
	}


	@Override
	protected void removePagesChapter(ChapterItem ch) {
	}


	@Override
	protected void adapterNotifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}


	@Override
	protected int getPageIndexToViewIndex(int index) {
		boolean rightToLeft = isRightToLeft();
		if (rightToLeft) {
			// In right-to-left order the index is mirrored, and one more is added when ads are
			// shown. For example, with 5 pages, index 0 becomes 4, or 5 with ads.
			index = currentChapter.pages.size() - 1 - index;
			
			if (AdsHelper.showAds) {
				index += 1;
			}
		}
		return index;
	}


	@Override
	protected void addPage(MangaPage page, boolean toStart) {
		boolean rightToLeft = isRightToLeft();
		// XOR flips the end: left-to-right appends unless toStart, and right-to-left inserts at 0
		// unless toStart. So a right-to-left page for the end goes to position 0.
		if (rightToLeft ^ toStart)
			pages.add(0, page);
		else
			pages.add(page);

		
	}

	PageAdapter createAdapter() {
	
		return new PageAdapter(pages) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				return getPageView(position, convertView);
			}
		};
		
	}

	abstract static class PageAdapter extends PagerAdapter {

		/**
		 * The same list instance as the fragment's pages, so the adapter sees every change made
		 * through addPage.
		 */
		private ArrayList<MangaPage> items;
		
		/**
		 * A pool of page views taken off the pager by destroyItem, reused by instantiateItem.
		 */
		private ArrayList<View> cached = new ArrayList<View>();
		
		public PageAdapter(ArrayList<MangaPage> items) {
			this.items = items;
		}

		public abstract View getView(int position, View contentView, ViewGroup viewPager);

		
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			MangaPage mp = (MangaPage)object;
			container.removeView(mp.view);
			
			// Only ViewGroup views are pooled, and their bitmap is cleared first so a pooled view
			// keeps no image.
			if (mp.view instanceof ViewGroup) {
				ViewHolder holder = (ViewHolder)mp.view.getTag();
				holder.setBitmap(null);
				cached.add(mp.view);
			}
			
			mp.view = null;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			MangaPage mp = items.get(position);
			if (mp.view == null) 
				mp.view = getFromCache();
			
			// getView receives the page's existing view or a pooled one, or null, and the view it
			// returns becomes the page's view.
			mp.view = getView(position, mp.view, null);
			container.addView(mp.view);
			
			// The MangaPage itself is the pager's key object, and isViewFromObject matches it by
			// its current view.
			return mp;
		}


		private View getFromCache() {
			return cached.size() > 0 ? cached.remove(0) : null;
		}
		
		
		public MangaPage getItem(int index) {
			return items.get(index);
		}
		
		@Override
		public int getItemPosition(Object object) {
			// An identity search. A page no longer in the list gets POSITION_NONE, so the pager
			// destroys it on the next notify.
			for (int i = 0; i < items.size(); i++) {
				MangaPage mp = items.get(i);
				if (mp == object)
					return i;
			}
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg1 != null && arg0 != null && arg0 == ((MangaPage)arg1).view;
		}

		public View getCurrentView(int index) {
			return items.get(index).view;
		}
		
	}




}
