package com.sonyericsson.zoom;

import android.os.Handler;
import android.os.SystemClock;

import com.sonyericsson.util.SpringDynamics;

import java.util.Observable;
import java.util.Observer;

/**
 * Dynamic zoom controller.
 */
public class DynamicZoomControl implements Observer {

	/** Minimum zoom. */
	private static final float MIN_ZOOM = 1.0f;
	private static final float PAN_OUTSIDE_SNAP_FACTOR = 0.4f;
	/** Cut-off velocity to determine when fling is at rest. */
	private static final float REST_VELOCITY_TOLERANCE = 0.004f;
	/** Cut-off position to determine when fling is at rest. */
	private static final float REST_POSITION_TOLERANCE = 0.01f;
	/** Frame rate. */
	private static final int FPS = 50;

	/** Zoom state. */
	private final ZoomState mState;
	/** Dynamics of X panning. */
	private final SpringDynamics mPanDynamicsX = new SpringDynamics();
	/** Dynamics of Y panning. */
	private final SpringDynamics mPanDynamicsY = new SpringDynamics();
	/** Pan limits. */
	private float mPanMinX, mPanMaxX;
	/** Pan limits. */
	private float mPanMinY, mPanMaxY;
	/** Used to get ASPECT QUOTIENT */
	private AspectQuotient mAspectQuotient;
	/** Handler used in animation. */
	private final Handler mHandler = new Handler();
	/** Pan position center */
	final float panCenter = 0.5f;

	/**
	 * Constructor.
	 */
	public DynamicZoomControl() {
		mState = new ZoomState();
		mPanDynamicsX.setFriction(2.0f);
		mPanDynamicsY.setFriction(2.0f);
		mPanDynamicsX.setSpring(50.f, 1.f);
		mPanDynamicsY.setSpring(50.f, 1.f);
	}

	/**
	 * @return the getAspectQuotient
	 */
	public AspectQuotient getAspectQuotient() {
		return mAspectQuotient;
	}

	/**
	 * @param setAspectQuotient
	 *            the setAspectQuotient to set
	 */
	public void setAspectQuotient(AspectQuotient setAspectQuotient) {
		if (mAspectQuotient != null) {
			mAspectQuotient.deleteObserver(this);
		}
		mAspectQuotient = setAspectQuotient;
		mAspectQuotient.addObserver(this);
	}

	/**
	 * Get the zoom state.
	 *
	 * @return The zoom state.
	 */
	public ZoomState getZoomState() {
		return mState;
	}

	/**
	 * Zoom by a factor.
	 *
	 * @param dz
	 *            The zoom factor; the final zoom is the current zoom
	 *            times dz.
	 * @param bx
	 *            The horizontal center of the zoom.
	 * @param by
	 *            The vertical center of the zoom.
	 * @return True if we were able to zoom, false otherwise.
	 */
	public boolean zoom(float dz, float bx, float by) {
		// Get old state:
		float aspectQuotient = mAspectQuotient.get();
		float oldZoomX = mState.getZoomX(aspectQuotient);
		float oldZoomY = mState.getZoomY(aspectQuotient);
		float oldZoom = mState.getZoomX(aspectQuotient);

		// Zoom
		mState.setZoom(mState.getZoom() * dz);
		limitZoom();

		// Compensate for center move due to zoom:
		float zoomX = mState.getZoomX(aspectQuotient);
		float zoomY = mState.getZoomY(aspectQuotient);
		float dx = 1f / oldZoomX - 1f / zoomX;
		float dy = 1f / oldZoomY - 1f / zoomY;
		mState.setPanX(mState.getPanX() + (bx - 0.5f) * dx);
		mState.setPanY(mState.getPanY() + (by - 0.5f) * dy);

		// Pan limits are refreshed before observers run, but the pan itself is not clamped to them
		// here.
		updatePanLimits();
		mState.notifyObservers();

		// oldZoom equals oldZoomX, so this is false only when limitZoom held the zoom at its
		// minimum and nothing changed.
		return (zoomX != oldZoom);
	}

	/**
	 * Zoom by a factor, compensating the pan only for the X axis.
	 *
	 * @param dz
	 *            The zoom factor; the final zoom is the current zoom
	 *            times dz.
	 * @param bx
	 *            The horizontal center of the zoom.
	 * @return True if we were able to zoom, false otherwise.
	 */
	public boolean zoomOnlyForX(float dz, float bx) {
		// Get old state:
		float aspectQuotient = mAspectQuotient.get();
		float oldZoomX = mState.getZoomX(aspectQuotient);
		float oldZoomY = mState.getZoomY(aspectQuotient);
		float oldZoom = mState.getZoomX(aspectQuotient);

		// Zoom
		mState.setZoom(mState.getZoom() * dz);
		limitZoom();

		// Compensate for center move due to zoom:
		float zoomX = mState.getZoomX(aspectQuotient);
		float dx = 1f / oldZoomX - 1f / zoomX;
		mState.setPanX(mState.getPanX() + (bx - 0.5f) * dx);

		updatePanLimits();
		mState.notifyObservers();

		return (zoomX != oldZoom);
	}
	/**
	 * Sets pan to the top of the page, at its left or right edge
	 */
	public void setPageToTop(final boolean to_left) {
		stopFling();
		// Pan to the location and notify the listeners
		mState.setPanX(to_left ? mPanMinX : mPanMaxX);
		mState.setPanY(mPanMinY);
		mState.notifyObservers();
	}

