/*
 * Creates AdMob banner and interstitial ads that share one ad unit id and one request builder,
 * which registers the emulator as a test device; the static showAds switch affects only banners.
 */
package org.belbero.android.helpers;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdsHelper {

    public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    public static final String[] DEBUG_DEVICES = {AdRequest.DEVICE_ID_EMULATOR};
    /**
     * When false, newAdView returns null, so callers must check before adding the view to a
     * layout.
     */
    public static boolean showAds = true;

    public static AdView newAdView(Context context) {
        AdView adView = null;
        if (showAds) {
            adView = new AdView(context);
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(AD_UNIT_ID);
            requestNewAd(adView);
        }

        return adView;
    }

    /**
     * Loads immediately on creation and does not consult showAds.
     */
    public static InterstitialAd newInterstitialAd(Context context) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(AD_UNIT_ID);
        interstitialAd.loadAd(buildAdRequest());

        return interstitialAd;
    }

    public static void requestNewAd(AdView adView) {
        adView.loadAd(buildAdRequest());
    }

    private static AdRequest buildAdRequest() {
        AdRequest.Builder adBuilder = new AdRequest.Builder();
        // Requests from listed test devices receive test ads instead of live ones.
        for (String s : DEBUG_DEVICES)
            adBuilder.addTestDevice(s);

        return adBuilder.build();
    }

    /**
     * Each constant carries its ad unit path in adunitId.
     */
    public enum DfpSample {
        STANDARD_BANNER("/6253334/dfp_example_ad/banner"),
        MULTIPLE_AD_SIZES("/6253334/dfp_example_ad/multisize"),
        APP_EVENTS("/6253334/dfp_example_ad/appevents");

        public String adunitId;

        DfpSample(String adunitId) {
            this.adunitId = adunitId;
        }
    }
}
