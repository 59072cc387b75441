/*
 * Shows the app-announcement settings screen and keeps its summaries and speak switch in step with
 * stored values. Preferences are inflated in onCreate. onStart then looks up the list, screen and
 * switch preferences and attaches listeners. After that, onResume calls applySettings, which reads
 * the settings store and fills in summaries and defaults; the lookups must come first because
 * applySettings dereferences those fields. The reset screen clears the stored keys and reapplies
 * the settings with the reset flag, and the enable switch refreshes widgets and records an on or
 * off event.
 */
package com.peltanor.calleridannounce.announcerid.timesettings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.View;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.annoucer.AnnouncerApp;
import com.peltanor.calleridannounce.announcerid.annoucer.AppSettings;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;

@SuppressLint("ValidFragment")
public class AppSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    public static final String FRAGMENT_TAG = "SmsSettings";
    /**
     * Set by the constructor; onStart falls back to the activity's application context only while
     * this is still null.
     */
    private Context context;
    private ListPreference repeatAppNumPreference;
    private ListPreference middleIntervalPreference = null;
    private PreferenceScreen appDefaultScreen = null;
    private PreferenceScreen enableAppsScreen;
    /**
     * Store that supplies the repeat count, the interval and the launch flag; it is created
     * together with context.
     */
    private AppSettings2 settingsStore;

    @SuppressLint("ValidFragment")
    public AppSettingsFragment(Context contextObject) {
        context = contextObject;
        settingsStore = AppSettings2.GetInstance(context);
    }

    /**
     * Sets the summary of one of the two list preferences to the display entry that matches value,
     * and ignores any other preference. findIndexOfValue gives -1 when value is not among the
     * entry values, and the summary is then left as it was. Example: with entry values {"1","2"}
     * and value "2", index is 1 and entries[1] becomes the summary.
     */
    private void updateSummary(ListPreference pref, String value) {

        int index = pref.findIndexOfValue(value);
        CharSequence[] entries = pref.getEntries();

        if (pref == repeatAppNumPreference) {
            if (index < 0) {
                return;
            }
            repeatAppNumPreference.setSummary(entries[index]);
        } else if (pref == middleIntervalPreference) {
            if (index < 0) {
                return;
            }
            middleIntervalPreference.setSummary(entries[index]);
        }

    }

    /**
     * isReset forces the interval summary and its default whatever the launch flag holds.
     */
    private void applySettings(boolean isReset) {

        String repeatValue = null;
        String middleIntervalValue = null;
        boolean isAppSpeak = true;

        if (settingsStore != null) {

            // The speak switch is read from the default shared preferences with true as the
            // fallback; the store is consulted only if no preferences object comes back.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPref != null) {
                isAppSpeak = sharedPref.getBoolean("speak_app_content", true);
            } else {
                isAppSpeak = settingsStore.getSettingsBoolean("speak_app_content");
            }
            // A null result is treated below as meaning that no value is stored.
            repeatValue = settingsStore.getSettingsStringDefault("repeat_app_num", null);
            middleIntervalValue = settingsStore.getSettingsStringDefault("middle_app_interval", null);

        }

        // Without a stored repeat count the list falls back to "1", and setValue makes that the
        // selected value as well as the summary.
        if (repeatValue != null) {
            updateSummary(repeatAppNumPreference, repeatValue);
        } else {
            updateSummary(repeatAppNumPreference, "1");
            repeatAppNumPreference.setValue("1");
        }

        // The switch is set even when the store is null, in which case isAppSpeak keeps its
        // initial true.
        SwitchPreferenceCompat speakAppCheckbox = (SwitchPreferenceCompat) findPreference("speak_app_content");
        speakAppCheckbox.setChecked(isAppSpeak);

        // getistLaunch reads the launch flag as true until it is stored, so the interval is
        // initialised on every visit as well as after a reset.
        boolean isFirstLaunch = settingsStore.getistLaunch("AppSettingsLaunch");

        if (isFirstLaunch || isReset) {

            // Keeps the flag set, so all later resumes also fill in the interval.
            settingsStore.saveistboolean("AppSettingsLaunch", true);

            // Uses the same fallback as the repeat count, with "500" as the interval default.
            if (middleIntervalValue != null) {
                updateSummary(middleIntervalPreference, middleIntervalValue);
            } else {
                updateSummary(middleIntervalPreference, "500");
                middleIntervalPreference.setValue("500");
            }

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is inflated here, so findPreference in onStart can find every key it asks
        // for.
        addPreferencesFromResource(R.xml.appsettings);

    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {


    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object objValue) {

        // Only the two list preferences register this listener, so the cast holds; returning true
        // accepts the value so it is saved.
        updateSummary((ListPreference) pref, objValue.toString());

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        applySettings(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A null context here means the constructor was given null, so the context and store are
        // rebuilt from the application context.
        if (context == null) {
            context = this.getActivity().getApplicationContext();
            settingsStore = AppSettings2.GetInstance(context);
        }

        enableAppsScreen = (PreferenceScreen) findPreference("enable_apps");
        middleIntervalPreference = (ListPreference) findPreference("middle_app_interval");
        repeatAppNumPreference = (ListPreference) findPreference("repeat_app_num");
        appDefaultScreen = (PreferenceScreen) findPreference("app_default_settings");

        SwitchPreferenceCompat enableAppCheck = (SwitchPreferenceCompat) findPreference("enable_app_tts");
        enableAppCheck.setOnPreferenceChangeListener(new AppTtsChangeListener());

        // Both screens return false from their click listeners, which leaves the default click
        // handling in place.
        enableAppsScreen.setOnPreferenceClickListener(new AppLaunchClickListener());

        appDefaultScreen.setOnPreferenceClickListener(new AppResetClickListener());

        repeatAppNumPreference.setOnPreferenceChangeListener(this);
        middleIntervalPreference.setOnPreferenceChangeListener(this);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paints the fragment's view with the light material background color.
        view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_material_light));
    }

    /**
     * Restores this screen's defaults by removing four keys, then reapplies the settings with
     * isReset true so the interval default is filled in regardless of the launch flag.
     */
    class AppResetClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove("middle_app_interval");
            editor.remove("repeat_app_num");
            editor.remove("app_default_settings");
            editor.remove("speak_app_content");
            // commit writes synchronously, so the speak switch that applySettings reads afterwards
            // already sees the removal and falls back to true.
            editor.commit();

            applySettings(true);

            return false;
        }

    }

    /**
     * Opens the per-app screen through the hosting activity, which must be an AppSettings or the
     * cast fails.
     */
    class AppLaunchClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {

            ((AppSettings) getActivity()).launchAppActivity();

            return false;
        }

    }

    /**
     * Handles the enable switch: it refreshes the widgets, mirrors the new state on the switch and
     * records a TURNED_ON or TURNED_OFF event.
     */
    class AppTtsChangeListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // A switch delivers its new state as a Boolean, which is unboxed here.
            boolean enabled = (boolean) newValue;
            SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat) preference;
            AnnouncerUtils.updateWidgets(context);
            switchPreference.setChecked(enabled);

            AnnouncerApp application = AnnouncerApp.getInstance();
            if (enabled) {

                application.trackEvent("AppAnnouncer", "TURNED_ON", "APP_ENABLED");

            } else {

                application.trackEvent("AppAnnouncer", "TURNED_OFF", "APP_DISABLED");

            }

            // Returning true lets the new state be saved.
            return true;
        }

    }
}
