/*
 * Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads; no ad network here),
 * written from this project's calls: a request carries nothing, since nothing is loaded.
 */
package com.google.android.gms.ads;

public final class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	private AdRequest() {
	}

	public static final class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
