// Stand-in for the ad service SDK, written for this project (see README): no ad ever loads.
package com.facebook.ads;

/**
 * Small stand-in for the Audience Network SDK's Ad, written for this project (not the SDK itself):
 * no ad ever loads here.
 */
public interface Ad {

    void loadAd();

    void destroy();
}
