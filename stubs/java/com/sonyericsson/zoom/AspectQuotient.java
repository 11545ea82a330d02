/*
 * Stand-in for com.sonyericsson.zoom.AspectQuotient (Sony Ericsson "one finger zoom" tutorial
 * code), written from the calls in DynamicZoomControl and the readers: the image's width/height
 * ratio divided by the view's, 0 while either size is unknown. A new value notifies the observers
 * (DynamicZoomControl.update, which replays a postponed fit page).
 */
package com.sonyericsson.zoom;

import java.util.Observable;

public class AspectQuotient extends Observable {
	private float mAspectQuotient;

	public float get() {
		return mAspectQuotient;
	}

	public void set(float aspectQuotient) {
		if (aspectQuotient != mAspectQuotient) {
			mAspectQuotient = aspectQuotient;
			setChanged();
			notifyObservers();
		}
	}
}
