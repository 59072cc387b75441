/*
 * Battery announcement settings screen: AppPrefHost supplies the toolbar, banner and frame, and
 * this class only names the title and the preference fragment.
 */
package com.peltanor.calleridannounce.announcerid.annoucer;

import android.support.v4.app.Fragment;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.timesettings.DataSettingsFragment;

/**
 * Settings screen for battery announcements, hosting DataSettingsFragment.
 */
public class AppBatSettings extends AppPrefHost {

    /**
     * Passes the title resource that AppPrefHost.onCreate sets on the toolbar.
     */
    public AppBatSettings() {
        super(R.string.bat_set);
    }

    @Override
    protected Fragment createFragment() {
        return new DataSettingsFragment();
    }

}
