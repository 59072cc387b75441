// Stand-in for the support preference library, written for this project (see README): not the library itself.
package android.support.v7.preference;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Small stand-in for the support library's PreferenceFragmentCompat, written for this project (not
 * the library itself): inflates res/xml preference files and lists the rows of the current screen
 * in a scrolling column built in code.
 */
public abstract class PreferenceFragmentCompat extends Fragment implements DialogPreference.TargetFragment {

    public static final String ARG_PREFERENCE_ROOT =
            "android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT";

    private PreferenceScreen root;
    private PreferenceScreen screen;
    private LinearLayout list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // No preferenceTheme is looked up here; the library's onCreate throws when the theme lacks
        // one.
        onCreatePreferences(savedInstanceState, args == null ? null : args.getString(ARG_PREFERENCE_ROOT));
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getContext());
        list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        showRows();
        return scroll;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        list = null;
    }

    /**
     * Adds the file's preferences to the current screen, or makes it the screen when there is none.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        PreferenceScreen inflated = inflate(preferencesResId);
        if (screen == null) {
            root = inflated;
            screen = inflated;
        } else {
            inflated.children.forEach(screen::addPreference);
        }
        attach(inflated);
        showRows();
    }

    /**
     * Shows the file's screen, or its nested PreferenceScreen keyed rootKey.
     */
    public void setPreferencesFromResource(int preferencesResId, String rootKey) {
        PreferenceScreen inflated = inflate(preferencesResId);
        if (rootKey != null) {
            Preference nested = inflated.findPreference(rootKey);
            if (!(nested instanceof PreferenceScreen)) {
                throw new IllegalArgumentException("Preference object with key " + rootKey
                        + " is not a PreferenceScreen");
            }
            screen = (PreferenceScreen) nested;
        } else {
            screen = inflated;
        }
        root = inflated;
        attach(inflated);
        showRows();
    }

    public PreferenceScreen getPreferenceScreen() {
        return screen;
    }

    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        screen = preferenceScreen;
        showRows();
    }

    /**
     * Searches every preference of the inflated files, including nested screens.
     */
    @Override
    public Preference findPreference(CharSequence key) {
        // The library searches only the screen on its PreferenceManager, so after a rootKey it
        // misses preferences outside that nested screen.
        return root == null ? null : root.findPreference(key);
    }

    /**
     * Shows the entries of a ListPreference in a single-choice dialog; other dialog preferences
     * need an override.
     */
    public void onDisplayPreferenceDialog(Preference preference) {
        // Only ListPreference is handled here; the library first offers the preference to an
        // OnPreferenceDisplayDialogCallback, also handles EditTextPreference and
        // MultiSelectListPreference, and shows a dialog fragment, not a plain AlertDialog.
        if (!(preference instanceof ListPreference)) {
            throw new IllegalArgumentException("Tried to display dialog for unknown preference type. "
                    + "Did you forget to override onDisplayPreferenceDialog()?");
        }
        final ListPreference pref = (ListPreference) preference;
        new AlertDialog.Builder(getActivity())
                .setTitle(pref.getDialogTitle())
                .setSingleChoiceItems(pref.getEntries(), pref.findIndexOfValue(pref.getValue()),
                        (dialog, which) -> {
                            String value = pref.getEntryValues()[which].toString();
                            if (pref.callChangeListener(value)) {
                                pref.setValue(value);
                            }
                            dialog.dismiss();
                        })
                .setNegativeButton(pref.getNegativeButtonText(), null)
                .show();
    }

    private void showRows() {
        if (list == null) {
            return;
        }
        list.removeAllViews();
        if (screen != null) {
            addRows(screen);
        }
    }

    private void addRows(PreferenceGroup group) {
        for (Preference preference : group.children) {
            preference.holder = new PreferenceViewHolder(preference.onCreateRow(getContext()));
            list.addView(preference.holder.itemView);
            preference.onBindViewHolder(preference.holder);
            if (preference instanceof PreferenceCategory) {
                addRows((PreferenceGroup) preference);
            }
        }
    }

    /**
     * Builds the tree by tag name: short names are this package's classes, dotted names are
     * constructed with (Context, AttributeSet).
     */
    private PreferenceScreen inflate(int resId) {
        Context context = getContext();
        Deque<Preference> parents = new ArrayDeque<>();
        PreferenceScreen top = null;
        try (XmlResourceParser parser = getResources().getXml(resId)) {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    Preference preference = create(context, parser.getName(), parser);
                    if (parents.isEmpty()) {
                        top = (PreferenceScreen) preference;
                    } else {
                        ((PreferenceGroup) parents.peek()).addPreference(preference);
                    }
                    parents.push(preference);
                } else if (type == XmlPullParser.END_TAG) {
                    parents.pop();
                }
            }
        } catch (Exception e) {
            throw new InflateException("Cannot inflate preferences " + resId, e);
        }
        return top;
    }

    /**
     * Sets the initial values of a newly inflated tree.
     */
    private void attach(PreferenceScreen top) {
        List<Preference> all = new ArrayList<>();
        top.collect(all);
        for (Preference preference : all) {
            preference.fragment = this;
            preference.dispatchSetInitialValue();
        }
    }

    private static Preference create(Context context, String name, AttributeSet attrs) throws Exception {
        // Check box tags become switches here; the library's CheckBoxPreference shows a check box.
        if (name.equals("SwitchPreference") || name.equals("CheckBoxPreference")) {
            name = "SwitchPreferenceCompat";
        }
        if (name.indexOf('.') < 0) {
            name = "android.support.v7.preference." + name;
        }
        return (Preference) Class.forName(name).getConstructor(Context.class, AttributeSet.class)
                .newInstance(context, attrs);
    }
}
