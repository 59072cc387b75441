/*
 * SMS announcement settings screen; AppPrefHost makes the page, and this class names the title and
 * the fragment.
 */
package com.peltanor.calleridannounce.announcerid.annoucer;

import android.support.v4.app.Fragment;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.timesettings.SmsSettingsFragment;

/**
 * Settings screen for SMS announcements, hosting SmsSettingsFragment.
 */
public class AppSmsSettings extends AppPrefHost {

    /**
     * The toolbar title, set by AppPrefHost.onCreate.
     */
    public AppSmsSettings() {
        super(R.string.sms_settings);
    }

    @Override
    protected Fragment createFragment() {
        return new SmsSettingsFragment();
    }

}
