/*
 * Shows the first settings screen, with two switches that turn call and SMS announcing on or off.
 * onStart takes the application context on its first run and attaches one listener to each switch.
 * Each listener refreshes the widgets, mirrors the new state on its switch and records a TURNED_ON
 * or TURNED_OFF event. It then enables or disables the matching broadcast receiver component
 * through the package manager.
 */
package com.peltanor.calleridannounce.announcerid.timesettings;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.annoucer.AnnouncerApp;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;

public class FirstSettingsFragment extends PreferenceFragmentCompat {
    public static final String FRAGMENT_TAG = "FirstSettings";
    /**
     * Stays null until onStart, so both listeners depend on onStart having run first.
     */
    private Context context;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated here so that onStart finds both switch keys.
        addPreferencesFromResource(R.xml.first_settings);

    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {

    }

    @Override
    public void onStart() {
        super.onStart();

        if (context == null) {
            context = this.getActivity().getApplicationContext();
        }

        SwitchPreferenceCompat enableCallCheck = (SwitchPreferenceCompat) findPreference("enable_tts_settings");
        enableCallCheck.setOnPreferenceChangeListener(new CallReceiverToggleListener());

        SwitchPreferenceCompat enableSmsCheck = (SwitchPreferenceCompat) findPreference("enable_tts_sms_settings");
        enableSmsCheck.setOnPreferenceChangeListener(new SmsReceiverToggleListener());

    }

    /**
     * Switches the incoming-call receiver component to match the call switch.
     */
    class CallReceiverToggleListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // The switch supplies its new state as a Boolean.
            boolean enabled = (boolean) newValue;
            SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat) preference;

            AnnouncerUtils.updateWidgets(context);
            switchPreference.setChecked(enabled);

            AnnouncerApp application = AnnouncerApp.getInstance();
            PackageManager pm = context.getPackageManager();

            ComponentName receiver = new ComponentName("com.peltanor.calleridannounce.announcerid", "com.peltanor.calleridannounce.announcerid.receivers.AppIncomingCallReceiver");

            if (enabled) {

                application.trackEvent("CallAnnouncer", "TURNED_ON", "CALL_ENABLED");

                if (pm != null) {
                    // DONT_KILL_APP keeps the process alive across the state change; nothing is
                    // changed when no package manager is returned.
                    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                }

            } else {

                application.trackEvent("CallAnnouncer", "TURNED_OFF", "CALL_DISABLED");

                if (pm != null) {
                    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }

            }

            // Returning true accepts the new state so it is saved.
            return true;
        }

    }

    /**
     * Takes the same steps as the call listener, applied to the incoming SMS receiver and the SMS
     * event names.
     */
    class SmsReceiverToggleListener implements Preference.OnPreferenceChangeListener {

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

}
