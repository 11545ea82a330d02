/*
 * Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads; no ad network here), written
 * from this project's calls: the size of the placeholder box, in dp.
 */
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
