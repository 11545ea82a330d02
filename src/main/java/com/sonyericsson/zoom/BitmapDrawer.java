/*
 * Draws a zoomed and panned bitmap onto a view's canvas. When the image or the view is larger than
 * the device's maximum drawable size, it draws through an intermediate RGB_565 bitmap instead.
 * draw() first resizes that intermediate bitmap if needed. calcViewRects then turns the ZoomState
 * pan and zoom into a source rectangle in bitmap pixels and a destination rectangle in view
 * pixels. The result is drawn directly, or through drawToBitmap, which caches a horizontal band of
 * the image and re-renders it only when the visible source leaves that band. The size limit is
 * cached in a static field shared by all instances.
 */
package com.sonyericsson.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES10;
import android.os.Build;
import android.util.Log;

import java.nio.IntBuffer;

/**
 * Class used for draw bitmaps to Canvas.
 * <p>When the bitmap or the view is larger than the device can draw at once,
 * the visible part is first copied into an intermediate bitmap.</p>
 */
public class BitmapDrawer {
	final static String TAG = "BitmapDrawer";

	/**
	 * Returns the cached limit once it is positive. Otherwise it reads the limit from the canvas
	 * on API 14 and above, or from the OpenGL GL_MAX_TEXTURE_SIZE query on API 11 to 13, and falls
	 * back to 2048 when the value is still zero.
	 */
	static int getMaxPixelsSize(final Canvas canvas) {
		if (maxPixelsSize > 0) return maxPixelsSize;
		
		if (Build.VERSION.SDK_INT >= 14) { // android 4.0 and above
			maxPixelsSize = canvas.getMaximumBitmapHeight();
		} else if (Build.VERSION.SDK_INT >= 11) { // android 3.0 and above
			IntBuffer buffer = IntBuffer.allocate(1);
			GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, buffer);
			maxPixelsSize = buffer.get(0);
		}

		// failback value to very conservative size for old devices
		if (maxPixelsSize == 0) maxPixelsSize = 2048;

