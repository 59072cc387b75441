/*
 * Shows the text-to-speech sound settings from an XML preference resource and keeps the pitch,
 * rate and volume summaries in step with stored values. onCreate inflates the preferences, onStart
 * looks them up and wires click and change listeners, and onResume writes the summaries, so the
 * lookups must have run before onResume uses them. Pitch and rate changes arrive through
 * onPreferenceChange. Volume has no list of its own: it is chosen in a seek-bar dialog and saved
 * on OK. The test, language and troubleshooting rows open other screens.
 */
package com.peltanor.calleridannounce.announcerid.timesettings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.annoucer.AppLanguageSetUp;
import com.peltanor.calleridannounce.announcerid.annoucer.AppTimePicker;
import com.peltanor.calleridannounce.announcerid.annoucer.AppTtsSettings;
import com.peltanor.calleridannounce.announcerid.annoucer.AppTtsSettingsTest;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;

public class AudioSettingsFragment extends android.support.v7.preference.PreferenceFragmentCompat implements
        Preference.OnPreferenceChangeListener {
    public static final String FRAGMENT_TAG = "AudioSettings";
    private Context appContext;
    private AppSettings2 settings;
    /**
     * Volume picked in the dialog, held as text; the slider updates it on every move and the OK
     * listener saves it.
     */
    private String volumeValue;
    private PreferenceScreen volumeScreen;
    private PreferenceScreen testScreen;
    private PreferenceScreen troubleScreen;
    private ListPreference pitchPref;

    private ListPreference ratePref;

    /**
     * Sets the summary of pitchPref or ratePref to the entry label whose value matches. For
     * example, with values 5, 10 and 15, the value "10" gives index 1, so the second entry label
     * becomes the summary. A value not found leaves the summary as it was, and any other
     * preference is ignored.
     */
    private void updateListSummary(ListPreference changePref, String value) {

        int postion = changePref.findIndexOfValue(value);
        // getEntries() is the list's entries array, matched by index with the values found above.
        CharSequence[] allEntries = changePref.getEntries();
        if (changePref == pitchPref) {
            if (postion < 0) {
                return;
            } else {
                pitchPref.setSummary(allEntries[postion]);
            }
        } else if (changePref == ratePref) {
            if (postion < 0) {
                return;
            } else {
                ratePref.setSummary(allEntries[postion]);
            }
        }
    }

    protected void showVolumeDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogLayout = inflater.inflate(
                R.layout.callannouncer_progress_dialogonly2, null);
        SeekBar slider = (SeekBar) dialogLayout.findViewById(R.id.slider_callerpos);
        final TextView percentText = (TextView) dialogLayout.findViewById(R.id.percenttext);
        // A missing setting leaves the slider at 0; text that is not a number falls back to 14.
        String volSetting = settings.getFontString("volume_settings");
        int volval = 0;
        if (volSetting != null) {
            try {
                volval = Integer.parseInt(volSetting);
            } catch (Exception e) {
                e.printStackTrace();
                volval = 14;
            }
        }
        // 15 is used only if the audio service lookup throws; otherwise the slider's top is the
        // music stream's maximum volume step, so progress is a raw volume step.
        int maxValue = 15;
        try {
            AudioManager mediaManager = (AudioManager) getActivity().getSystemService(
                    Context.AUDIO_SERVICE);
            maxValue = mediaManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        } catch (Exception ex) {

        }
        slider.setMax(maxValue);
        slider.setProgress(volval);
        percentText.setText(volval + "");
        // Seeding volumeValue with the loaded value means pressing OK without touching the slider
        // saves the same value back.
        volumeValue = volval + "";
        // Only progress changes matter; each one updates both the label and the value OK will
        // save, e.g. dragging from 7 to 10 sets volumeValue to "10" and shows 10.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                volumeValue = progress + "";
                percentText.setText(volumeValue);

            }
        });
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setView(dialogLayout);
        builder.setIcon(android.R.drawable.ic_menu_info_details);
        builder.setTitle(R.string.select_vol);
        // OK stores volumeValue and refreshes the volume row's summary; Cancel does nothing, so
        // the stored volume stays as it was.
        builder.setPositiveButton(android.R.string.ok, new VolumeSaveListener());
        builder.setNegativeButton(android.R.string.cancel, new DialogCancelListener());
        // create() creates the dialog and show() shows it.
        builder.create();
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are inflated here, with onCreatePreferences left empty; the findPreference
        // calls in onStart need them to exist already.
        addPreferencesFromResource(R.xml.soundsettings_tts);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    /**
     * A time-picker preference gets a TimePickerPreferenceDialog that carries the preference key
     * and has this fragment as its target; every other preference type falls through to the
     * library's default handling.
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
     * Registered only on pitchPref and ratePref, so the cast to ListPreference holds; returning
     * true lets the new value be stored after the summary changes.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        updateListSummary((ListPreference) preference, newValue.toString());
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each value defaults to "10" when settings is not yet fetched or a key is missing; if
        // "10" is not among a list's values, that list's summary stays unchanged. The volume
        // summary shows the raw stored text.
        String spvalue = "";
        String ratevalue = "";
        String volval = "";
        if (settings != null) {

            volval = settings.getSettingsStringDefault("volume_settings", "10");
            ratevalue = settings.getSettingsStringDefault("speech_rate_key", "10");
            spvalue = settings.getSettingsStringDefault("speech_pitch_key", "10");

        }
        updateListSummary(pitchPref, spvalue);
        updateListSummary(ratePref, ratevalue);
        volumeScreen.setSummary(volval);
    }

    /**
     * The application context and settings are fetched only on the first start; lookups and
     * listeners are redone on every start, replacing the previous listener objects.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (appContext == null) {
            appContext = getActivity().getApplicationContext();
            settings = AppSettings2.GetInstance(appContext);
        }
        testScreen = (PreferenceScreen) findPreference("test_settings");
        volumeScreen = (PreferenceScreen) findPreference("volume_settings_pref");
        troubleScreen = (PreferenceScreen) findPreference("troubleshoot_app");
        pitchPref = (ListPreference) findPreference("speech_pitch_key");
        ratePref = (ListPreference) findPreference("speech_rate_key");
        Preference langScreen = findPreference("select_tts_lang");
        langScreen.setOnPreferenceClickListener(new LanguageClickListener());
        troubleScreen.setOnPreferenceClickListener(new TroubleShootClickListener());
        testScreen.setOnPreferenceClickListener(new TestClickListener());
        volumeScreen.setOnPreferenceClickListener(new VolumeClickListener());
        pitchPref.setOnPreferenceChangeListener(this);
        ratePref.setOnPreferenceChangeListener(this);
    }

    /**
     * Each click listener returns false after its action, so the click is not reported as handled.
     */
    class TestClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            startActivity(new Intent(getActivity(), AppTtsSettingsTest.class));
            return false;
        }
    }

    class LanguageClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            startActivity(new Intent(getActivity(), AppLanguageSetUp.class));
            return false;
        }
    }

    /**
     * Requires the host activity to be AppTtsSettings; any other host makes the cast throw
     * ClassCastException.
     */
    class TroubleShootClickListener implements
            Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            ((AppTtsSettings) getActivity()).doTroubleShoot();
            return false;
        }
    }

    class VolumeClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            showVolumeDialog();
            return false;
        }
    }

    class DialogCancelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * Reads volumeValue at click time, so it saves the slider's last position.
     */
    class VolumeSaveListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            settings.saveSettingsString("volume_settings", volumeValue);
            volumeScreen.setSummary(volumeValue);
        }
    }
}
