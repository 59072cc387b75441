// Stand-in for the support preference library, written for this project (see README): not the library itself.
package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * Small stand-in for the support library's SwitchPreferenceCompat, written for this project (not
 * the library itself): an on/off row; a click asks the change listener, then stores the new state.
 */
public class SwitchPreferenceCompat extends Preference {

    private boolean checked;

    public SwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * The summary stays fixed; the library shows android:summaryOn or summaryOff by state.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        persistBoolean(checked);
        notifyChanged();
    }

    @Override
    protected void onClick() {
        boolean newValue = !checked;
        if (callChangeListener(newValue)) {
            setChecked(newValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getBoolean(index, false);
    }

    /**
     * Shows the stored state, or stores the default when nothing is stored yet.
     */
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            checked = getPersistedBoolean(checked);
        } else {
            setChecked((Boolean) defaultValue);
        }
    }

    @Override
    View onCreateWidget(Context c) {
        Switch widget = new Switch(c);
        widget.setId(android.R.id.checkbox);
        widget.setClickable(false);
        widget.setFocusable(false);
        return widget;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View widget = holder.findViewById(android.R.id.checkbox);
        if (widget instanceof CompoundButton) {
            ((CompoundButton) widget).setChecked(checked);
        }
    }
}
