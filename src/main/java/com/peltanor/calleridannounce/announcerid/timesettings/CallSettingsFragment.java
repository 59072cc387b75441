/*
 * Shows the call-announcement settings and keeps their stored values, list summaries and switch
 * states in step. onCreate inflates the preference XML. onStart looks up the preferences, wires
 * the listeners and fills their state through loadSettingsState. The reset row clears the stored
 * keys and reloads with defaults. The enable switch also turns the incoming-call receiver
 * component on or off, so the setting and the receiver change together.
 */
package com.peltanor.calleridannounce.announcerid.timesettings;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.annoucer.AnnouncerApp;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;

public class CallSettingsFragment extends android.support.v7.preference.PreferenceFragmentCompat implements
        Preference.OnPreferenceChangeListener {
    public static final String FRAGMENT_TAG = "CallSettings";
    private Context appContext;
    private AppSettings2 settings;
    private ListPreference startPref;
    private ListPreference intervalPref;
    private ListPreference repeatPref;

    private PreferenceScreen defaultScreen;

    /**
     * Shows the entry label for value as the summary of repeatPref, startPref or intervalPref; a
     * value not among the list's values, or any other preference, leaves summaries unchanged.
     */
    private void updateListSummary(ListPreference changePref, String value) {
        int postion = changePref.findIndexOfValue(value);
        CharSequence[] allEntries = changePref.getEntries();
        if (changePref == repeatPref) {
            if (postion < 0) {
                return;
            } else {
                repeatPref.setSummary(allEntries[postion]);
            }
        } else if (changePref == startPref) {
            if (postion < 0) {
                return;
            } else {
                startPref.setSummary(allEntries[postion]);
            }
        } else if (changePref == intervalPref) {
            if (postion < 0) {
                return;
            } else {
                intervalPref.setSummary(allEntries[postion]);
            }
        }
    }

    /**
     * showDefaults forces the start and interval lists to be refilled, while the repeat count and
     * both switches are filled on every call. Returns early if settings has not been fetched yet.
     */
    private void loadSettingsState(boolean showDefaults) {
        if (settings == null) {
            return;
        }
        String repeatString = settings.getSettingsStringDefault(
                "repeat_num", null);
        String intervalString = settings.getSettingsStringDefault(
                "middle_interval", null);
        String startString = settings.getSettingsStringDefault(
                "start_interval", null);
        boolean contactsOnly = settings.getSettingsBoolean("alert_contacts_numbers");
        boolean lowVolume = settings.getSettingsBoolean("low_tts_volume");


        // A missing repeat count falls back to "1", which is also set as the list's value so the
        // stored value and summary agree.
        if (repeatString != null) {
            updateListSummary(repeatPref, repeatString);
        } else {
            updateListSummary(repeatPref, "1");
            repeatPref.setValue("1");
        }

        // Switch states are copied from the stored flags on each load, so after a reset they show
        // whatever the cleared keys now read as.
        SwitchPreferenceCompat lowVolumePref = (SwitchPreferenceCompat) findPreference(
                "low_tts_volume");
        lowVolumePref.setChecked(lowVolume);

        SwitchPreferenceCompat contactsOnlyPref = (SwitchPreferenceCompat) findPreference(
                "alert_contacts_numbers");
        contactsOnlyPref.setChecked(contactsOnly);


        // getistLaunch reads the launch flag as true until it is stored, so the start and interval
        // summaries are filled on every visit as well as after a reset
        boolean isFirstLaunch = settings.getistLaunch("CallSettingsLaunch");
        // Saves the launch flag as true, then fills start (default "0") and interval (default
        // "1000") when nothing is stored for them.
        if (isFirstLaunch || showDefaults) {
            settings.saveistboolean("CallSettingsLaunch", true);
            if (startString != null) {

                updateListSummary(startPref, startString);
            } else {
                updateListSummary(startPref, "0");
                startPref.setValue("0");
            }
            if (intervalString != null) {
                updateListSummary(intervalPref, intervalString);
            } else {
                updateListSummary(intervalPref, "1000");
                intervalPref.setValue("1000");
            }
        }
    }

    /**
     * Removes the five stored values this screen edits, leaving the enable switch untouched, then
     * reloads with showDefaults true, so repeat becomes "1", start "0" and interval "1000" again.
     * commit writes synchronously, so the removals are in place before the reload reads them.
     */
    protected void resetSettings() {
        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("start_interval");
        editor.remove("low_tts_volume");
        editor.remove("alert_contacts_numbers");
        editor.remove("middle_interval");
        editor.remove("repeat_num");
        editor.commit();
        loadSettingsState(true);
    }

    /**
     * Preferences are inflated here, with onCreatePreferences left empty; the lookups in onStart
     * need them to exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.callttspreferences);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        updateListSummary((ListPreference) preference, newValue.toString());
        return true;
    }

    /**
     * The lookups must come before loadSettingsState, which reads and sets the preferences found;
     * the context and settings are fetched only on the first start.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (appContext == null) {
            appContext = getActivity().getApplicationContext();
            settings = AppSettings2.GetInstance(appContext);
        }
        SwitchPreferenceCompat CallSettingsButton = (SwitchPreferenceCompat) findPreference("enable_tts_settings");
        startPref = (ListPreference) findPreference("start_interval");
        intervalPref = (ListPreference) findPreference("middle_interval");
        repeatPref = (ListPreference) findPreference("repeat_num");
        defaultScreen = (PreferenceScreen) findPreference("call_default_settings");
        repeatPref.setOnPreferenceChangeListener(this);
        startPref.setOnPreferenceChangeListener(this);
        intervalPref.setOnPreferenceChangeListener(this);
        loadSettingsState(false);
        CallSettingsButton.setOnPreferenceChangeListener(new CallToggleListener());
        defaultScreen.setOnPreferenceClickListener(new CallResetListener());

    }

    class CallResetListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            resetSettings();
            return false;
        }
    }

    /**
     * Handles the enable switch: refreshes widgets, mirrors the new value on the switch, logs an
     * analytics event, and enables or disables the receiver without killing the app. Returning
     * true lets the switch store the new value.
     */
    class CallToggleListener implements
            Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The switch reports its new state as a Boolean, so this cast holds for the preference
            // it is registered on.
            boolean enableCallSettings = (Boolean) newValue;
            AnnouncerUtils.updateWidgets(appContext);
            SwitchPreferenceCompat switchPref = (SwitchPreferenceCompat) preference;
            switchPref.setChecked(enableCallSettings);
            PackageManager pm = appContext.getPackageManager();
            // The incoming call receiver is switched on or off together with the setting
            ComponentName componentName = new ComponentName(
                    "com.peltanor.calleridannounce.announcerid",
                    "com.peltanor.calleridannounce.announcerid.receivers.AppIncomingCallReceiver");
            if (enableCallSettings) {
                AnnouncerApp.getInstance().trackEvent("CallAnnouncer", "TURNED_ON", "CALL_ENABLED");
                // A null package manager skips the component change, while the event is still
                // logged.
                if (pm != null) {
                    pm.setComponentEnabledSetting(componentName,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                }
            } else {
                AnnouncerApp.getInstance().trackEvent("CallAnnouncer", "TURNED_OFF",
                        "CALL_DISABLED");
                if (pm != null) {
                    pm.setComponentEnabledSetting(componentName,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                }
            }
            return true;
        }
    }
}
