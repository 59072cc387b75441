/*
 * Shows the time-announcement settings screen loaded from an XML preference resource and keeps its
 * list summaries and switches in step with the values in AppSettings2. onStart looks up the
 * preferences and attaches listeners, and onResume then calls applySettings, which depends on
 * those lookups having been done. Picking a list value updates its summary. Clicking the defaults
 * screen clears the stored time keys and reapplies the defaults. The enable switch turns the clock
 * receiver component on or off. Time-picker preferences open their own dialog fragment.
 */
package com.peltanor.calleridannounce.announcerid.timesettings;

import android.annotation.SuppressLint;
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

public class TimeSettingsFragment extends PreferenceFragmentCompat implements
		Preference.OnPreferenceChangeListener {

	public static final String FRAGMENT_TAG = "TimeSettings";
	private ListPreference whenPreference, repeatPreference;
	protected SharedPreferences.Editor editor;
	private Context context;
	private String repeatTime = "1",
			whenAnnounce = null;
	private PreferenceScreen defaultsScreen;
	private AppSettings2 settings;

	@SuppressWarnings("deprecation")
	private void updateSummary(Preference preference, String value) {
		// Finds the value among the list's entry values and shows the label at the same index; for
		// example, a value at index 2 shows entries[2]. A value not in the list leaves the summary
		// unchanged, and any other preference is ignored.
		int prefIndex;
		CharSequence[] entries;

		if (preference == repeatPreference) {
			ListPreference pref = ((ListPreference) preference);
			prefIndex = pref.findIndexOfValue(value);
			entries = pref.getEntries();
			if (prefIndex < 0)
				return;
			repeatPreference.setSummary(entries[prefIndex]);
			
		} else if (preference == whenPreference) {
			ListPreference pref = ((ListPreference) preference);
			prefIndex = pref.findIndexOfValue(value);
			entries = pref.getEntries();
			if (prefIndex < 0)
				return;
			whenPreference.setSummary(entries[prefIndex]);
		}
	}

	@SuppressWarnings("deprecation")
	private void applySettings() {

		String defaultValue;

		boolean useProfileModes = false;
		boolean silentHours = false;
		boolean speakInCall = false;
		
		// When settings is null, the two string fields keep their earlier values and the three
		// switches fall back to off.
		if (settings != null) {
		  
			repeatTime = settings.getSettingsStringDefault("repeat_time",null);
			whenAnnounce = settings.getSettingsStringDefault("when_annouce",null);
			silentHours = settings.getSettingsBoolean("silent_hrs");
			useProfileModes = settings.getSettingsBoolean("use_profile_modes");
			speakInCall = settings.getSettingsBoolean("speak_in_call");
		
		}

		// A missing stored value falls back to "10" for when to announce and "1" for repeats.
		// setValue also stores that default, so the selected entry and the summary agree.
		if (whenAnnounce != null) {
			updateSummary(whenPreference, whenAnnounce);
		} else {
			defaultValue = "10";
			updateSummary(whenPreference, defaultValue);
			whenPreference.setValue(defaultValue);
		}

		if (repeatTime != null) {
			updateSummary(repeatPreference, repeatTime);
		} else {
			defaultValue = "1";
			updateSummary(repeatPreference, defaultValue);
			repeatPreference.setValue(defaultValue);
		}

		// These keys must exist in the XML resource. Otherwise findPreference returns null and the
		// setChecked call throws.
		SwitchPreferenceCompat silentPref = (SwitchPreferenceCompat) findPreference("silent_hrs");
		silentPref.setChecked(silentHours);
		
		SwitchPreferenceCompat profileModesPref = (SwitchPreferenceCompat) findPreference("use_profile_modes");
		profileModesPref.setChecked(useProfileModes);
		
		SwitchPreferenceCompat callPref = (SwitchPreferenceCompat) findPreference("speak_in_call");
		callPref.setChecked(speakInCall);
		
	}

	/**
	 * Preferences are loaded in {@link #onCreate(Bundle)}.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.timettspreferences);

	}

	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		DialogFragment dialogFragment = null;

		// Only AppTimePicker gets the custom dialog. Its key goes in the arguments so the dialog
		// can find the preference, and the target fragment lets the dialog reach this fragment.
		// Any other preference uses the default dialog.
		if (preference instanceof AppTimePicker) {
			dialogFragment = new TimePickerPreferenceDialog();
			Bundle bundle = new Bundle(1);
			bundle.putString("key", preference.getKey());
			dialogFragment.setArguments(bundle);
		}
		if (dialogFragment != null) {
			dialogFragment.setTargetFragment(this, 0);
			// This tag is the one the support preference library uses for its own preference
			// dialogs.
			dialogFragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
		} else {
			super.onDisplayPreferenceDialog(preference);
		}
	}

	/**
	 * Updates the summary of the changed list preference.
	 *
	 * @param preference
	 *            The changed Preference.
	 * @param newValue
	 *            The new value of the Preference.
	 * @return True to update the state of the Preference with the new value.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		updateSummary(preference, newValue.toString());
		// Returning true lets the new value be stored.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		applySettings();
	}

	/**
	 * Looks up the preferences and attaches their listeners.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// context and settings are fetched only on the first start and reused after that.
		if (context == null) {
			context = getActivity().getApplicationContext();
			settings = AppSettings2.GetInstance(context);
		}

		defaultsScreen = (PreferenceScreen) findPreference("time_default_settings");

		whenPreference = (ListPreference) findPreference("when_annouce");
		repeatPreference = (ListPreference) findPreference("repeat_time");

		repeatPreference.setOnPreferenceChangeListener(this);
		whenPreference.setOnPreferenceChangeListener(this);

		((SwitchPreferenceCompat) findPreference("enable_time_tts"))
				.setOnPreferenceChangeListener(new EnableChangeListener());

		defaultsScreen
				.setOnPreferenceClickListener(new ResetClickListener());
	}

	class ResetClickListener implements Preference.OnPreferenceClickListener {

		@Override
		@SuppressLint("CommitPrefEdits")
		public boolean onPreferenceClick(Preference preference) {

			// Removes the time keys from the default shared preferences in one synchronous commit,
			// then reapplies settings so the screen shows the outcome. Returning false leaves the
			// click unconsumed, so normal click handling continues.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			editor = prefs.edit();
			editor.remove("end_hrs");
			editor.remove("start_hrs");
			editor.remove("repeat_time");
			editor.remove("silent_hrs");
			editor.remove("speak_in_call");
			editor.remove("when_annouce");
			editor.remove("use_profile_modes");
			editor.commit();
			applySettings();

			return false;
		}
	}

	class EnableChangeListener implements Preference.OnPreferenceChangeListener {

		@Override
		public boolean onPreferenceChange(Preference pref, Object newValue) {

			boolean value = (Boolean) newValue;

			SwitchPreferenceCompat checkPref = (SwitchPreferenceCompat) pref;

			AnnouncerUtils.updateWidgets(context);

			checkPref.setChecked(value);

			String className = "com.peltanor.calleridannounce.announcerid.receivers.AppClockReciever";
			String packageName = "com.peltanor.calleridannounce.announcerid";
			// Targets the clock receiver by a fixed package and class name. Enabling or disabling
			// the component decides whether the system delivers broadcasts to it, and
			// DONT_KILL_APP keeps the app process alive during the change.
			ComponentName receiver = new ComponentName(packageName, className);
			PackageManager pm = context.getPackageManager();

			if (value) {
				// Records an analytics event for the switch being turned on, and the matching
				// branch below records it being turned off.
				AnnouncerApp.getInstance().trackEvent("TimeAnnouncer",
						"TURNED_ON", "TIME_ENABLED");

				if (pm != null)
					pm.setComponentEnabledSetting(receiver,
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
							PackageManager.DONT_KILL_APP);

			} else {
				AnnouncerApp.getInstance().trackEvent("TimeAnnouncer",
						"TURNED_OFF", "TIME_DISABLED");

				if (pm != null)
					pm.setComponentEnabledSetting(receiver,
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							PackageManager.DONT_KILL_APP);

			}
			// Returning true stores the new switch value.
			return true;
		}

	}

}
