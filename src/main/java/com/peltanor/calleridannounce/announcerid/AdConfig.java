package com.peltanor.calleridannounce.announcerid;

/**
 * Placement ids handed to the ad views; placeholders until real ids are issued.
 */
public class AdConfig {
    /**
     * The banner id is shown by AppPrefHost and AppThemes in a 50 dp banner.
     */
    public static final String FB_BANNER_PUB_ID = "BANNER_PLACEMENT_ID";
    public static final String FB_INTRESTITIAL_AD_PUB_ID = "INTERSTITIAL_PLACEMENT_ID";
}
