/*
 * Preference screen that inflates the ringer-mode preference XML under the given root key; it
 * keeps no listeners or state of its own, and onViewCreated only defers to the superclass.
 */
package com.peltanor.calleridannounce.announcerid.timesettings;

import android.os.Bundle;
import android.view.View;

import com.peltanor.calleridannounce.announcerid.R;

public class ProfileSettingsFragment extends android.support.v7.preference.PreferenceFragmentCompat {
    public static final String FRAGMENT_TAG = "profile_fragment";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.ringermode, rootKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
