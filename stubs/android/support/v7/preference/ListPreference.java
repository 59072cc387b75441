// Stand-in for the support preference library, written for this project (see README): not the library itself.
package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * Small stand-in for the support library's ListPreference, written for this project (not the
 * library itself): one value out of android:entryValues, labelled by android:entries.
 */
public class ListPreference extends DialogPreference {

    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private String value;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = obtain(context, attrs);
        entries = a.getTextArray(at(android.R.attr.entries));
        entryValues = a.getTextArray(at(android.R.attr.entryValues));
        a.recycle();
    }

    public CharSequence[] getEntries() {
        return entries;
    }

    public CharSequence[] getEntryValues() {
        return entryValues;
    }

    public String getValue() {
        return value;
    }

    /**
     * Stores the value and re-binds the row; the change listener is not asked.
     */
    public void setValue(String value) {
        this.value = value;
        persistString(value);
        notifyChanged();
    }

    public int findIndexOfValue(String value) {
        if (value != null && entryValues != null) {
            for (int i = entryValues.length - 1; i >= 0; i--) {
                if (entryValues[i].toString().equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * A %s in the summary shows as written; the library's ListPreference puts the current entry
     * there.
     */
    public CharSequence getEntry() {
        int index = findIndexOfValue(value);
        return index >= 0 && entries != null ? entries[index] : null;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    /**
     * Shows the stored value, or stores the default when nothing is stored yet.
     */
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            value = getPersistedString(value);
        } else {
            setValue((String) defaultValue);
        }
    }
}
