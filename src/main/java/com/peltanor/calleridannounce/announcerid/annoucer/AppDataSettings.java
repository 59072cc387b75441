/*
 * Data connection announcement settings screen; AppPrefHost builds the page, and this class only
 * picks the title and the preference fragment.
 */
package com.peltanor.calleridannounce.announcerid.annoucer;

import android.support.v4.app.Fragment;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.timesettings.DataSettingsFragment2;

/**
 * Settings screen for data connection announcements, hosting DataSettingsFragment2.
 */
public class AppDataSettings extends AppPrefHost {

    /**
     * Title resource that the base class sets on its toolbar.
     */
    public AppDataSettings() {
        super(R.string.data_set);
    }

    @Override
    protected Fragment createFragment() {
        return new DataSettingsFragment2();
    }

}
