/*
 * Stores a time of day as a zero-padded 24-hour "HH:mm" string preference and shows it in the
 * summary in 12-hour form. When the preference is bound, onGetDefaultValue supplies the XML
 * default and onSetInitialValue splits the chosen string with AnnouncerUtils.getHour/getMinute
 * into the public hour and minute fields. setTime persists and notifies listeners, and
 * updateSummary renders the fields. The static helpers convert between ints, "HH:mm" text, Date
 * and "hh:mm a" text.
 */
package com.peltanor.calleridannounce.announcerid.annoucer;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppTimePicker extends DialogPreference {

    /**
     * Fallback handed to getPersistedString in onSetInitialValue for when nothing has been stored
     * yet.
     */
    private final String defaultTime = "00:00";

    public int hour = 0;

    public int minute = 0;

    public AppTimePicker(Context context) {
        this(context, null);
    }

    public AppTimePicker(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        setPositiveButtonText("Set");
        setNegativeButtonText("Cancel");
    }

    /**
     * Parses 24-hour text and re-formats it in 12-hour form, e.g. "19:05" becomes "07:05 PM"; text
     * that fails to parse comes back unchanged.
     */
    public static String time24to12(final String time) {
        final Date dateObj = toDate(time);
        if (dateObj != null)
            return new SimpleDateFormat("hh:mm a", Locale.US).format(dateObj);
        return time;
    }

    /**
     * Returns null instead of throwing on text that does not parse; only time fields are read, so
     * the date part is the epoch day.
     */
    public static Date toDate(final String time) {
        try {
            return new SimpleDateFormat("HH:mm", Locale.US).parse(time);
        } catch (final ParseException e) {
        }
        return null;
    }

    public static String toTime(final int hour, final int minute) {
        // Pads each part to two digits, e.g. (7, 5) gives "07:05" and (13, 45) gives "13:45"; the
        // values are not range-checked.
        String time = "";

        // format the hour
        time += hour < 10 ? "0" + hour : "" + hour;

        // format the minute
        time += ":" + (minute < 10 ? "0" + minute : minute + "");

        return time;
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(final boolean restoreValue,
            final Object defaultValue) {
        String time;

        // restoreValue false means nothing is stored, so the XML default from onGetDefaultValue is
        // used; otherwise the stored string wins, with "00:00" when absent.
        if (restoreValue == false)
            time = defaultValue.toString();
        else
            time = getPersistedString(defaultTime);

        // setTime writes the parsed value straight back, so a default is persisted on first bind;
        // updateSummary must come after because it reads the fields setTime fills.
        setTime(AnnouncerUtils.getHour(time), AnnouncerUtils.getMinute(time));
        updateSummary();
    }

    /**
     * Stores the text as given; hour and minute are not re-read from it, so the summary is built
     * from whatever the fields already hold.
     */
    public void persistStringValue(final String text) {
        persistString(text);
        updateSummary();
    }

    public void setTime(final int hour, final int minute) {
        this.hour = hour;
        this.minute = minute;

        final String time = toTime(this.hour, this.minute);
        persistString(time);

        notifyDependencyChange(shouldDisableDependents());
        notifyChanged();
    }

    public void updateSummary() {
        // The fields are joined unpadded, e.g. 9 and 5 give "9:5"; SimpleDateFormat parsing does
        // not hold numbers to the pattern width here, so this still reads as 09:05 and shows
        // "09:05 AM".
        setSummary(time24to12(String.valueOf(hour) + ":"
                + String.valueOf(minute)));
    }

}
