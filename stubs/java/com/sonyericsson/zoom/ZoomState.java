/*
 * Stand-in for com.sonyericsson.zoom.ZoomState (Sony Ericsson "one finger zoom" tutorial code),
 * written from the calls in DynamicZoomControl, BitmapDrawer and the readers. Pan is the point of
 * the image (0..1 of its width and height) shown at the view's centre. Zoom 1 shows the whole
 * image; setters only mark the state changed, and the caller runs notifyObservers().
 */
package com.sonyericsson.zoom;

import java.util.Observable;

public class ZoomState extends Observable {
	private float mZoom = 1f;
	private float mPanX = 0.5f;
	private float mPanY = 0.5f;

	public float getZoom() {
		return mZoom;
	}

	public void setZoom(float zoom) {
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}

	public float getPanX() {
		return mPanX;
	}

	public void setPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public float getPanY() {
		return mPanY;
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}

	/**
	 * Zoom along x, relative to the view width. aspectQuotient is the image's width/height
	 * ratio divided by the view's: at zoom 1 a wide image (quotient above 1) fills the width and
	 * a tall one fills the height.
	 */
	public float getZoomX(float aspectQuotient) {
		return Math.min(mZoom, mZoom * aspectQuotient);
	}

	/** Zoom along y, relative to the view height. */
	public float getZoomY(float aspectQuotient) {
		return Math.min(mZoom, mZoom / aspectQuotient);
	}
}
