/*
 * Displays the reader's pages as one vertical list that is read top to bottom and never right to
 * left. A pinch zooms a page only across its width, and the row's height is then taken from the
 * zoomed view so that taller pages push the rows below them down. Rows that scroll out of view
 * save their zoom state into their MangaPage and drop their bitmap. Row heights come back from
 * that saved state: ads use a fixed height, and pages without a saved size or zoom use half the
 * list height. The protected overrides let the base class move, redraw and remove pages through
 * the CustomListView.
 */
package org.belbero.android.fragments;

import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.sonyericsson.zoom.ImageZoomView;

import org.belbero.android.R;
import org.belbero.android.items.ChapterItem;
import org.welvovan.common.view.CustomListView;

public class VerticalSeamlessReaderFragment extends BaseSeamlessReaderFragment {
    protected final static String TAG = "VerticalSeamlessReaderFragment";

    protected ArrayAdapter<MangaPage> adapter;
    private CustomListView viewList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Marks this reader as vertical for code that checks isVerticalReader.
        isVerticalReader = true;
        contentView = inflater.inflate(R.layout.reader_vert_list, null);
        assert contentView != null;

        // The list also goes into baseViewPager, so code acting on baseViewPager acts on this
        // list.
        baseViewPager = viewList = (CustomListView) contentView.findViewById(R.id.vertical_list);
        viewList.setOnTouchListener(onTouchListener);
        viewList.setOnItemChangeListener(onItemChangeListener);
        viewList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Each visible row's zoom view is invalidated on every scroll so its image is
                // redrawn at the new position; rows without a holder tag are skipped.
                for (int i = 0; i < viewList.getChildCount(); ++i) {
                    View child = viewList.getChildAt(i);
                    assert child != null;
                    ViewHolder holder = (ViewHolder) child.getTag();
                    if (holder != null) {
                        holder.zoomView.invalidate();
                    }
                }
            }
        });
        // createAdapter sets a listener on viewList, so it must run after viewList is assigned.
        viewList.setAdapter(adapter = createAdapter());
        return contentView;
    }

    @Override
    public boolean isRightToLeft() {
        return false;
    }

    CustomListView.OnItemChangeListener onItemChangeListener = new CustomListView.OnItemChangeListener() {
        @Override
        public void onItemChanged(int index) {
            onMangaPageChanged(index);
        }

        @Override
        public void onItemNonVisible(int index, View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            // The pages are gone when a chapter is opened afresh; the row is only released then.
            if (index < pages.size())
                pages.get(index).loadProps(holder.zoomView);
            // Dropping the bitmap and URI leaves an off-screen row holding no image, and the image
            // is loaded again when the row comes back.
            holder.setBitmap(null);
            holder.pageUri = null;

            Log.i(TAG, "onItemNonVisible " + index);
        }
    };


    @Override
    public void onConfigChanged() {
        super.onConfigChanged();

        // The position is read before the delayed relayout. After 100 ms, the rows are removed and
        // every page's saved props are cleared so that pages are measured again for the new width,
        // and then the list returns to that index.
        final int currentPosition = viewList.getCurrentItem();
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewList.removeAllViewsInLayout();
                for (MangaPage page: pages)
                    page.clearProps();
                viewList.setCurrentItem(currentPosition, 0);
            }
        }, 100);
    }

    ArrayAdapter<MangaPage> createAdapter() {
        viewList.setOnChildEventListener(new CustomListView.OnChildEventListener() {
            @Override
            public void onZoomEvent(View child, MotionEvent view, float scale, PointF mid) {
                ViewHolder holder = (ViewHolder) child.getTag();
                // Zooms across the width only, around the touch point as a fraction of the row's
                // width (mid.x 300 in a 600-wide row gives 0.5). Vertical pan is pinned to the
                // centre, and the row's height follows the zoom view's internal height.
                holder.zoomView.zoomControl.zoomOnlyForX(scale, mid.x / child.getWidth());
                holder.zoomView.zoomControl.getZoomState().setPanY(0.5f);
                holder.lp.height = holder.zoomView.getInternalHeight();

                Log.i(TAG, "onZoomEvent: " + holder.zoomView.getWidth() + ", " + holder.zoomView.getHeight() + ", " + holder.zoomView.getZoomY() + ", " + scale);

                // The refresh lets the list lay the row out again at its new height.
                adapter.notifyDataSetChanged();
            }


            @Override
            public void onZoomingEnd(View child, MotionEvent view) {

            }

            @Override
            public boolean onAllowTouchForChild(View child) {
                ViewHolder holder = (ViewHolder) child.getTag();
                // Touches go to the child only while its ad layout is visible.
                return holder.layoutAds.getVisibility() == View.VISIBLE;
            }

            @Override
            public void onDragEvent(View child, MotionEvent view, float x, float y) {
                ViewHolder holder = (ViewHolder) child.getTag();
                holder.zoomView.zoomControl.pan(x, y);
            }
        });

        // The adapter wraps pages directly, so changes to pages show up after
        // notifyDataSetChanged.
        return new ArrayAdapter<MangaPage>(activity, 0, pages) {
            @Override
            public View getView(int position, View contentView, ViewGroup parent) {
                return getPageView(position, contentView);
            }
        };
    }

    @Override
    protected void restoreMangaPageSize(MangaPage page, ViewHolder holder) {
        ViewGroup.LayoutParams lp = holder.view.getLayoutParams();
        int viewHeight = viewList.getHeight();
        if (page.isAd) {
            viewHeight = 600;
            if (lp == null)
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight);
            else
                lp.height = viewHeight;
            holder.view.setLayoutParams(lp);
        }
        else {
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight / 2);
                holder.lp = lp;
                holder.view.setLayoutParams(lp);

                Log.d(TAG, "RestorePageSize: " + page.index + " 1 " + holder.lp.height);
            }
            else if (page.height > 0 && page.zoom != null) {
                lp.height = ImageZoomView.getInternalHeight(page.zoom, viewList.getWidth(), page.width, page.height);
                // holder.lp is kept in step so that the next zoom event starts from this height.
                if (holder.lp != null)
                    holder.lp.height = lp.height;

                Log.d(TAG, "RestorePageSize: " + page.index + " 2 " + lp.height);
            }
            else {
                lp.height = viewHeight / 2;
                if (holder.lp != null)
                    holder.lp.height = lp.height;
            }
        }
    }

    @Override
    protected void redrawViewPager() {
        viewList.redrawLayout(true, false);
    }

    @Override
    protected View getCurrentView(int position) {
        return viewList.getViewByIndex(position);
    }

    @Override
    protected int getCurrentItemIndex() {
        return viewList.getCurrentItem();
    }

    @Override
    protected void setCurrentItemIndex(int index) {
        viewList.setCurrentItem(index);
        // the list reports a page change only while scrolling; the pager reports every one
        onMangaPageChanged(index);
    }

    @Override
    protected void adapterNotifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void removePagesChapter(ChapterItem chapter) {
        Log.i(TAG, "removePagesChapter: " + chapter.title);

        viewList.safeRemoveStart();
        MangaPage page;
        // The loop runs backward so that removing index i does not shift indices it has not
        // visited yet. For a chapter at indices 2 and 3, index 3 goes first, then index 2;
        // safeRemoveStart and safeRemoveEnd bracket all the removals.
        for (int i = pages.size() - 1; i >= 0; --i) {
            page = pages.get(i);
            if (page.chapter.id.equals(chapter.id)) {
                viewList.safeRemoveItem(i);
                pages.remove(page);
            }
        }
        viewList.safeRemoveEnd();
    }

}
