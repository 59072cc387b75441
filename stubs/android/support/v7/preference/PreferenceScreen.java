// Stand-in for the support preference library, written for this project (see README): not the library itself.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Small stand-in for the support library's PreferenceScreen, written for this project (not the
 * library itself): the root of a settings screen; a nested one with children opens in place when
 * clicked.
 */
public final class PreferenceScreen extends PreferenceGroup {

    public PreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        // The library instead asks an OnPreferenceStartScreenCallback.
        if (getPreferenceCount() > 0 && fragment != null) {
            fragment.setPreferenceScreen(this);
        }
    }
}
