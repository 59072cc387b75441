// Stand-in for the ad service SDK, written for this project (see README): no ad ever loads.
package com.facebook.ads;

/**
 * Small stand-in for the Audience Network SDK's AdSize, written for this project (not the SDK
 * itself): only the banner size the app asks for.
 */
public class AdSize {

    /**
     * Holds no size here, unlike the SDK's banner of height 50.
     */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();

    private AdSize() {
    }
}
