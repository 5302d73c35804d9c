// Stand-in for the Google Mobile Ads SDK's interstitial: it has its ad at once when loaded, shows
// nothing, logs each load and show, and reports the ad closed right after it is shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private static final String TAG = "InterstitialAd";
    private String adUnitId;
    private AdListener adListener = new AdListener();
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /**
     * May be set again here; the SDK throws on a second call.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        Log.i(TAG, "loaded " + adUnitId);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            Log.i(TAG, "shown " + adUnitId);
            adListener.onAdClosed();
        }
    }
}
