// Stand-in for the Google Mobile Ads interstitial: keeps its unit id, loads and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Empty; the real one fetches an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
