/*
 * Shows the data-announcement settings screen. onStart looks up the repeat list, the reset screen
 * and the enable switch and attaches listeners to them. onResume then calls loadSettings, which
 * copies stored values into the repeat summary and the two switches. Time picker preferences open
 * a custom dialog instead of the default one. The enable switch enables or disables the app's
 * connectivity-change receiver component and records an event, and the reset screen removes the
 * stored keys and reloads.
 */
package com.peltanor.calleridannounce.announcerid.timesettings;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.annoucer.AnnouncerApp;
import com.peltanor.calleridannounce.announcerid.annoucer.AppTimePicker;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;

public class DataSettingsFragment2 extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    public static final String FRAGMENT_TAG = "DataSettings";
    /**
     * Holds the editor that the reset listener opens.
     */
    protected SharedPreferences.Editor editor;
    private Context context;
    private ListPreference repeatPreference;
    private PreferenceScreen defaultSettingsScreen;
    private AppSettings2 settingsStore;

    /**
     * Overwritten by each loadSettings call whenever a store exists.
     */
    private String repeatValue = "1";

    /**
     * Only the repeat list gets a summary, the entry whose value matches; an unknown value gives
     * index -1 and leaves the summary unchanged.
     */
    private void updateSummary(Preference pref, String value) {

        if (pref == repeatPreference) {
            ListPreference lpref = (ListPreference) pref;
            int index = lpref.findIndexOfValue(value);
            CharSequence[] entries = lpref.getEntries();
            if (index >= 0) {
                repeatPreference.setSummary(entries[index]);
            }
        }

    }

    private void loadSettings() {

        // Both switches show off when there is no store.
        boolean readMode = false;
        boolean readSpeakInCall = false;


        if (settingsStore != null) {
            repeatValue = settingsStore.getSettingsStringDefault("repeat_data", null);
            readMode = settingsStore.getSettingsBoolean("use_profile_modes_data");
            readSpeakInCall = settingsStore.getSettingsBoolean("speak_in_call_data");
        }

        // A missing repeat value falls back to "1", which setValue also selects.
        if (repeatValue != null) {
            updateSummary(repeatPreference, repeatValue);
        } else {
            updateSummary(repeatPreference, "1");
            repeatPreference.setValue("1");
        }


        // read the current option setting and update the appropriate checkbox
        SwitchPreferenceCompat soundModeCheckbox = (SwitchPreferenceCompat) findPreference("use_profile_modes_data");
        soundModeCheckbox.setChecked(readMode);


        SwitchPreferenceCompat speakInCallCheckbox = (SwitchPreferenceCompat) findPreference("speak_in_call_data");
        speakInCallCheckbox.setChecked(readSpeakInCall);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.datattspreferences);

    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {

    }

    /**
     * Opens TimePickerPreferenceDialog for AppTimePicker preferences and passes any other dialog
     * preference to the base class.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {

        DialogFragment dialogFragment = null;
        if (preference instanceof AppTimePicker) {
            dialogFragment = new TimePickerPreferenceDialog();
            Bundle bundle = new Bundle(1);
            // The dialog reads its preference key from the "key" argument and looks the preference
            // up through the target fragment set below.
            bundle.putString("key", preference.getKey());
            dialogFragment.setArguments(bundle);
        }

        if (dialogFragment != null) {
            dialogFragment.setTargetFragment(this, 0);
            // Uses the same tag that the base class gives its preference dialogs.
            dialogFragment.show(getFragmentManager(), "android.support.v7.preference" + ".PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }

    }


    @Override
    public boolean onPreferenceChange(Preference pref, Object objValue) {

        // Registered only on the repeat list, so the summary follows the new choice; returning
        // true accepts the choice and saves it.
        updateSummary(pref, objValue.toString());

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadSettings();
    }


    @Override
    public void onStart() {
        super.onStart();

        // The context and store are fetched on the first start and kept after that.
        if (context == null) {
            context = this.getActivity().getApplicationContext();
            settingsStore = AppSettings2.GetInstance(context);
        }

        defaultSettingsScreen = (PreferenceScreen) findPreference("data_default_settings");
        repeatPreference = (ListPreference) findPreference("repeat_data");
        repeatPreference.setOnPreferenceChangeListener(this);

        SwitchPreferenceCompat enableDataCheck = (SwitchPreferenceCompat) findPreference("enable_data_tts");
        enableDataCheck.setOnPreferenceChangeListener(new DataTtsChangeListener());

        defaultSettingsScreen.setOnPreferenceClickListener(new DataSettingsFragment2.DataResetClickListener());

    }

    /**
     * Handles the data enable switch; the new state drives the receiver component as well as the
     * recorded event.
     */
    class DataTtsChangeListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            boolean enabled = (boolean) newValue;
            SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat) preference;

            AnnouncerUtils.updateWidgets(context);
            switchPreference.setChecked(enabled);

            AnnouncerApp application = AnnouncerApp.getInstance();
            PackageManager pm = context.getPackageManager();

            // Names the connectivity-change receiver by package and class so the package manager
            // can switch it on or off.
            ComponentName receiver = new ComponentName("com.peltanor.calleridannounce.announcerid", "com.peltanor.calleridannounce.announcerid.receivers.AppConnectivityChangeReceiver");

            if (enabled) {

                application.trackEvent("DataAnnouncer", "TURNED_ON", "DATA_ENABLED");

                if (pm != null) {
                    // DONT_KILL_APP keeps the app's process running while the component state
                    // changes; nothing changes when no package manager is returned.
                    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                }

            } else {

                application.trackEvent("DataAnnouncer", "TURNED_OFF", "DATA_DISABLED");

                if (pm != null) {
                    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }

            }


            return true;

        }


    }

    /**
     * Removes the repeat key and both switch keys in one synchronous commit, then reloads so the
     * screen shows the fallbacks. Returning false leaves the default click handling in place.
     */
    class DataResetClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            editor = sharedPref.edit();
            editor.remove("repeat_data");
            editor.remove("use_profile_modes_data");
            editor.remove("speak_in_call_data");
            editor.commit();

            loadSettings();

            return false;
        }

    }


}
