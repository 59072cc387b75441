// Stand-in for the ad service SDK, written for this project (see README): no ad ever loads.
package com.facebook.ads;

/**
 * Small stand-in for the Audience Network SDK's AdError, written for this project (not the SDK
 * itself): the error every load reports.
 */
public class AdError {

    public static final AdError NETWORK_ERROR = new AdError(1000, "Network Error");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
