/*
 * A touch on a row's grabber, caught in onInterceptTouchEvent, copies the row into a bitmap that
 * follows the finger and is drawn over the list in dispatchDraw. While it moves, swapWithNeighbour
 * asks the listener to exchange the dragged item with the one above or below, and mobilePos tracks
 * the item's current place. layoutChildren keeps invisible whichever row shows the dragged item's
 * id. Lifting or cancelling clears the bitmap and reports the start and end positions once. The
 * adapter must be a BaseAdapter with ids that follow items, so the hidden row can still be found
 * after swaps.
 */
package org.welvovan.common.view.listviewdragginganimation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows are reordered by dragging them by their grabber view. The dragged row
 * floats under the finger; each time it passes the middle of a neighbour the listener is asked to
 * swap the two items, and when the finger lifts it is told the whole move.
 */
public class DynamicListView extends ListView {

	public interface OnReorderListener {
		/**
		 * Called once when a drag starts, with the adapter position of the picked row.
		 */
		void hideRow(int itemPos);

		/**
		 * Called on release, and only when the item ends somewhere other than where it started.
		 */
		void drop(int fromPos, int toPos);

		/**
		 * Returns whether the swap was done; on false, mobilePos stays where it was and the list
		 * is not refreshed.
		 */
		boolean reorder(int fromPos, int toPos);
	}

	private int grabberId;
	private OnReorderListener onReorderListener;
	/**
	 * Not null exactly while a drag is in progress, and every drag branch tests it.
	 */
	private BitmapDrawable hoverCell;
	private final Rect hoverBounds = new Rect();
	/**
	 * The distance from the row's top to the touch point, kept so the bitmap does not jump to put
	 * its top under the finger.
	 */
	private int offsetY;
	private int startPos;
	/**
	 * mobilePos is the dragged item's current adapter position, while mobileId is its id, which
	 * stays with it across swaps.
	 */
	private int mobilePos;
	private long mobileId;

	public DynamicListView(Context context) {
		super(context);
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setGrabberId(int viewId) {
		grabberId = viewId;
	}

	public void setOnReorderListener(OnReorderListener listener) {
		onReorderListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true on DOWN sends the later MOVE and UP events to onTouchEvent, which then
		// finds hoverCell set.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY()))
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	private boolean startDrag(int x, int y) {
		int pos = pointToPosition(x, y);
		if (onReorderListener == null || pos == INVALID_POSITION)
			return false;
		// A child index is the adapter position minus the first visible position.
		View row = getChildAt(pos - getFirstVisiblePosition());
		View grabber = row.findViewById(grabberId);
		if (grabber == null || grabber.getVisibility() != VISIBLE)
			return false;
		Rect r = new Rect(0, 0, grabber.getWidth(), grabber.getHeight());
		// Turns the grabber's bounds into list coordinates, so they can be compared with the touch
		// point.
		offsetDescendantRectToMyCoords(grabber, r);
		if (!r.contains(x, y))
			return false;

		// The bitmap is drawn before the row is hidden, so it shows the row's content.
		Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(bitmap));
		hoverCell = new BitmapDrawable(getResources(), bitmap);
		hoverBounds.set(row.getLeft(), row.getTop(), row.getRight(), row.getBottom());
		hoverCell.setBounds(hoverBounds);
		offsetY = y - row.getTop();
		startPos = mobilePos = pos;
		mobileId = getAdapter().getItemId(pos);
		onReorderListener.hideRow(pos);
		row.setVisibility(INVISIBLE);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (hoverCell == null)
			return super.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Only the top moves while left stays fixed, so the drag is purely vertical.
			hoverBounds.offsetTo(hoverBounds.left, (int) ev.getY() - offsetY);
			hoverCell.setBounds(hoverBounds);
			swapWithNeighbour();
			// Once the bitmap passes the top or bottom edge, the list scrolls by half a row over
			// 100 ms, so items beyond the edge can be reached.
			if (hoverBounds.top < 0)
				smoothScrollBy(-hoverBounds.height() / 2, 100);
			else if (hoverBounds.bottom > getHeight())
				smoothScrollBy(hoverBounds.height() / 2, 100);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			hoverCell = null;
			// The whole move is reported once here; each single step already went through reorder.
			if (startPos != mobilePos)
				onReorderListener.drop(startPos, mobilePos);
			requestLayout();
			invalidate();
			break;
		}
		return true;
	}

	private void swapWithNeighbour() {
		// getChildAt gives null for an index outside the visible children, so a neighbour that is
		// off screen counts as absent.
		View above = getChildAt(mobilePos - 1 - getFirstVisiblePosition());
		View below = getChildAt(mobilePos + 1 - getFirstVisiblePosition());
		int target = mobilePos;
		// Moving down is tested first. The bitmap's bottom must pass the middle of the row below:
		// a row spanning 100 to 200 needs the bottom past 150.
		if (below != null && mobilePos + 1 < getCount() && hoverBounds.bottom > (below.getTop() + below.getBottom()) / 2)
			target = mobilePos + 1;
		else if (above != null && mobilePos > 0 && hoverBounds.top < (above.getTop() + above.getBottom()) / 2)
			target = mobilePos - 1;
		if (target != mobilePos && onReorderListener.reorder(mobilePos, target)) {
			mobilePos = target;
			((BaseAdapter) getAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// the dragged item's row stays hidden wherever it is laid out
		for (int i = 0; i < getChildCount(); i++) {
			// Matches by id rather than position, because after swaps and the data-set change the
			// dragged item is shown by another row view.
			boolean dragged = hoverCell != null && getItemIdAtPosition(getFirstVisiblePosition() + i) == mobileId;
			getChildAt(i).setVisibility(dragged ? INVISIBLE : VISIBLE);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first and the bitmap last, so the floating row appears on top.
		super.dispatchDraw(canvas);
		if (hoverCell != null)
			hoverCell.draw(canvas);
	}
}