	public void setPageToBottom() {
		stopFling();
		// Pan to the location and notify the listeners
		mState.setPanY(mPanMaxY);
		mState.setPanX(mPanMinX);
		mState.notifyObservers();
	}

	public static final int FIT_PAGE_NONE = 0;
	public static final int FIT_PAGE_WIDTH = 1;
	public static final int FIT_PAGE_HEIGHT = 2;
	public static final int FIT_PAGE_PAGE = 3;
	
	public volatile int postFitPage = -1;

	public int  fitPage = FIT_PAGE_NONE;

    public boolean ChangedPanX = false;
    public boolean ChangedPanY = false;

	/** Disables pan limiting of a fling started while zooming */
	boolean is_zoom = false;

	public boolean allowVertTolerance = false;
	public boolean allowHorzTolerance = false;
	/**
	 * Sets fitpage type
	 *
	 * @param params One of three listed below: FIT_PAGE_WIDTH=1, FIT_PAGE_HEIGHT=2, FIT_PAGE_PAGE=3,
	 *                   or any other value to keep the current zoom
	 */
	public void setFitPage(int params) {
		postFitPage = -1;
		stopFling();

		final float aspectQuotient = mAspectQuotient.get();
		// A zero quotient means the view size is not known yet. The request is stored and replayed
		// from update() once the quotient changes. postFitPage is cleared first so a replay does
		// not repeat itself.
		if (aspectQuotient == 0) {
			// post fit page to later event when aspectQuotient will not 0
			postFitPage = params;
			return;
		}

		fitPage = params;

		final float zoomX = mState.getZoomX(aspectQuotient);
		final float zoomY = mState.getZoomY(aspectQuotient);
		float zoom = mState.getZoom();

		// Zoom 1 is the whole-page fit. Width and height fits scale it by the ratio of the
		// per-axis zooms and never go below 1. NONE and unknown values keep the current zoom, but
		// the pan is still reset to the top-left limit.
		switch (params) {
		case FIT_PAGE_PAGE:
			zoom = 1;
			break;
		case FIT_PAGE_WIDTH:
			zoom = (zoomY >= zoomX) ? zoomY / zoomX : 1;
			break;
		case FIT_PAGE_HEIGHT:
			zoom =  zoomX <= zoomY ? 1 : zoomX / zoomY;
			break;
		case FIT_PAGE_NONE:
			break;
		default:
			break;
		}

		mState.setZoom(zoom);
		updatePanLimits();

		// Pan to the location and notify the listeners
		mState.setPanX(mPanMinX);
		mState.setPanY(mPanMinY);

		mState.notifyObservers();
	}

	/**
	 * Pan by a pixel distance normalized to the width or height.
	 *
	 * @param dx
	 *            Pan distance x (pixels).
	 * @param dy
	 *            Pan distance y (pixels).
	 * @return True if we were able to pan, false otherwise.
	 */
	public boolean pan(float dx, float dy) {
		final float aspectQuotient = mAspectQuotient.get();
		dx /= mState.getZoomX(aspectQuotient);
		dy /= mState.getZoomY(aspectQuotient);
		final float cx = mState.getPanX();
		// A step that would cross a limit is shortened to end on it. A step that goes further out
		// from a position already outside is dropped, while steps back toward the range are kept.
		final float cy = mState.getPanY();
		if (((cx + dx) > mPanMaxX) && (dx > 0)) {
			dx = mPanMaxX - cx;
		}
		if (((cx + dx) < mPanMinX) && (dx < 0)) {
			dx = mPanMinX - cx;
		}
		if (((cy + dy) > mPanMaxY) && (dy > 0)) {
			dy = mPanMaxY - cy;
		}
		if (((cy + dy) < mPanMinY) && (dy < 0)) {
			dy = mPanMinY - cy;
		}
		if (((cx > mPanMaxX) && (dx > 0)) || ((cx < mPanMinX) && (dx < 0))) {
			dx = 0;
		}
		if (((cy > mPanMaxY) && (dy > 0)) || ((cy < mPanMinY) && (dy < 0))) {
			dy = 0;
		}
		mState.setPanX(cx + dx);
		mState.setPanY(cy + dy);
		mState.notifyObservers();

        // These flags use the step after clamping.
        ChangedPanX = cx != mState.getPanX() || Math.abs(dx) > 0.02;
        ChangedPanY = cy != mState.getPanY() || Math.abs(dy) > 0.02;

		return ChangedPanX || ChangedPanY;
	}

