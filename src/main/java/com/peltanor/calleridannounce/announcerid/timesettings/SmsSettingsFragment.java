/*
 * Shows the SMS-announcement settings screen. onStart looks up the start interval list and the
 * reset screen, shows the stored interval as the list's summary, and attaches the change, reset
 * and enable listeners. loadSettings copies stored values into the interval and the two switches.
 * It runs only through resetSettings, after the stored keys have been removed. The enable switch
 * enables or disables the incoming SMS receiver component and records an event.
 */
package com.peltanor.calleridannounce.announcerid.timesettings;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.annoucer.AnnouncerApp;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;

public class SmsSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    public static final String FRAGMENT_TAG = "SmsSettings";
    private ListPreference intervalPreference = null;
    private PreferenceScreen defaultSettingsScreen = null;
    /**
     * Filled only in onStart; loadSettings uses its own local variable of the same name.
     */
    private String startIntervalValue;
    private Context context;
    private AppSettings2 settingsStore;

    /**
     * Sets the interval summary to the entry that matches value; a value outside the entry values
     * gives index -1 and leaves the summary as it was.
     */
    private void updateSummary(ListPreference pref, String value) {

        int index = pref.findIndexOfValue(value);
        CharSequence[] entries = pref.getEntries();

        if (pref == intervalPreference) {
            if (index < 0) {
                return;
            }
            intervalPreference.setSummary(entries[index]);
        }

    }

    private void loadSettings() {

        String startIntervalValue = null;
        // Both switches show off when there is no store.
        boolean sumContacts = false;
        boolean speakSms = false;

        if (settingsStore != null) {
            startIntervalValue = settingsStore.getSettingsStringDefault("start_interval_sms", null);
            sumContacts = settingsStore.getSettingsBoolean("alert_contacts_numbers_sum");
            speakSms = settingsStore.getSettingsBoolean("speak_sms_content");
        }

        // Without a stored interval the list falls back to "0", and setValue selects it.
        if (startIntervalValue != null) {
            updateSummary(intervalPreference, startIntervalValue);
        } else {
            updateSummary(intervalPreference, "0");
            intervalPreference.setValue("0");
        }

        // read the current option setting and update the appropriate checkbox
        SwitchPreferenceCompat smsContentCheckbox = (SwitchPreferenceCompat) findPreference("speak_sms_content");
        smsContentCheckbox.setChecked(speakSms);

        SwitchPreferenceCompat smsAlertCheckbox = (SwitchPreferenceCompat) findPreference("alert_contacts_numbers_sum");
        smsAlertCheckbox.setChecked(sumContacts);
    }

    /**
     * Removes the three SMS keys in one synchronous commit and reloads, so the list and both
     * switches show their fallbacks.
     */
    protected void resetSettings() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("start_interval_sms");
        editor.remove("speak_sms_content");
        editor.remove("alert_contacts_numbers_sum");
        editor.commit();

        loadSettings();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.smsttspreferences);

    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {

    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object objValue) {

        // Registered only on the interval list, so the cast holds; returning true accepts the
        // value and saves it.
        updateSummary((ListPreference) pref, objValue.toString());

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The context and store are fetched on the first start only.
        if (context == null) {
            context = this.getActivity().getApplicationContext();
            settingsStore = AppSettings2.GetInstance(context);
        }

        defaultSettingsScreen = (PreferenceScreen) findPreference("sms_default_settings");
        intervalPreference = (ListPreference) findPreference("start_interval_sms");
        intervalPreference.setOnPreferenceChangeListener(this);

        if (settingsStore != null) {
            startIntervalValue = settingsStore.getSettingsStringDefault("start_interval_sms", null);
        }
        // A missing stored interval leaves the summary unchanged at this point.
        if (startIntervalValue != null) {
            updateSummary(intervalPreference, startIntervalValue);
        }

        defaultSettingsScreen.setOnPreferenceClickListener(new SmsSettingsFragment.SmsResetClickListener());

        SwitchPreferenceCompat enableSmsCheck = (SwitchPreferenceCompat) findPreference("enable_tts_sms_settings");
        enableSmsCheck.setOnPreferenceChangeListener(new SmsFragmentReceiverToggleListener());

    }

    /**
     * Performs the same receiver toggle as the SMS switch on the first settings screen: it
     * refreshes the widgets, mirrors the state, records the event and enables or disables the
     * component.
     */
    class SmsFragmentReceiverToggleListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            boolean enabled = (boolean) newValue;
            SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat) preference;
            AnnouncerUtils.updateWidgets(context);
            switchPreference.setChecked(enabled);

            AnnouncerApp application = AnnouncerApp.getInstance();
            PackageManager pm = context.getPackageManager();
            ComponentName receiver = new ComponentName("com.peltanor.calleridannounce.announcerid", "com.peltanor.calleridannounce.announcerid.receivers.AppIncomingSMSReceiver");

            if (enabled) {

                application.trackEvent("SMSAnnouncer", "TURNED_ON", "SMS_ENABLED");

                if (pm != null) {
                    // DONT_KILL_APP keeps the process running; no change is made without a package
                    // manager.
                    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                }

            } else {

                application.trackEvent("SMSAnnouncer", "TURNED_OFF", "SMS_DISABLED");

                if (pm != null) {
                    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }


            }

            return true;

        }

    }

    class SmsResetClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {

            resetSettings();

            // Returning false leaves the default click handling in place.
            return false;

        }

    }

}
