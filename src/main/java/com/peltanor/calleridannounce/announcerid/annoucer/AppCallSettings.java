/*
 * Call announcement settings screen; AppPrefHost does the layout, and this class gives the title
 * and the fragment to show.
 */
package com.peltanor.calleridannounce.announcerid.annoucer;

import android.support.v4.app.Fragment;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.timesettings.CallSettingsFragment;

/**
 * Settings screen for call announcements, hosting CallSettingsFragment.
 */
public class AppCallSettings extends AppPrefHost {

    /**
     * The toolbar title, applied by AppPrefHost.onCreate.
     */
    public AppCallSettings() {
        super(R.string.call_settings);
    }

    @Override
    protected Fragment createFragment() {
        return new CallSettingsFragment();
    }

}
