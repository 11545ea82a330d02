/*
 * Shows adapter items as a vertical column of full-width children, creating views only for the
 * visible height and recycling the rest through a view cache. Touch moves add to a pending pixel
 * offset (currentScreenOffset). Each layout pass applies the difference from prevScreenOffset: it
 * drops children that left the screen, asks the adapter for views at the exposed edge, and
 * positions every child from firstItemIndex and topItemOffset. After the finger lifts, a posted
 * runnable keeps scrolling with a decaying velocity. Pinch and horizontal drag gestures are
 * reported to an OnChildEventListener rather than applied here, and the item covering most of the
 * screen is reported to an OnItemChangeListener.
 */
package org.welvovan.common.view;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.sonyericsson.zoom.LongPressZoomListener;

import java.util.ArrayList;
import java.util.LinkedList;

public class CustomListView extends AdapterView {
	
	static final String TAG = "CustomListView";
	private static final float DISTANCE_CONVERT_FACTOR = 1;
	private static final int ADD_VIEW_AT_TOP = 1;
	private static final int ADD_VIEW_AT_BOTTOM = 2;
	/**
	 * Each fling tick multiplies the velocity by this. For example 2 px/ms becomes 1.7, then
	 * 1.445, and so on until it reaches VELOCITY_MIN_THRESHOLD and is zeroed.
	 */
	private static final float FRICTION_FACTOR = .85f;
	/**
	 * Cap on fling speed in px/ms. At the 20 ms tick delay a tick therefore moves roughly 60 px at
	 * most, though the real elapsed time is used.
	 */
	private static final float VELOCITY_MAX_THRESHOLD = 3;
	private static final float VELOCITY_MIN_THRESHOLD = .5f;
	private static final long REDRAW_DELAY_IN_MILLI = 20;
	/**
	 * Passed to computeCurrentVelocity, so velocities come out in pixels per millisecond and are
	 * multiplied directly by elapsed milliseconds.
	 */
	private static final int UNIT_PIXELS_PER_MILLI = 1; // pixels per milisecond
	/**
	 * One entry per attached child, kept in the same order as the children. Each entry holds the
	 * adapter index the child currently shows and its height from the last layout.
	 */
	ArrayList<InfoItem> infoItems = new ArrayList<InfoItem>();
	View zoomChild;
	private boolean isZooming;
	View dragChild;
	boolean isScrolling;
	/**
	 * These values match AbsListView.OnScrollListener's idle, touch-scroll and fling states,
	 * because they are passed straight to onScrollStateChanged.
	 */
	int SCROLL_STATE_IDLE = 0;
	int SCROLL_STATE_TOUCH_SCROLL = 1;
	int SCROLL_STATE_FLING = 2;
	int scrollState = SCROLL_STATE_IDLE;
	/**
	 * True only while onLayout runs. scrollList and ACTION_MOVE ignore input then, because
	 * onLayout copies currentScreenOffset into prevScreenOffset at its end and would silently
	 * swallow any offset added mid-pass.
	 */
	private boolean isDrawing=false;
	/**
	 * Last offset given to scrollList, truncated to int; it is positive when content moves up
	 * (finger moving upward).
	 */
	private int lastScrollMove;
	
    int firstItemIndex=0;
    int lastItemIndex=0;
	
    /**
     * Pixels the first child sits above the view's top edge; layoutItems places that child at
     * -topItemOffset.
     */
    int topItemOffset=0;
    /**
     * Requested scroll accumulates here; the difference from prevScreenOffset is the move still to
     * be applied by the next layout pass.
     */
    int currentScreenOffset=0;
	int prevScreenOffset=0;
	private float mStartX=0;
	private float mStartY=0;
	private boolean isProcessed=false;
	private float mVelocityX=0;
	private float mVelocityY=0;
	private long mPrevTime=0;
	/**
	 * Vertical gap in pixels added after every item when stacking and when measuring edges.
	 */
	private int itemOffset=0;
	/**
	 * Pointer spacing at the previous zoom step, so each zoom event carries an incremental scale;
	 * mid is the pinch midpoint captured when zooming starts.
	 */
	private float oldDist = 1f;
	private final PointF mid = new PointF();
	int currentMainItem=-1;
	
	/**
	 * Detached views waiting to be handed to the adapter as convertView; views are taken from the
	 * head and returned to the tail.
	 */
	private final LinkedList<View> mViewCache = new LinkedList<View>();
	private VelocityTracker mVelocityTracker;
	private Runnable mScrollingRunnable;
	private Adapter mAdapter;
	private android.view.View.OnTouchListener onTouchListener;
	private OnChildEventListener onChildEventListener;
	private OnItemChangeListener onItemChangeListener;

	/**
	 * The height is captured through getMeasuredHeight, so a positive fixed height in the layout
	 * params wins over the measured one. layoutItems compares later heights against it to detect
	 * resizing.
	 */
	static class InfoItem
	{
		public View view;
		public int index;
		public int height;
		public InfoItem(View v, int index)
		{
			this.view = v;
			this.index = index;
			height = getMeasuredHeight(v);
		}
	}

	
    public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	/**
	 * Selection is not supported: the position is ignored and getSelectedView always returns null.
	 */
	@Override
	public void setSelection(int position) {}
	
