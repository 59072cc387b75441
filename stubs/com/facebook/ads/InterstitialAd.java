// Stand-in for the ad service SDK, written for this project (see README): no ad ever loads.
package com.facebook.ads;

import android.content.Context;

/**
 * Small stand-in for the Audience Network SDK's InterstitialAd, written for this project (not the
 * SDK itself): every load reports an error to the listener, so nothing is ever shown.
 */
public class InterstitialAd implements Ad {

    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        // Fails at once inside loadAd; the SDK calls back later.
        if (listener != null) {
            listener.onError(this, AdError.NETWORK_ERROR);
        }
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }

    @Override
    public void destroy() {
    }
}
