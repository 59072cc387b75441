// Stand-in for the ad service SDK, written for this project (see README): no ad ever loads.
package com.facebook.ads;

/**
 * Small stand-in for the Audience Network SDK's InterstitialAdListener, written for this project
 * (not the SDK itself).
 */
public interface InterstitialAdListener {

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
