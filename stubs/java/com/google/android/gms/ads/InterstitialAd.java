/*
 * Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads; no ad network here),
 * written from this project's calls: it loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}
}
