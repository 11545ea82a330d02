/*
 * Stand-in for com.commonsware.cwac.tlv.TouchListView (CommonsWare's cwac-touchlist), written
 * from this project's calls: a ListView whose rows are dragged after a long press (an image of the
 * row follows the finger) and dropped on another row, reported as DropListener.drop(from, to).
 */
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private int mDragFrom = INVALID_POSITION;
	private Bitmap mDragBitmap;
	private float mDownY, mDragY, mDragOffset;
	private final Paint mDragPaint = new Paint();

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDragPaint.setAlpha(160);
		// Here a long press anywhere on the row starts the drag, whereas CommonsWare's
		// TouchListView starts it from the grabber view named by its layout attributes.
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (mDropListener == null)
					return false;
				mDragFrom = position;
				mDragBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(mDragBitmap));
				mDragY = mDownY;
				mDragOffset = mDownY - view.getTop();
				invalidate();
				return true;
			}
		});
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			mDownY = event.getY();
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDragFrom == INVALID_POSITION)
			return super.onTouchEvent(event);
		mDragY = event.getY();
		final int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int to = pointToPosition((int) event.getX(), (int) mDragY);
			if (to == INVALID_POSITION)
				to = mDragY < 0 ? 0 : getCount() - 1;
			final int from = mDragFrom;
			mDragFrom = INVALID_POSITION;
			mDragBitmap = null;
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			if (action == MotionEvent.ACTION_UP && to != from)
				mDropListener.drop(from, to);
		}
		invalidate();
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null)
			canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffset, mDragPaint);
	}
}
