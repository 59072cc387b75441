package com.peltanor.calleridannounce.announcerid.annoucer;

import android.support.v4.app.Fragment;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.timesettings.ProfileSettingsFragment;

/**
 * Ringer mode settings, hosting ProfileSettingsFragment; with no rootKey argument it shows the
 * whole ringermode screen.
 */
public class AppProfilePreference extends AppPrefHost {

    public AppProfilePreference() {
        // The title resource goes to AppPrefHost, which sets it once the toolbar is the action
        // bar.
        super(R.string.profilesettings);
    }

    @Override
    protected Fragment createFragment() {
        return new ProfileSettingsFragment();
    }

}