	@Override
	public View getSelectedView() {
		return null;
	}
	
	/**
	 * Linear search over the attached children only; an index that is not on screen gives null.
	 */
	public View getViewByIndex(int value)
	{
		for(InfoItem ii: infoItems)
		{
			if(ii.index==value)return ii.view;
		}
		return null;
	}
	
	public int getLastScrollMove()
	{
		return lastScrollMove;
	}
	public int getTopItemOffset()
	{
		return topItemOffset;
	}
	public void setTopItemOffset(int value)
	{
		topItemOffset=value;
	}
	public int getTopItemIndex()
	{
		return firstItemIndex;
	}
	/**
	 * Picks between the first two children by visible height, with ties going to the first.
	 * Example: the first child has top -300 and height 400, so 100 px are visible; a fully visible
	 * second child of 400 px wins, giving firstItemIndex+1.
	 */
	public int getCurrentItem()
	{
		int result=-1;
		if(mAdapter==null || mAdapter.getCount()==0)
		{
			result=-1;
		}
		else
		{
			if(getChildCount()<=1)
			{
				result=firstItemIndex;
			}
			else
			{
				View child1=getChildAt(0);
				View child2=getChildAt(1);
				
				int v1=getVisibleHeight(child1);
				int v2=getVisibleHeight(child2);
				result = v1>=v2?firstItemIndex:firstItemIndex+1;
			}
		}
		return result;
	}
	
	public void setCurrentItem(int index)
	{
		setCurrentItem(index, 0);
	}
	
	/**
	 * Collapses the range to one index and runs the data-changed path. removeNonVisibleViews then
	 * drops children whose stored index differs from it, and if none remain, insertListItems
	 * refills the screen starting at index.
	 */
	public void setCurrentItem(int index, int offset)
	{
		if(mAdapter!=null)
		{
			firstItemIndex=index;
			lastItemIndex=index;
			topItemOffset=offset;
			adapterDataSetObserver.onChanged();
		}
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		if (mAdapter != adapter) {
			if (mAdapter != null) {
				mAdapter.unregisterDataSetObserver(adapterDataSetObserver);
			}
			mAdapter = adapter;
			removeAllViewsInLayout();
			mViewCache.clear();
			if (mAdapter != null) {
				mAdapter.registerDataSetObserver(adapterDataSetObserver);
				requestLayout();
			}
		}
	}
	
	/**
	 * The listener is kept and called at the start of onTouchEvent; its return value is ignored,
	 * so it cannot stop the list's own handling.
	 */
	@Override
	public void setOnTouchListener(android.view.View.OnTouchListener l) {
		this.onTouchListener=l;
	}
	
	public void setOnChildEventListener(OnChildEventListener listener) {
		this.onChildEventListener=listener;
	}
	public void setOnItemChangeListener(OnItemChangeListener listener) {
		this.onItemChangeListener=listener;
	}
	public final void setOnScrollListener(AbsListView.OnScrollListener listener) {
		this.onScrollListener=listener;
	}
	/**
	 * Notifies only while a finger is scrolling (isScrolling is set on ACTION_DOWN and cleared on
	 * release or a second pointer), never during a safe-remove batch, and only when the index
	 * actually changes.
	 */
	void setCurrentMainItem(int index)
	{
		if(isScrolling)
		{
			if(currentMainItem!=index && !safeStarted)
			{
				currentMainItem = index;
				if(this.onItemChangeListener!=null)
				{
					this.onItemChangeListener.onItemChanged(index);
				}
			}
		}
	}
	public static interface OnItemChangeListener
	{
		public void onItemChanged(int index);
		public void onItemNonVisible(int index, View v);
	}
	
	public static interface OnChildEventListener
	{
		public void onDragEvent(View v, MotionEvent e, float dx, float dy);
		public void onZoomEvent(View v, MotionEvent e, float scale, PointF center);
		public void onZoomingEnd(View v, MotionEvent e);
		boolean onAllowTouchForChild(View v);
	}
	

	/**
	 * Cancels the pending fling tick; velocities keep their values.
	 */
	public void stopFling() {
		isScrolling = false;
		if (mScrollingRunnable != null) 
		{
			removeCallbacks(mScrollingRunnable);
		}
	}

	private DataSetObserver adapterDataSetObserver = new DataSetObserver() {

		// Relayouts at once and forces every child to be rebound through the adapter.
		@Override
		public void onChanged() {
			super.onChanged();
			redrawLayout(true, true);
		}

		@Override
		public void onInvalidated() {
			// Drops all children and waits for the next layout to rebuild from firstItemIndex.
			super.onInvalidated();
			removeAllViewsInLayout();
			requestLayout();
		}
	};

	/**
	 * Children are removed through removeChildView, so each one is reported as no longer visible
	 * and pushed to the cache before the base class clears the view list.
	 */
	@Override
	public void removeAllViewsInLayout() {
		for (int i = getChildCount()-1; i >=0;i--) {
			final View child = getChildAt(i);
			removeChildView(child);
		}
		super.removeAllViewsInLayout();
	}
	

