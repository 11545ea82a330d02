/*
 * Stand-in for com.sonyericsson.zoom.LongPressZoomListener (Sony Ericsson "one finger zoom"
 * tutorial code), written from the calls in the readers, ImageZoomView and CustomListView. A drag
 * pans and flings, two fingers pinch-zoom, and with ImageZoomView.PrefAllowOneFingerZoom a long
 * press followed by a drag up or down zooms around the pressed point.
 */
package com.sonyericsson.zoom;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

public class LongPressZoomListener implements View.OnTouchListener {

	private enum Mode { UNDEFINED, PAN, ZOOM, PINCH }

	private DynamicZoomControl mZoomControl;
	private Mode mMode = Mode.UNDEFINED;
	private float mDownX, mDownY, mX, mY;
	private float mOldDist;
	private final PointF mMid = new PointF();
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final Handler mHandler = new Handler();

	private final Runnable mLongPressRunnable = new Runnable() {
		@Override
		public void run() {
			mMode = Mode.ZOOM;
		}
	};

	public LongPressZoomListener(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setZoomControl(DynamicZoomControl control) {
		mZoomControl = control;
	}

	/** Distance between the first two pointers. */
	public static float spacing(MotionEvent event) {
		final float x = event.getX(0) - event.getX(1);
		final float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Midpoint of the first two pointers. */
	public static void midPoint(PointF point, MotionEvent event) {
		point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();
		final float width = v.getWidth();
		final float height = v.getHeight();

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mZoomControl.stopFling();
			mZoomControl.ChangedPanX = false;
			mZoomControl.ChangedPanY = false;
			if (ImageZoomView.PrefAllowOneFingerZoom)
				mHandler.postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
			mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(event);
			mDownX = mX = x;
			mDownY = mY = y;
			mMode = Mode.UNDEFINED;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				mHandler.removeCallbacks(mLongPressRunnable);
				mOldDist = spacing(event);
				mMode = Mode.PINCH;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (mVelocityTracker != null)
				mVelocityTracker.addMovement(event);
			if (mMode == Mode.UNDEFINED) {
				if (Math.hypot(x - mDownX, y - mDownY) < mTouchSlop)
					break;
				mHandler.removeCallbacks(mLongPressRunnable);
				mMode = Mode.PAN;
			}
			if (mMode == Mode.PAN) {
				mZoomControl.pan(-(x - mX) / width, -(y - mY) / height);
			} else if (mMode == Mode.ZOOM) {
				// Up zooms in: a drag of the whole view height zooms 20 times.
				mZoomControl.zoom((float) Math.pow(20, -(y - mY) / height), mDownX / width, mDownY / height);
			} else if (event.getPointerCount() >= 2) {
				final float dist = spacing(event);
				midPoint(mMid, event);
				if (mOldDist > 0)
					mZoomControl.zoom(dist / mOldDist, mMid.x / width, mMid.y / height);
				mOldDist = dist;
			}
			mX = x;
			mY = y;
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mHandler.removeCallbacks(mLongPressRunnable);
			if (mMode == Mode.PAN && mVelocityTracker != null) {
				mVelocityTracker.computeCurrentVelocity(1000);
				mZoomControl.startFling(-mVelocityTracker.getXVelocity() / width,
						-mVelocityTracker.getYVelocity() / height, false);
			} else if (mMode != Mode.UNDEFINED) {
				// After a zoom the pan may lie outside its limits; the spring brings it back.
				mZoomControl.startFling(0, 0, true);
			}
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			mMode = Mode.UNDEFINED;
			break;
		}
		return true;
	}
}
