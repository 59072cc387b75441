/*
 * Edits an AppTimePicker preference in a dialog that holds a 12-hour TimePicker. The picker is
 * built in onCreateDialogView and filled from the preference's hour and minute fields on bind.
 * Only a positive close writes back: the picker's values go into the preference and are formatted
 * by toTime. The formatted time is then persisted if the change listener accepts it.
 */
package com.peltanor.calleridannounce.announcerid.timesettings;

import android.content.Context;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.widget.TimePicker;

import com.peltanor.calleridannounce.announcerid.annoucer.AppTimePicker;

public class TimePickerPreferenceDialog extends PreferenceDialogFragmentCompat implements DialogPreference.TargetFragment {

    TimePicker timePicker = null;

    @Override
    protected View onCreateDialogView(Context context) {
        timePicker = new TimePicker(context);
        return (timePicker);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        timePicker.setIs24HourView(false);

        AppTimePicker pref = (AppTimePicker) getPreference();

        timePicker.setCurrentHour(pref.hour);
        timePicker.setCurrentMinute(pref.minute);

    }


    /**
     * Answers any key with this dialog's own preference.
     */
    @Override
    public Preference findPreference(CharSequence key) {
        return getPreference();
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {

        if (positiveResult) {

            AppTimePicker pref = (AppTimePicker) getPreference();
            pref.hour = timePicker.getCurrentHour();
            pref.minute = timePicker.getCurrentMinute();

            String time = AppTimePicker.toTime(pref.hour, pref.minute);

            // The time is persisted only when the change listener returns true.
            if (pref.callChangeListener(time)) {
                pref.persistStringValue(time);
            }
        }

    }

}
