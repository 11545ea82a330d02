/*
 * Stand-in for com.sonyericsson.zoom.ImageZoomView (Sony Ericsson "one finger zoom" tutorial
 * code), written from the calls in the readers, BitmapDrawer and DynamicZoomControl. It draws its
 * bitmap through BitmapDrawer with the pan and zoom of its ZoomState, works out the aspect
 * quotient from the bitmap and its own size, and hands touches to the extra listener and then to
 * the LongPressZoomListener.
 */
package com.sonyericsson.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

public class ImageZoomView extends View implements Observer {

	public interface OnGetBigPageOffset {
		int getBigPageOffset();
	}

	/** One-finger zoom (long press, then drag up or down) in LongPressZoomListener. */
	public static boolean PrefAllowOneFingerZoom = true;

	/** Made here and wired to this view, so a reader may use it without assigning its own. */
	public DynamicZoomControl zoomControl;
	public LongPressZoomListener mZoomListener;

	ZoomState mState;
	final AspectQuotient mAspectQuotient = new AspectQuotient();

	private final BitmapDrawer mDrawer;
	private Bitmap mBitmap;
	private View.OnTouchListener mTouchListenerEx;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDrawer = new BitmapDrawer(this);
		zoomControl = new DynamicZoomControl();
		zoomControl.setAspectQuotient(mAspectQuotient);
		setZoomState(zoomControl.getZoomState());
	}

	/**
	 * Row height that shows the whole bitmap across viewWidth at the given zoom (zoom 1 fits the
	 * width). For example zoom 1, width 1000 and a 500x800 bitmap give 1600.
	 */
	public static int getInternalHeight(float zoom, int viewWidth, int bitmapWidth, int bitmapHeight) {
		return (int) (zoom * viewWidth * bitmapHeight / bitmapWidth);
	}

	/** The same for this view's bitmap and zoom; the current height while there is no bitmap. */
	public int getInternalHeight() {
		if (mDrawer.bitmapWidth == 0)
			return getHeight();
		return getInternalHeight(mState.getZoom(), getWidth(), mDrawer.bitmapWidth, mDrawer.bitmapHeight);
	}

	public float getZoomY() {
		return mState.getZoomY(mAspectQuotient.get());
	}

	public void setZoomState(ZoomState state) {
		if (mState != null)
			mState.deleteObserver(this);
		mState = state;
		mState.addObserver(this);
		invalidate();
	}

	public AspectQuotient getAspectQuotient() {
		return mAspectQuotient;
	}

	public void setOnTouchListenerEx(View.OnTouchListener listener) {
		mTouchListenerEx = listener;
	}

	public void setAllowBigPageCompatibility(OnGetBigPageOffset listener) {
		mDrawer.bigPageOffsetListener = listener;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	/** Forgets the bitmap (the caller frees it) and draws nothing until the next setImage. */
	public void setHoldDraw() {
		mBitmap = null;
		mDrawer.setHoldDraw();
		invalidate();
	}

	/**
	 * Shows the bitmap (null clears) and applies zoomControl.fitPage to a new one, unless a fit
	 * is still waiting for the view's size.
	 */
	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		mDrawer.setBitmap(bitmap);
		updateAspectQuotient();
		if (bitmap != null && zoomControl.postFitPage < 0)
			zoomControl.setFitPage(zoomControl.fitPage);
		invalidate();
	}

	private void updateAspectQuotient() {
		if (mBitmap != null && getWidth() > 0 && getHeight() > 0) {
			mAspectQuotient.set(((float) mBitmap.getWidth() / mBitmap.getHeight())
					/ ((float) getWidth() / getHeight()));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mDrawer.onLayout(left, top, right, bottom);
		updateAspectQuotient();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null && mAspectQuotient.get() > 0)
			mDrawer.draw(canvas);
	}

	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mTouchListenerEx != null)
			mTouchListenerEx.onTouch(this, event);
		if (mZoomListener != null)
			return mZoomListener.onTouch(this, event);
		return super.onTouchEvent(event);
	}

	/** Lets a parent pager swipe only once the zoomed page is panned to its edge. */
	@Override
	public boolean canScrollHorizontally(int direction) {
		if (mBitmap == null)
			return false;
		final float panX = mState.getPanX();
		return direction > 0 ? panX < zoomControl.getPanMaxX() - 0.001f : panX > zoomControl.getPanMinX() + 0.001f;
	}
}