	/**
	 * Start a panning fling movement.
	 *
	 * @param vx
	 *            Initial panning velocity x (pixels/second).
	 * @param vy
	 *            Initial panning velocity y (pixels/second).
	 */
	public void startFling(float vx, float vy, boolean _zoom) {
		float aspectQuotient = mAspectQuotient.get();
		long now = SystemClock.uptimeMillis();
		mPanDynamicsX.setState(mState.getPanX(), vx / mState
				.getZoomX(aspectQuotient), now);
		mPanDynamicsY.setState(mState.getPanY(), vy / mState
				.getZoomY(aspectQuotient), now);
		mPanDynamicsX.setMinPosition(mPanMinX);
		mPanDynamicsX.setMaxPosition(mPanMaxX);
		mPanDynamicsY.setMinPosition(mPanMinY);
		mPanDynamicsY.setMaxPosition(mPanMaxY);
		is_zoom = _zoom;
		mHandler.post(mUpdateRunnable);
	}

	/**
	 * Stop panning.
	 */
	public void stopFling() {
		mHandler.removeCallbacks(mUpdateRunnable);
	}
	
	/**
	 * The runnable that updates the pan position during a fling.
	 */
	private final Runnable mUpdateRunnable = new Runnable() {
		/**
		 * @inheritDoc
		 */
		@Override
		public void run() {

			// Current time:
			long now = SystemClock.uptimeMillis();

			// Update dynamics:
			mPanDynamicsX.update(now);
			mPanDynamicsY.update(now);

			// Check if fling is at rest:
			boolean atRest = mPanDynamicsX.isAtRest(REST_VELOCITY_TOLERANCE,
					REST_POSITION_TOLERANCE)
					&& mPanDynamicsY.isAtRest(REST_VELOCITY_TOLERANCE,
							REST_POSITION_TOLERANCE);

			float panX = mPanDynamicsX.getPosition();
			float panY = mPanDynamicsY.getPosition();

			// Limit pan unless zooming or tolerance is allowed:
			if (!is_zoom && !allowHorzTolerance) {
				if (panX < mPanMinX) {
					panX = mPanMinX;
				} else if (panX > mPanMaxX) {
					panX = mPanMaxX;
				}
			}
			mState.setPanX(panX);

			if (!is_zoom && !allowVertTolerance) {
				if (panY < mPanMinY) {
					panY = mPanMinY;
				} else if (panY > mPanMaxY) {
					panY = mPanMaxY;
				}
			}
			mState.setPanY(panY);

			// Post next frame will call again:
			if (!atRest) {
				// Aims for one frame every 20 ms (1000/50) minus the time this frame took. A
				// negative delay makes the next frame run as soon as possible.
				long duration = SystemClock.uptimeMillis() - now;
				long delay = (1000 / FPS) - duration;
				mHandler.postDelayed(mUpdateRunnable, delay);
			}

			// Observers are notified after the last position is set, so the resting frame is drawn
			// too.
			mState.notifyObservers();
		};
	};

	/**
	 * Get maximum panning distance from center.
	 *
	 * @param zoom
	 *            Current zoom.
	 * @return Maximum pan distance.
	 */
	private float getMaxPanDelta(float zoom) {
	  // Half of the hidden fraction of the page. For example, zoom 2 gives 0.25, so pan stays in
	  // 0.25..0.75. At zoom 1 or below it gives 0, which pins pan at the center.
	  return  Math.max(0.f, (0.5f * ((zoom - 1f) / zoom)));
	}

	/**
	 * Limit zoom.
	 */
	private void limitZoom() {
		if (mState.getZoom() < MIN_ZOOM) {
			mState.setZoom(MIN_ZOOM);
		}
	}

	/**
	 * Adjust pan limits for current zoom level.
	 */
	private void updatePanLimits() {
		float aspectQuotient = mAspectQuotient.get();
		float zoomX = mState.getZoomX(aspectQuotient);
		float zoomY = mState.getZoomY(aspectQuotient);
		mPanMinX = panCenter - getMaxPanDelta(zoomX);
		mPanMaxX = getMaxPanDelta(zoomX) + panCenter;
		mPanMinY = panCenter - getMaxPanDelta(zoomY);
		mPanMaxY = getMaxPanDelta(zoomY) + panCenter;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void update(Observable observable, Object data) {
		// In case the allowed zoom range changed:
		limitZoom();

		// Update limits:
		updatePanLimits();

		if (postFitPage >= 0) {
			setFitPage(postFitPage);
		}
	}

	/**
	 * @return mPanMinX
	 */
	public float getPanMinX() {
		return mPanMinX;
	}

	/**
	 * @return mPanMaxX
	 */
	public float getPanMaxX() {
		return mPanMaxX;
	}
	
	/**
	 * @return mPanMinY
	 */
	public float getPanMinY() {
		return mPanMinY;
	}

	/**
	 * @return mPanMaxY
	 */
	public float getPanMaxY() {
		return mPanMaxY;
	}
}