		return maxPixelsSize;
	}

	/** Maximum size of pixels the device can handle */
	static int maxPixelsSize;
	/**
	 * Supplies the vertical offset used when the view is taller than the limit; getBigPageOffset
	 * treats an unset listener as offset 0.
	 */
	ImageZoomView.OnGetBigPageOffset bigPageOffsetListener;

	final ImageZoomView imageZoomView;
	final Context context;

	/** Current assigned bitmap */
	private Bitmap mBitmap;
	/**
	 * Both are zero while no bitmap is set; calcViewRects divides by them.
	 */
	public int bitmapWidth, bitmapHeight;
	/**
	 * While true, draw paints nothing; setHoldDraw sets it and setBitmap clears it.
	 */
	private boolean isHoldDraw = false;
	
	/**
	 * Filtering smooths the bitmap when it is scaled from the source rectangle to the destination
	 * rectangle.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * mRectSrc and mRectDst are recomputed by calcViewRects on every draw.
	 */
	private final Rect mRectSrc = new Rect();
	private final Rect mRectDst = new Rect();

	public BitmapDrawer(ImageZoomView imageZoomView) {
		this.imageZoomView = imageZoomView;
		this.context = imageZoomView.getContext();
		initMaxPixelsSizeIfNeed();
	}

	private void initMaxPixelsSizeIfNeed() {
	}

	/**
	 * Set bitmap to drawing.
	 * After calling a bitmap will drawing before calling setBitmap(null)
	 */
	public void setBitmap(Bitmap bitmap) {
		initMaxPixelsSizeIfNeed();
		
		if (bitmap == null && mDrawBitmap != null)
			mDrawBitmap.eraseColor(Color.TRANSPARENT);
		
		mBitmap = bitmap;
		isHoldDraw = false;

		if (mBitmap != null) {
			bitmapWidth = mBitmap.getWidth();
			bitmapHeight = mBitmap.getHeight();
		} else {
			bitmapWidth = bitmapHeight = 0;
			// Releases the intermediate bitmap and marks its cached band invalid, so a later
			// bitmap starts from a fresh allocation.
			if (mDrawBitmap != null) {
				mDrawBitmap.recycle();
				mDrawBitmap = null;
				mDrawCanvas = null;
				mDrawRect.set(-1, -1, -1, -1);
				drawBitmapBounds.set(0, 0, 0, 0);
			}
		}
	}
	
	private Bitmap mDrawBitmap;
	private Canvas mDrawCanvas;
	/**
	 * The band of the source bitmap currently rendered into mDrawBitmap, in source pixels; the
	 * empty rectangle (-1,-1,-1,-1) makes contains() fail and forces a redraw.
	 */
	private final Rect mDrawRect = new Rect();
	private final Rect drawBitmapBounds = new Rect();
	private final Rect drawBitmapSrcRect = new Rect();
	
	private void compatibleBitmapIfNeed(final Canvas canvas) {
		if (mBitmap != null) {
			final int maxPixelSize = getMaxPixelsSize(canvas);
			// Each side is clamped to between 1 and the limit; for example, a 1200x5000 image with
			// a 4096 limit gives a 1200x4096 intermediate bitmap.
			final int newWidth = Math.min(Math.max(bitmapWidth, 1), maxPixelSize);
			final int newHeight = Math.min(Math.max(bitmapHeight, 1), maxPixelSize);
			
			if (getUseBigImageCompatibility(canvas) || getUseBigViewCompatibility(canvas)) {
				// Reallocates only when the bitmap is missing or its size changed, so repeated
				// draws reuse one bitmap.
				if (mDrawBitmap == null || drawBitmapBounds.width() != newWidth || drawBitmapBounds.height() != newHeight) {
					if (mDrawBitmap != null) mDrawBitmap.recycle();
					mDrawBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565);
					mDrawCanvas = new Canvas(mDrawBitmap);
					mDrawRect.set(-1, -1, -1, -1); // Set not valid
					drawBitmapBounds.set(0, 0, newWidth, newHeight);
				}

			}
		}
	}

	public void setHoldDraw() {
		// Drops the bitmap reference without recycling anything and suspends drawing until the
		// next setBitmap.
		mBitmap = null;
		isHoldDraw = true;
	}
	
	public void draw(final Canvas canvas) {
		if (!isHoldDraw) {
			// Must run before calcViewRects, which reads drawBitmapBounds through
			// getVisibleViewHeight.
			compatibleBitmapIfNeed(canvas);
			calcViewRects(canvas);
			
			if (getUseBigViewCompatibility(canvas) || getUseBigImageCompatibility(canvas)) {
				drawToBitmap(canvas);
			} else {
				canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mPaint);
			}
		}
	}
	
	private void calcViewRects(final Canvas canvas) {
    	final long startTime = System.currentTimeMillis();
    	final ZoomState state = imageZoomView.mState;
    	final float aspectQuotient = imageZoomView.mAspectQuotient.get();
        if (state == null)
            return;

        final int cw = imageZoomView.getWidth();
        final int ch = imageZoomView.getHeight();
        final float cx = state.getPanX();
        final float cy = state.getPanY();
        // zx and zy are view pixels per bitmap pixel; a 1000-wide bitmap in a 500-wide view at
        // zoom 1 gives zx=0.5, and pan 0.5 then spans the source from 0 to 1000.
        final float zx = state.getZoomX(aspectQuotient) * cw / bitmapWidth;
        final float zy = state.getZoomY(aspectQuotient) * ch / bitmapHeight;

        final int offset;
        final float centerY;
        if (getUseBigViewCompatibility(canvas)) {
			offset = getBigPageOffset();
			final int viewHeight = getVisibleViewHeight(canvas);
			// top is zero or negative, so the source top works out to -top/zy whatever cy is: the
			// part of the view scrolled above the screen, in bitmap pixels.
			final int top = Math.min(imageZoomView.getTop()+offset, 0);
			centerY = cy * bitmapHeight + top / zy;
        	mRectSrc.left = (int) (cx * bitmapWidth - cw / (2 * zx));
        	mRectSrc.top = (int) (cy * bitmapHeight - centerY); 
        	mRectSrc.right = (int) (mRectSrc.left + cw / zx);
        	mRectSrc.bottom = (int) (mRectSrc.top + viewHeight / zy);
        	
        	mRectDst.left = imageZoomView.getLeft();
        	mRectDst.right = imageZoomView.getRight();
        	mRectDst.top = Math.max(0, imageZoomView.getTop() - offset);
        	mRectDst.bottom = mRectDst.top + viewHeight;
        }
        else {
        	centerY = ch / (2 * zy);
	    	mRectSrc.left = (int) (cx * bitmapWidth - cw / (2 * zx));
	    	mRectSrc.top = (int) (cy * bitmapHeight - centerY); 
	    	mRectSrc.right = (int) (mRectSrc.left + cw / zx);
	    	mRectSrc.bottom = (int) (mRectSrc.top + ch / zy);
	    	mRectDst.left = imageZoomView.getLeft();
	    	mRectDst.top = imageZoomView.getTop();
	    	mRectDst.right = imageZoomView.getRight();
	    	mRectDst.bottom = imageZoomView.getBottom();
        }

    	// If displayed bitmap more than screen offset mRectDst and limit mRectSrc to act as a top of the page is visible.
        if (mRectSrc.left < 0) {
        	// An overshoot is cut from the source, and the matching destination edge moves by the
        	// overshoot times the zoom; a left of -100 at zx 2 moves the destination left edge 200
        	// pixels inward.
        	mRectDst.left += (-mRectSrc.left)*zx;
        	mRectSrc.left = 0;
        }
        if (mRectSrc.right > bitmapWidth) {
        	mRectDst.right -= (mRectSrc.right-bitmapWidth)*zx;
        	mRectSrc.right = bitmapWidth;
        }
        if (mRectSrc.top < 0) {
        	mRectDst.top += (-mRectSrc.top)*zy;
        	mRectSrc.top = 0;
        }
        if (mRectSrc.bottom > bitmapHeight) {
        	mRectDst.bottom -= (mRectSrc.bottom-bitmapHeight)*zy;
        	mRectSrc.bottom = bitmapHeight;
        }
    }

	public void onLayout(int l, int t, int r, int b) {
		
	}
	
	void drawToBitmap(final Canvas canvas) {
		// The intermediate bitmap is re-rendered only when the visible source leaves the cached
		// band.
		if (!mDrawRect.contains(mRectSrc)) {
			// Spare rows d are split one third above and two thirds below, with the upper part
			// clamped so the band never starts above row 0; a 2048-high intermediate and an
			// 800-high source give d=1248, 416 above and 832 below.
			int d = drawBitmapBounds.height() - mRectSrc.height();
			int d1 = d / 3;
			if (mRectSrc.top - d1 < 0) d1 = mRectSrc.top;
			int d2 = d - d1;
			mDrawRect.set(0, mRectSrc.top - d1, drawBitmapBounds.width(), mRectSrc.bottom + d2);
			// The band has the same size as drawBitmapBounds, so pixels copy 1:1.
			mDrawCanvas.drawBitmap(mBitmap, mDrawRect, drawBitmapBounds, mPaint);
			Log.d(TAG, "REDRAW BITMAP: "+mDrawRect + " d=" + d+"["+d1+";"+d2+"]" );
		}
		
		// Shifts the source rectangle vertically into the band's own coordinates.
		drawBitmapSrcRect.set(mRectSrc.left, mRectSrc.top - mDrawRect.top, mRectSrc.right, mRectSrc.bottom - mDrawRect.top);
		canvas.drawBitmap(mDrawBitmap, drawBitmapSrcRect, mRectDst, mPaint);
	}

	int getVisibleViewHeight(final Canvas canvas) {
		return (getUseBigViewCompatibility(canvas)) ? drawBitmapBounds.height() : imageZoomView.getHeight();
	}

	private int getBigPageOffset() {
		return (bigPageOffsetListener != null) ? bigPageOffsetListener.getBigPageOffset() : 0;
	}

	boolean getUseBigImageCompatibility(final Canvas canvas) {
		final int maxPixelSize = getMaxPixelsSize(canvas);
		// Either side over the limit triggers the intermediate path.
		return bitmapHeight > maxPixelSize || bitmapWidth > maxPixelSize;
	}
	
	boolean getUseBigViewCompatibility(final Canvas canvas) {
		final int maxPixelSize = getMaxPixelsSize(canvas);
		return imageZoomView.getHeight() > maxPixelSize;
	}
}
