// Stand-in for the ad service SDK, written for this project (see README): no ad ever loads.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * Small stand-in for the Audience Network SDK's AdView, written for this project (not the SDK
 * itself): an empty banner of no height that never loads.
 */
public class AdView extends View implements Ad {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
    }

    /**
     * Does nothing here; the SDK's loadAd requests a banner.
     */
    @Override
    public void loadAd() {
    }

    @Override
    public void destroy() {
    }
}
