// Stand-in for the support preference library, written for this project (see README): not the library itself.
package android.support.v7.preference;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Small stand-in for the support library's PreferenceGroup, written for this project (not the
 * library itself): a preference that holds others.
 */
public abstract class PreferenceGroup extends Preference {

    final List<Preference> children = new ArrayList<>();

    public PreferenceGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public PreferenceGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PreferenceGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public boolean addPreference(Preference preference) {
        // Adding from code skips the stored value and fragment link; the library attaches the
        // preference, restoring its value.
        return children.add(preference);
    }

    public int getPreferenceCount() {
        return children.size();
    }

    public Preference getPreference(int index) {
        return children.get(index);
    }

    /**
     * Searches this group and every group below it.
     */
    public Preference findPreference(CharSequence key) {
        for (Preference child : children) {
            if (TextUtils.equals(child.getKey(), key)) {
                return child;
            }
            if (child instanceof PreferenceGroup) {
                Preference found = ((PreferenceGroup) child).findPreference(key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void collect(List<Preference> out) {
        for (Preference child : children) {
            out.add(child);
            if (child instanceof PreferenceGroup) {
                ((PreferenceGroup) child).collect(out);
            }
        }
    }
}
