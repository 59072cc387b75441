/*
 * Shows the battery-announcement settings: when to announce, how often to repeat, profile-mode and
 * in-call switches, an enable switch and a reset row. onCreate inflates the preference XML, and
 * onStart finds the preferences and wires the listeners. onResume fills summaries and switch
 * states from stored values through loadSettings, which the reset row also reuses after clearing
 * keys. Turning the enable switch on or off enables or disables the battery receiver component and
 * sends the battery service a start or shut request.
 */
package com.peltanor.calleridannounce.announcerid.timesettings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.annoucer.AnnouncerApp;
import com.peltanor.calleridannounce.announcerid.annoucer.AppTimePicker;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;
import com.peltanor.calleridannounce.announcerid.service.BatteryStepChargeSer;

public class DataSettingsFragment extends android.support.v7.preference.PreferenceFragmentCompat implements
        Preference.OnPreferenceChangeListener {
    public static final String FRAGMENT_TAG = "DataSettings";
    /**
     * Editor of the default shared preferences, replaced on each reset click.
     */
    protected SharedPreferences.Editor editor;
    private Context appContext;
    private AppSettings2 settings;
    private ListPreference whenPref;
    private ListPreference repeatPref;
    private PreferenceScreen defaultScreen;
    /**
     * Fallback repeat value, used only while settings is unset, because loadSettings otherwise
     * overwrites it with the stored value or null.
     */
    private String repeatValue = "1";
    private String whenValue = null;

    /**
     * Shows the entry label for value as the summary of repeatPref or whenPref; a value not in the
     * list, a list without entries, or any other preference leaves the summary as it was.
     */
    private void updateSummary(Preference preference, String value) {
        if (preference == repeatPref) {
            ListPreference listPref = (ListPreference) preference;
            int index = listPref.findIndexOfValue(value);
            CharSequence[] entries = listPref.getEntries();
            if (index < 0 || entries == null) {
                return;
            }
            repeatPref.setSummary(entries[index]);
        } else if (preference == whenPref) {
            ListPreference listPref = (ListPreference) preference;
            int index = listPref.findIndexOfValue(value);
            CharSequence[] entries = listPref.getEntries();
            if (index < 0 || entries == null) {
                return;
            }
            whenPref.setSummary(entries[index]);
        }
    }

    /**
     * Reads four stored values and fills the two lists and two switches. A missing when value
     * becomes "10" and a missing repeat value becomes "1", and each is also set as the list's
     * value. For example, after a reset both keys are missing, so the summaries show the entries
     * for "10" and "1".
     */
    private void loadSettings() {
        boolean useprofileMode = false;
        boolean speakIncalls = false;
        if (settings != null) {
            repeatValue = settings.getSettingsStringDefault("repeat_bat", null);
            whenValue = settings.getSettingsStringDefault(
                    "when_annouce_bat", null);
            useprofileMode = settings.getSettingsBoolean(
                    "use_profile_modes_bat");
            speakIncalls = settings.getSettingsBoolean("speak_in_call_bat");
        }
        if (whenValue != null) {

            updateSummary(whenPref, whenValue);

        } else {
            updateSummary(whenPref, "10");
            // setValue sets the list's value, which also persists it.
            whenPref.setValue("10");
        }
        if (repeatValue != null) {

            updateSummary(repeatPref, repeatValue);
        } else {
            updateSummary(repeatPref, "1");
            repeatPref.setValue("1");
        }
        SwitchPreferenceCompat switchView = (SwitchPreferenceCompat) findPreference(
                "use_profile_modes_bat");
        // setChecked sets the switch state to match the stored flag; a missing flag shows off.
        switchView.setChecked(useprofileMode);
        SwitchPreferenceCompat speakInCallSwitch = (SwitchPreferenceCompat) findPreference(
                "speak_in_call_bat");
        speakInCallSwitch.setChecked(speakIncalls);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.batttspreferences);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    /**
     * A time-picker preference opens a TimePickerPreferenceDialog carrying its key, with this
     * fragment as target; other preferences use the library's default dialog.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        android.support.v4.app.DialogFragment dialogFragment = null;
        if (preference instanceof AppTimePicker) {
            dialogFragment = new TimePickerPreferenceDialog();
            final Bundle b = new Bundle(1);
            b.putString("key", preference.getKey());
            dialogFragment.setArguments(b);
        }

        if (dialogFragment != null) {
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(),
                    "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Registered on repeatPref and whenPref; every change also calls decAdsCounter before
     * returning true, which lets the value be stored.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        updateSummary(preference, newValue.toString());
        AnnouncerUtils.decAdsCounter();
        return true;
    }

    /**
     * Runs after onStart, so the preferences that loadSettings touches have already been found.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadSettings();
    }

    /**
     * The context and settings are fetched only on the first start; lookups and listeners are
     * redone on each start.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (appContext == null) {
            appContext = getActivity().getApplicationContext();
            settings = AppSettings2.GetInstance(appContext);
        }
        defaultScreen = (PreferenceScreen) findPreference("bat_default_settings");
        whenPref = (ListPreference) findPreference("when_annouce_bat");
        repeatPref = (ListPreference) findPreference("repeat_bat");
        repeatPref.setOnPreferenceChangeListener(this);
        whenPref.setOnPreferenceChangeListener(this);
        SwitchPreferenceCompat switchview = (SwitchPreferenceCompat) findPreference("enable_bat_tts");
        switchview.setOnPreferenceChangeListener(new BatteryToggleListener());

        defaultScreen.setOnPreferenceClickListener(new ResetClickListener());
    }

    /**
     * Clears the four stored values shown by the lists and the two switches, leaving the enable
     * switch as it is, then commits synchronously and reloads so the defaults show at once.
     */
    class ResetClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(appContext);
            editor = prefs.edit();
            editor.remove("repeat_bat");
            editor.remove("use_profile_modes_bat");
            editor.remove("speak_in_call_bat");
            editor.remove("when_annouce_bat");
            editor.commit();
            loadSettings();
            return false;
        }
    }

    /**
     * Besides refreshing widgets and logging the change, toggles the battery receiver component
     * and starts BatteryStepChargeSer with "start" or "shut" under the android.step.shut extra.
     * Returning true lets the switch store the new value.
     */
    class BatteryToggleListener implements
            Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean battAnnoucement = (Boolean) newValue;
            SwitchPreferenceCompat switchPref = (SwitchPreferenceCompat) preference;
            AnnouncerUtils.updateWidgets(appContext);
            switchPref.setChecked(battAnnoucement);
            PackageManager pm = appContext.getPackageManager();
            // The battery receiver is switched on or off together with the setting
            ComponentName componentName = new ComponentName(
                    "com.peltanor.calleridannounce.announcerid",
                    "com.peltanor.calleridannounce.announcerid.receivers.AppBatteryChargeReciever");
            if (battAnnoucement) {
                AnnouncerApp.getInstance().trackEvent("BatteryAnnouncer", "TURNED_ON",
                        "BAT_ENABLED");
                // Without a package manager the component state is left as is, but the service is
                // still started with the request.
                if (pm != null) {
                    pm.setComponentEnabledSetting(componentName,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                }
            } else {
                AnnouncerApp.getInstance().trackEvent("BatteryAnnouncer", "TURNED_OFF",
                        "BAT_DISABLED");
                if (pm != null) {
                    pm.setComponentEnabledSetting(componentName,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                }
            }
            appContext.startService(new Intent(appContext, BatteryStepChargeSer.class)
                    .putExtra("android.step.shut", battAnnoucement ? "start" : "shut"));
            return true;
        }
    }
}