	/**
	 * Adds to the pending offset without requesting layout, so the move takes effect only at the
	 * next layout pass.
	 */
	public void scrollByOffset(int dy) {
		currentScreenOffset += dy;
	}
	

	/**
	 * A positive offset moves content up and brings later items in. The scroll listener receives a
	 * null view and a visible count of lastItemIndex-firstItemIndex+1.
	 */
	private void scrollList(float offset) {
		if(isDrawing)return;
		currentScreenOffset += offset;
		requestLayout();
		lastScrollMove = (int) offset;
		
		if(onScrollListener!=null){
			onScrollListener.onScroll(null, firstItemIndex, lastItemIndex-firstItemIndex+1, mAdapter.getCount());
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// d is the move still pending. At the first item, a move that would make topItemOffset
		// negative is discarded and the offset reset to 0. For example offset 10 with d=-30 gives
		// -20, so the list snaps to the top instead.
		super.onLayout(changed, l, t, r, b);
		if(this.mAdapter!=null)
		{
			this.isDrawing=true;
			boolean invalidate = false;
			
			int d = currentScreenOffset-prevScreenOffset;
			if(	firstItemIndex == 0 && topItemOffset+d<0)
			{
				prevScreenOffset = currentScreenOffset;
				topItemOffset=0;
			}
			if(d>0)
			{
				//if last item, and first part of last item if visible,
				//then dont move the items 
				if(lastItemIndex==mAdapter.getCount()-1)
				{
					View lastChild=getChildAt(getChildCount()-1);
					int bottom = lastChild.getBottom();
					int remeniningSpace = bottom-d;
					if(remeniningSpace<getHeight())
					{
						prevScreenOffset = currentScreenOffset;
					}
					
				}
			}
			redrawLayout(invalidate, false);
			invalidate();
			this.prevScreenOffset=currentScreenOffset;
			this.isDrawing=false;
		}
	}
	
	
	

	/**
	 * newConfig is forwarded to layoutItems, and forceInvalidateViews makes every child be
	 * rebound. After the adapter shrinks, the indices are clamped to the new count and layout
	 * switches to bottom-up so the last item is anchored to the bottom edge; with an empty adapter
	 * both indices become -1.
	 */
	public void redrawLayout(boolean newConfig, boolean forceInvalidateViews) {
		boolean invalidateViews=forceInvalidateViews;
		boolean fromUpToDown = true;
		if (mAdapter == null) {
			firstItemIndex = 0;
			lastItemIndex = 0;
			topItemOffset = 0;
		} else {
    		int fixedListCount=mAdapter.getCount();
    		if( this.firstItemIndex>=fixedListCount)
    		{
    			this.lastItemIndex = this.firstItemIndex=fixedListCount-1;
    			invalidateViews=true;
    			fromUpToDown=false;
    		}
    		else
    		{
    			if( this.lastItemIndex>=fixedListCount)
    			{
    				this.lastItemIndex = fixedListCount-1;
    				invalidateViews=true;
    				fromUpToDown=false;
    			}
    		}
    		
			removeNonVisibleViews();
		}
		
		insertListItems();
		layoutItems(fromUpToDown, invalidateViews, newConfig);
		if (getChildCount() != 0) {
			if(getChildCount()==1)
			{
				setCurrentMainItem(firstItemIndex);
			}
			else
			{
				//check if availabe height of first item is more than
				//availableheight of second item
				if(firstItemIndex==lastItemIndex)
				{
					setCurrentMainItem(firstItemIndex);
				}
				else
				{
					// Main-item choice: if the first child is not cut off at the top, it wins. If
					// it is cut off but the last child fits, the last wins. Otherwise the first
					// child's visible fraction is compared with the second child's (its visible
					// fraction if it is the last, else 1). Example: top -100 and height 400 give
					// 0.75; a last second child at top 300, height 800, in an 800 px view gives
					// 0.625, so the first wins.
					View child=getChildAt(0);
					int tempCurrent = firstItemIndex;
					if(child.getTop()<0)
					{
						float firstProp=((float)child.getBottom())/((float)child.getHeight());

						child=getChildAt(getChildCount()-1);
						tempCurrent=lastItemIndex;
						if(child.getBottom()>getHeight())
						{
							child=getChildAt(1);
							tempCurrent=firstItemIndex+1;
							float secondProp;
							if(tempCurrent==lastItemIndex)
							{
								tempCurrent=lastItemIndex;
								secondProp=((float)(getHeight()-child.getTop()))/((float)child.getHeight());
							}
							else
							{
								secondProp=((float)child.getHeight())/((float)child.getHeight());
							}
							if(firstProp>secondProp)
							{
								tempCurrent = firstItemIndex;
							}
						}
					}
					setCurrentMainItem(tempCurrent);
				}
			}
		}
	}
	
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Changing the gap moves every item, so the list relayouts and rebinds immediately.
     */
    public void setItemOffset(int value)
    {
    	this.itemOffset=value;
    	adapterDataSetObserver.onChanged();
    }
    
    
	boolean safeStarted=false;
	int safeTopIndex=0;
	int safeTopOffset=0;
	private android.widget.AbsListView.OnScrollListener onScrollListener;
	boolean changed=false;
	/**
	 * Begins a removal batch by snapshotting the top position. The required call order is
	 * safeRemoveStart, then safeRemoveItem for each adapter removal, then safeRemoveEnd;
	 * item-change notifications are suppressed in between.
	 */
	public void safeRemoveStart()
	{
    	this.safeStarted=true;
    	this.changed=false;
    	
    	safeTopIndex = getTopItemIndex();
    	safeTopOffset = getTopItemOffset();
	}
	
	/**
	 * Restores the adjusted top position and rebinds everything, but only if at least one item was
	 * removed; lastItemIndex is clamped to the new count first.
	 */
	public void safeRemoveEnd()
	{
		if(changed)
		{
			this.firstItemIndex = safeTopIndex; 
	    	this.topItemOffset=safeTopOffset;
	    	if(this.lastItemIndex>=mAdapter.getCount()) this.lastItemIndex =mAdapter.getCount()-1;
			redrawLayout(true, true);
		}
		this.safeStarted=false;
	}
	/**
	 * Shifts the stored indices of attached children past the removed index down by one so they
	 * keep matching the adapter. The snapshotted top index also moves back when the removal is at
	 * or before it. Example: top 5, removing 3 gives 4.
	 */
	public void safeRemoveItem(int index)
	{
		changed=true;
		for(InfoItem ii : infoItems)
		{
			if(ii.index>index) ii.index = ii.index-1;
		}
		if(safeTopIndex>=index && safeTopIndex>0) safeTopIndex--;
	}
	
	
    /**
     * If the adapter now has fewer items than there are children, surplus children are removed
     * from the end and the list resets to the very top. Otherwise, one end is trimmed depending on
     * the pending move direction, or both ends while zooming without a move.
     */
    private void removeNonVisibleViews() {
        final int pixelsToScroll = currentScreenOffset-prevScreenOffset;
        int childCount = getChildCount();
        int headerCount = mAdapter==null?0:mAdapter.getCount();
        
        if(headerCount<childCount)
        {
        	while(headerCount<childCount)
        	{
                final View child = getChildAt(childCount-1);
                removeChildView(child);
                childCount--;
                lastItemIndex--;
        	}
        	
            firstItemIndex=0;
            lastItemIndex=0;
            topItemOffset=0;
             currentScreenOffset=0;
            prevScreenOffset=0;
        }
        else if (pixelsToScroll > 0 && childCount > 1) 
        {
            View child = getChildAt(0);
            // Uses topItemOffset from before this pass's move is added. Example: offset 450, child
            // height 400, gap 10: the child is removed, the offset becomes 40, and firstItemIndex
            // advances. At least one child is always kept.
            while (child != null && this.topItemOffset > getMeasuredHeight(child) ) {
                removeChildView(child);
                childCount--;
                topItemOffset = topItemOffset-(getMeasuredHeight(child)+itemOffset);
                firstItemIndex++;
                if (childCount > 1) {
                    child = getChildAt(0);
                } else {
                    child = null;
                }
            }
        }
        else if (pixelsToScroll < 0 && childCount > 1) {
            View child = getChildAt(childCount - 1);
            // Removes trailing children whose top will be below the bottom edge after the move.
            // Example: height 800 and move -50 remove children whose top is beyond 750.
            while (child != null && child.getTop() > getHeight() + pixelsToScroll) {
                removeChildView(child);
                childCount--;
                lastItemIndex--;
                if (childCount > 1) {
                    child = getChildAt(childCount - 1);
                } else {
                    child = null;
                }
            }
        }
        else if (this.isZooming && getChildCount() > 1) {
            View child = getChildAt(0);
            View lastChild = getChildAt(getChildCount()-1);
            
            // While pinching, at most one fully off-screen child is dropped from each end, and
            // never the child being zoomed.
            if (child != zoomChild && child.getBottom() < 0) {
                removeChildView(child);
                topItemOffset = topItemOffset-(getMeasuredHeight(child)+itemOffset);
                firstItemIndex++;
            }
            
            if (lastChild != zoomChild && lastChild.getTop() > getHeight()) {
                removeChildView(lastChild);
                lastItemIndex--;
            }
        }
        // Children whose stored index fell outside the current range are detached and cached
        // directly, without the onItemNonVisible callback that removeChildView makes.
        for(int i=infoItems.size()-1; i>=0; i--)
        {
        	InfoItem it = infoItems.get(i);
        	if(it.index<firstItemIndex || it.index>lastItemIndex)
        	{
        		this.infoItems.remove(it);
        		removeViewInLayout(it.view);
        		this.mViewCache.addLast(it.view);
        	}
        }
    }

    /**
     * Adds adapter views only at the edge exposed by the pending move (both edges while zooming).
     * On an empty list it fills downward from firstItemIndex until the height is covered. Nothing
     * is added when children exist and there is neither a move nor a zoom.
     */
    private void insertListItems() {
        int bottomEdge = 0;
        int pixelsToScroll = currentScreenOffset-prevScreenOffset;
        int childCount = getChildCount();
        
    	if(mAdapter==null) return;
    	int count = mAdapter.getCount();
        
        if (pixelsToScroll == 0 && !this.isZooming && childCount > 0) {
            
        }
        else if (childCount > 0) 
        {
        	if(this.isZooming || pixelsToScroll > 0) 
        	{
        		int lastIndex = getChildCount();
            	View child = getChildAt(lastIndex - 1);
            	bottomEdge = child.getBottom()+itemOffset;
        	    
        	    // Appends below while the bottom edge is short of the height plus the move.
        	    // Example: height 800, move 60, last bottom 790, gap 10: the edge 800 is under
        	    // 860, so the next item is appended.
        	    while (getHeight()+pixelsToScroll > bottomEdge
        	            && this.lastItemIndex < count-1) {
        	        this.lastItemIndex++;
        	        child = this.mAdapter.getView(this.lastItemIndex,getCachedView(),this);
        	        addViewAndMeasure(child, ADD_VIEW_AT_BOTTOM, this.lastItemIndex);
        	        bottomEdge += getMeasuredHeight(child)+itemOffset;
        	    }
        	}

        	if(this.isZooming || pixelsToScroll < 0) 
        	{
        		View child = getChildAt(0);
        	    int topEdge = child.getTop()-itemOffset;
        	    
        	    while (topEdge > 0 && this.firstItemIndex > 0) {
        	        this.firstItemIndex--;
        	        child = this.mAdapter.getView(this.firstItemIndex,getCachedView(),this);
        	        addViewAndMeasure(child, ADD_VIEW_AT_TOP, this.firstItemIndex);
        	        topEdge -=  (getMeasuredHeight(child)+itemOffset);
        	        // Prepended items grow topItemOffset by their height plus the gap, so the
        	        // children already on screen keep their positions.
        	        this.topItemOffset +=  (getMeasuredHeight(child)+itemOffset);
        	    }
        	}
        }
        else if (childCount < 1) {
            int topEdge = 0;
            // A negative start index (after an empty adapter) is treated as 0.
            int itemIndexTemp = this.firstItemIndex<0?0:this.firstItemIndex;
            while (getHeight() > topEdge && itemIndexTemp < count) {
                View child = mAdapter.getView(itemIndexTemp, getCachedView(), this);
                addViewAndMeasure(child, ADD_VIEW_AT_BOTTOM, itemIndexTemp);
                topEdge += getMeasuredHeight(child)+itemOffset;
                this.lastItemIndex = itemIndexTemp;
                
                itemIndexTemp++;
            }
        }
    }

	

    /**
     * A null return lets the adapter inflate a fresh view.
     */
    private View getCachedView() {
        if (mViewCache.size() != 0) {
            return mViewCache.remove();
        }

        return null;
    }

    private void addViewAndMeasure(View child, int addViewAtTop, int itemIndex) {
        final ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
        ViewGroup.LayoutParams params = layoutParams;
        if (params == null) {
            params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        }

        // The top flag inserts at child position 0 and otherwise appends; infoItems is updated at
        // the same position so both lists stay aligned.
        int index = addViewAtTop == 1 ? 0 : -1;
        child.setDrawingCacheEnabled(false);
        addViewInLayout(child, index, params, true);
        int w = this.getWidth();
        // The width is forced to the list width. A height spec of 0 is MeasureSpec.UNSPECIFIED, so
        // the child picks its own height.
        child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
        if(addViewAtTop == 1)
        {
        	this.infoItems.add(0, new InfoItem(child, itemIndex));
        }
        else
        {
        	this.infoItems.add(new InfoItem(child, itemIndex));
        }
    }

	
    private void layoutItems(boolean fromUpToDown, boolean invalidateViews, boolean newConfig) 
    {
    	if(this.mAdapter!=null)
    	{
    		int w=this.getWidth();
            View child;
            int childCount;
            int top;
            int childLeft;
            int childTop;
            int childBottom;
            int childRight;
            
            int itemIndex;
            
            int width;
            int height;
            
            
            int mLayoutWidth = w; // parent (this) width
            int count = mAdapter.getCount();
            
            int w2 = w;
            int movedDistance = currentScreenOffset-prevScreenOffset;            
            // The pending move is applied to topItemOffset here, after trimming and inserting have
            // used the old value.
            this.topItemOffset += movedDistance;
        	// Top-down layout is the normal case; bottom-up is used only after indices were
        	// clamped, unless the list is exactly at its start.
        	if(fromUpToDown || (firstItemIndex==0 && topItemOffset==0))
        	{
                top = - this.topItemOffset;
                childCount = getChildCount();
                itemIndex = firstItemIndex;
                for (int i = 0; i < childCount; i++,itemIndex++) 
                {
                	child = getChildAt(i);
                    InfoItem ii = getInfoForView(child);
                	width = child.getMeasuredWidth();
                	height = getMeasuredHeight(child);
                	
                	childLeft = (mLayoutWidth - width) / 2;
                	
                	child.measure(MeasureSpec.makeMeasureSpec(w2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                	
                	// When the first child is partly above the top, or is the zoomed child, a
                	// change in its height is absorbed into topItemOffset. For the zoomed child,
                	// only the share above the pinch point is absorbed. Example: top 100, new
                	// height 600, mid.y 400 gives 0.5, so growing by 200 shifts the layout up by
                	// 100.
                	if(i==0 && top<0 || child==this.zoomChild)
                	{
                		if(ii.height!=height)
                		{
                    		int diff = height-ii.height;
                    		
                    		if(child==this.zoomChild)
                    		{
                    			//shift proportionally to where the zoom center lies in the child
                	    		float prop = mid.y-child.getTop();
                	    		prop=prop/(float)height;
                	    		diff = (int)(diff*prop);
                    		}
                    		
                    		this.topItemOffset +=  diff;
                    		top -= diff;
                		}
                	}
                	
                	childTop = top;
                	childRight = childLeft + width;
                	childBottom = childTop + height;
                	
                	child.layout(childLeft, childTop, childRight, childBottom);
                	// Once one child's stored index differs from its new position, every later
                	// child in the pass is rebound too. getView receives the child as convertView,
                	// and its return value is ignored.
                	if(!invalidateViews && itemIndex!=ii.index)
                	{
                		invalidateViews=true;
                	}
                	ii.index=itemIndex;
                	if(invalidateViews && itemIndex<count)
            		{
            			mAdapter.getView(itemIndex, child, this);
                	}
                	ii.height = getMeasuredHeight(child);
                	top += (ii.height+itemOffset);
                	this.lastItemIndex=itemIndex;
                }
                
        	} 
        	else 
        	{
        		// Bottom-up: the last child's bottom is placed at the view's bottom and items are
        		// stacked upward, so firstItemIndex ends as the topmost child's index.
        		int bottom = getHeight();
                childCount = getChildCount();
                itemIndex = lastItemIndex;
                
                for (int i = childCount-1; i >=0; i--,itemIndex--) 
                {
                	child = getChildAt(i);
                    InfoItem ii = getInfoForView(child);
                	width = child.getMeasuredWidth();
                	height = getMeasuredHeight(child);
                	
                	childLeft = (mLayoutWidth - width) / 2;
                	childTop = bottom - height;
                	childRight = childLeft + width;
                	childBottom = bottom;
                	
                	child.measure(MeasureSpec.makeMeasureSpec(w2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                	child.layout(childLeft, childTop, childRight, childBottom);
                	if(!invalidateViews && itemIndex!=ii.index)
                	{
                		invalidateViews=true;
                	}
                	ii.index=itemIndex;
                	if(invalidateViews && itemIndex<count)
            		{
                		mAdapter.getView(itemIndex, child, this);
                	}
                	ii.height = getMeasuredHeight(child);
                	bottom = (bottom - (ii.height+itemOffset));
                	this.firstItemIndex=itemIndex;
                }
        	}
    	}
    }	
	
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = false;
		Bitmap dc = child.getDrawingCache();
		// Both branches draw the child, but the base result is returned only when the child has no
		// drawing cache or the vertical velocity is within ±0.5; otherwise false is returned.
		if(dc==null || (mVelocityY < VELOCITY_MIN_THRESHOLD && mVelocityY>-VELOCITY_MIN_THRESHOLD))
		{
			more = super.drawChild(canvas, child, drawingTime);
		}
		else
		{
			super.drawChild(canvas, child, drawingTime);
		}
		return more;
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// The external listener always sees the event first, and its result is ignored.
    	if(this.onTouchListener!=null)
    	{
    		this.onTouchListener.onTouch(this, event);
    	}
    	boolean consumed = true;
        if(getChildCount()==0) consumed = false;
    	else{
    		processTouch(event);
    		
    		if(this.onChildEventListener!=null)
    		{
    			// The event is shifted into the child's coordinate space for dispatch and shifted
    			// back afterwards, so this handler's caller gets the event in its original
    			// coordinates.
    			View v = getChildFromPoint(event.getX(), event.getY());
    			if(v!=null && this.onChildEventListener.onAllowTouchForChild(v)) 
    			{
    				float difX = getScrollX()-v.getLeft();
    				float difY = getScrollY()-v.getTop();
    				event.offsetLocation(difX, difY);
    				v.dispatchTouchEvent(event);
    				event.offsetLocation(-difX, -difY);
    			}
    		}
    	}
        return consumed;
    }
    
    /**
     * Every touch is taken from the children; they receive touches only through the forwarding in
     * onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }
    
    /**
     * A negative direction means toward the start. The method answers false only when the first
     * item is attached with its top at or below the top edge, or the last item is attached with
     * its bottom within the view. It expects at least one child.
     */
    public boolean canScrollVerticallyEx(float direction)
    {
    	boolean result=true;
    	if (direction < 0) 
    	{
    		if(firstItemIndex==0)
    		{
    			View firstChild=getChildAt(0);
    			if(firstChild.getTop()>=0)
    			{
    				result=false;
    			}
    		}
    		
    	}
    	else
    	{
    		if(lastItemIndex==mAdapter.getCount()-1)
    		{
    			View lastChild=getChildAt(getChildCount()-1);
    			if(lastChild.getBottom()<=getHeight())
    			{
    				result=false;
    			}
    		}
    		
    	}
    	return result;
    }
    
    private void processTouch(MotionEvent event)
    {
    	final int action = event.getAction();
        final int actionMasked = action & MotionEvent.ACTION_MASK;

        final float x = event.getX();
        final float y = event.getY();

        switch (actionMasked) {
        // A new gesture stops any fling and starts fresh velocity tracking.
        case MotionEvent.ACTION_DOWN: {
        	mVelocityX=0;
        	mVelocityY=0;
        	removeCallbacks(mScrollingRunnable);
        	
            mVelocityTracker = VelocityTracker.obtain();
            mVelocityTracker.addMovement(event);
            
            mStartX=x;
            mStartY=y;
            isProcessed=false;
            isZooming=false;
            this.isScrolling=true;
            this.dragChild=null;
            this.zoomChild=null;
            break;
        }

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        	if(zoomChild!=null)
        	{
        		endZooming(event);
        	}
        	else if (mVelocityTracker != null)
        	{
	            // Velocity is read in px/ms. The fling runnable is created once and reused for
	            // later flings.
	            mVelocityTracker.computeCurrentVelocity(UNIT_PIXELS_PER_MILLI);
                mVelocityX = mVelocityTracker.getXVelocity();
	            mVelocityY = mVelocityTracker.getYVelocity();
	            mPrevTime = AnimationUtils.currentAnimationTimeMillis();
	            if(this.mScrollingRunnable==null)
    	        {
    	        	this.mScrollingRunnable = new Runnable() {
    	        		public void run() {
    	                	long time = AnimationUtils.currentAnimationTimeMillis();
    	                	if (Math.abs(mVelocityY) > 0) {
    	                		
    	                		float temp=mVelocityY;
    	                		if(Math.abs(temp)>VELOCITY_MAX_THRESHOLD)
    	                		{
    	                			temp = temp<0?-VELOCITY_MAX_THRESHOLD:VELOCITY_MAX_THRESHOLD;
    	                		}
    	                		// The distance is the clamped velocity times the elapsed
    	                		// milliseconds, negated for scrollList because an upward finger
    	                		// has negative y velocity. Example: -2 px/ms over 20 ms gives
    	                		// scrollList(40).
    	                		float distanceY = temp * (time - mPrevTime) * UNIT_PIXELS_PER_MILLI;
    	        	            distanceY *= DISTANCE_CONVERT_FACTOR;
    	            	        scrollList(-1*distanceY);
    	        	        }
    	                	if(onChildEventListener!=null && dragChild!=null && Math.abs(mVelocityX) > 0)
    	                	{
    	                		float temp=mVelocityX;
    	                		
    	                		if(Math.abs(temp)>VELOCITY_MAX_THRESHOLD)
    	                		{
    	                			temp = temp<0?-VELOCITY_MAX_THRESHOLD:VELOCITY_MAX_THRESHOLD;
    	                		}
    	                		float distanceX = temp * (time - mPrevTime) * UNIT_PIXELS_PER_MILLI;
    	        	            distanceX *= DISTANCE_CONVERT_FACTOR;
    	        	            distanceX *= (-1);
    	        	            // Horizontal fling is reported to the dragged child as a fraction
    	        	            // of its width, with no event.
    	        	            float prop = distanceX/dragChild.getWidth();
    	        	            onChildEventListener.onDragEvent(dragChild, null, prop, 0);
    	        	            
    	                	}
    	                	mVelocityY *= FRICTION_FACTOR;
    	                	mVelocityX *= FRICTION_FACTOR;
    	                	mPrevTime = time;
    	                	if (Math.abs(mVelocityY) <= VELOCITY_MIN_THRESHOLD) 
    	                	{
    	        	            mVelocityY = 0;
    	        	        }
    	                	if (Math.abs(mVelocityX) <= VELOCITY_MIN_THRESHOLD) 
    	                	{
    	        	            mVelocityX = 0;
    	        	        }
    	                	if (Math.abs(mVelocityX) > VELOCITY_MIN_THRESHOLD 
    	                			|| Math.abs(mVelocityY) > VELOCITY_MIN_THRESHOLD) 
    	                	{
        	                    postDelayed(this, REDRAW_DELAY_IN_MILLI);
        	                }
    	                	else
    	                	{
    	                		setScrollState(SCROLL_STATE_IDLE);
    	                	}
    	            
    	                };
    	            };
    	        }
    	        if (Math.abs(mVelocityX) > VELOCITY_MIN_THRESHOLD 
                			|| Math.abs(mVelocityY) > VELOCITY_MIN_THRESHOLD) 
                {
    	        	setScrollState(SCROLL_STATE_FLING);
        	    	post(mScrollingRunnable);
                }
    	        else
            	{
    	        	setScrollState(SCROLL_STATE_IDLE);
            	}
        	}
            // Recycle velocity tracker
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            this.isScrolling=false;
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            startZooming(event);
            // A second finger turns the gesture into a pinch, so further single-pointer moves are
            // not scrolled and no main-item changes are reported.
            this.isScrolling=false;
            break;

        case MotionEvent.ACTION_MOVE:
            if(!isProcessed)
            {
            	if(!isDrawing)
            	{
            		if(isZooming)
            		{
                		if(zoomChild!=null)
                		{
                			// ... Calculate the scale.
        	                float newDist = LongPressZoomListener.spacing(event);
        	                // Spacing growth relative to the child's width gives an incremental
        	                // scale. Example: width 500, spacing 200 to 225 gives 1+50/500 = 1.1.
        	                float scale = 1+2*(newDist - oldDist) / this.zoomChild.getWidth();
	        	            if(onChildEventListener!=null) onChildEventListener.onZoomEvent(zoomChild, event, scale, mid);
        	                oldDist = newDist;
                		}
                		
            		}
	                else if(isScrolling )
	        		{
	            		mVelocityTracker.addMovement(event);
        	            setScrollState(SCROLL_STATE_TOUCH_SCROLL);
		            	
	        			// Start coordinates are reset after each move, so both scroll and drag
	        			// values are per-move deltas. Example: the finger rising 30 px gives
	        			// scrollList(30).
	        			scrollList(mStartY-y);
	        			dragChild=null;
	        			if(this.onChildEventListener!=null)
		        	    {
		        			dragChild = this.getChildFromPoint(x,y);
		        	    }
	        			if(dragChild!=null)
		        	    {
		        	    	float diffX = x-mStartX;
		        	    	float prop = diffX/dragChild.getWidth();
		        	    	onChildEventListener.onDragEvent(dragChild, event, -prop, 0);
		        	    }
	        	        mStartX=x;
			            mStartY=y;
        	        }
            	}
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
        		// The pointer count still includes the lifting pointer, so the pinch ends when
        		// going from two pointers to one. Start coordinates are reset to avoid a jump on
        		// the next move.
        		if(event.getPointerCount()<=2)
        		{
        			endZooming(event);
        		}
                mStartX=x;
                mStartY=y;
            break;
        }

    	
    }
    
    /**
     * Listeners hear only real transitions, with a null view.
     */
    void setScrollState(int value)
    {
    	if(this.scrollState != value)
    	{
    		if(this.onScrollListener!=null)
    		{
    			this.onScrollListener.onScrollStateChanged(null, value);
    		}
    		
    		this.scrollState = value;
    	}
    }
    
    void startZooming(MotionEvent event)
    {
    	oldDist = LongPressZoomListener.spacing(event);
        LongPressZoomListener.midPoint(mid, event);
    	
        // The zoom target is the child under the first pointer; zooming is active only if such a
        // child exists.
        this.zoomChild = getChildFromPoint(event.getX(), event.getY());
    	this.isZooming=this.zoomChild!=null;
    	setScrollState(SCROLL_STATE_IDLE);
    }

	void endZooming(MotionEvent event) {
		if(this.onChildEventListener!=null)
	    {
			if (zoomChild != null) 
			{
	    	    onChildEventListener.onZoomingEnd(zoomChild, event);
			}
	    }
		zoomChild=null;
		this.isZooming=false;
		// Resetting the spacing keeps a stale value from affecting the next pinch.
		oldDist = 1f;
	}
    
    /**
     * Only y is used, with both edges inclusive, so the first child whose vertical span touches y
     * is returned.
     */
    View getChildFromPoint(float x, float y)
    {
    	View result = null;
    	
	    for(int i=0;i<getChildCount();i++)
	    {
	    	View child = getChildAt(i);
	    	if(child.getTop()<=y && child.getBottom()>=y )
	    	{
	    		result =child;
	    		break;
	    	}
	    }
	    return result;
    }
	
	InfoItem getInfoForView(View v)
	{
		for(InfoItem ii: infoItems)
		{
			if(ii.view == v)
			{
				return ii;
			}
		}
		return null;
	}
    
	void removeChildView(View v)
	{
		for(InfoItem ii: this.infoItems)
		{
			if(ii.view == v)
			{
				// The loop stops right after removing, which is required because continuing to
				// iterate a list modified during a for-each loop would throw.
				this.infoItems.remove(ii);
				if(this.onItemChangeListener!=null)
				{
					this.onItemChangeListener.onItemNonVisible(ii.index,v);
				}
				break;
			}
		}
		removeViewInLayout(v);
		mViewCache.addLast(v);
	}
	
	static int getMeasuredWidth(View v)
	{
		int result=v.getMeasuredWidth();
		ViewGroup.LayoutParams params = v.getLayoutParams();
    	if(params!=null && params.height>0)
    	{
    		result = params.width;
    	}
		return result;
	}
	
	/**
	 * A positive fixed height in the layout params wins; MATCH_PARENT and WRAP_CONTENT are
	 * negative, so the measured height is used for them.
	 */
	static int getMeasuredHeight(View v)
	{
		int result=v.getMeasuredHeight();
		ViewGroup.LayoutParams params = v.getLayoutParams();
    	if(params!=null && params.height>0)
    	{
    		result = params.height;
    	}
		return result;
	}
	
	/**
	 * Subtracts the parts cut off above and below the view. Example: height 400, top -100, bottom
	 * 300 in an 800 px view gives 300. A fully off-screen child can give a negative result.
	 */
	int getVisibleHeight(View child)
	{
		int result=0;
		int h=getMeasuredHeight(child);
		int top=child.getTop();
		int bottom=child.getBottom();
		result=h;
		if(top<0)
		{
			result += top;
		}
		if(bottom>getHeight())
		{
			result += (getHeight()-bottom);
		}
		return result;
	}
	
	

}
