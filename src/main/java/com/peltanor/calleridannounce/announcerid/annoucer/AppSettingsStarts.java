package com.peltanor.calleridannounce.announcerid.annoucer;

import android.support.v4.app.Fragment;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.timesettings.FirstSettingsFragment;

/**
 * Initial settings from the drawer: the call and SMS main switches, hosting FirstSettingsFragment.
 */
public class AppSettingsStarts extends AppPrefHost {

    public AppSettingsStarts() {
        // The title resource goes to AppPrefHost, which sets it once the toolbar is the action
        // bar.
        super(R.string.initial_settings);
    }

    @Override
    protected Fragment createFragment() {
        return new FirstSettingsFragment();
    }

}
