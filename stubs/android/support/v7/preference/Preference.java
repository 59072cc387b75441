// Stand-in for the support preference library, written for this project (see README): not the library itself.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Small stand-in for the support library's Preference, written for this project (not the library
 * itself): one row of a settings screen, kept under its key in the default SharedPreferences.
 */
public class Preference {

    private static final int[] ATTRS = {android.R.attr.key, android.R.attr.title,
            android.R.attr.summary, android.R.attr.defaultValue, android.R.attr.dialogTitle,
            android.R.attr.entries, android.R.attr.entryValues};

    static {
        Arrays.sort(ATTRS);
    }

    private final Context context;
    private final String key;
    private CharSequence title;
    private CharSequence summary;
    private Object defaultValue;
    private OnPreferenceChangeListener changeListener;
    private OnPreferenceClickListener clickListener;
    PreferenceFragmentCompat fragment;
    PreferenceViewHolder holder;

    public Preference(Context context) {
        this(context, null);
    }

    public Preference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Preference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public Preference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, defStyleRes);
        key = a.getString(at(android.R.attr.key));
        title = a.getText(at(android.R.attr.title));
        summary = a.getText(at(android.R.attr.summary));
        if (a.hasValue(at(android.R.attr.defaultValue))) {
            defaultValue = onGetDefaultValue(a, at(android.R.attr.defaultValue));
        }
        a.recycle();
    }

    static TypedArray obtain(Context context, AttributeSet attrs) {
        return context.obtainStyledAttributes(attrs, ATTRS);
    }

    static int at(int attr) {
        return Arrays.binarySearch(ATTRS, attr);
    }

    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    public Context getContext() {
        return context;
    }

    public String getKey() {
        return key;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        notifyChanged();
    }

    public CharSequence getSummary() {
        return summary;
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        notifyChanged();
    }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        changeListener = listener;
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        clickListener = listener;
    }

    public boolean callChangeListener(Object newValue) {
        return changeListener == null || changeListener.onPreferenceChange(this, newValue);
    }

    public SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Only the key decides here; the library's Preference also needs a PreferenceManager and
     * android:persistent left true.
     */
    protected boolean shouldPersist() {
        return key != null;
    }

    protected boolean persistString(String value) {
        if (!shouldPersist()) {
            return false;
        }
        getSharedPreferences().edit().putString(key, value).apply();
        return true;
    }

    protected String getPersistedString(String defaultReturnValue) {
        return shouldPersist() ? getSharedPreferences().getString(key, defaultReturnValue) : defaultReturnValue;
    }

    protected boolean persistBoolean(boolean value) {
        if (!shouldPersist()) {
            return false;
        }
        getSharedPreferences().edit().putBoolean(key, value).apply();
        return true;
    }

    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
        return shouldPersist() ? getSharedPreferences().getBoolean(key, defaultReturnValue) : defaultReturnValue;
    }

    protected Object onGetDefaultValue(TypedArray a, int index) {
        return null;
    }

    /**
     * Called once the preference joins a screen: with true when its key is stored, otherwise with
     * the XML default (when there is one).
     */
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    }

    void dispatchSetInitialValue() {
        if (shouldPersist() && getSharedPreferences().contains(key)) {
            onSetInitialValue(true, null);
        } else if (defaultValue != null) {
            onSetInitialValue(false, defaultValue);
        }
    }

    /**
     * No preference of these screens names an android:dependency, so there is no one to tell.
     */
    public void notifyDependencyChange(boolean disableDependents) {
    }

    /**
     * Always false in this stub; the library's version returns true whenever the preference is
     * disabled.
     */
    public boolean shouldDisableDependents() {
        return false;
    }

    /**
     * Re-binds the row on screen, if any.
     */
    protected void notifyChanged() {
        if (holder != null) {
            onBindViewHolder(holder);
        }
    }

    protected void onClick() {
    }

    void performClick() {
        // Here the click listener runs first and a true result skips onClick; the library's
        // Preference calls onClick first, so a listener there cannot stop a switch toggling or a
        // dialog opening.
        if (clickListener != null && clickListener.onPreferenceClick(this)) {
            return;
        }
        onClick();
    }

    /**
     * Builds the row: title and summary, then the widget of {@link #onCreateWidget}.
     */
    View onCreateRow(Context c) {
        int pad = (int) (16 * c.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(c);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad * 3 / 4, pad, pad * 3 / 4);
        TypedValue value = new TypedValue();
        if (c.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
            row.setBackgroundResource(value.resourceId);
        }
        LinearLayout texts = new LinearLayout(c);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(c);
        titleView.setId(android.R.id.title);
        titleView.setTextSize(16);
        texts.addView(titleView);
        TextView summaryView = new TextView(c);
        summaryView.setId(android.R.id.summary);
        summaryView.setTextSize(14);
        texts.addView(summaryView);
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        View widget = onCreateWidget(c);
        if (widget != null) {
            row.addView(widget);
        }
        row.setOnClickListener(v -> performClick());
        return row;
    }

    View onCreateWidget(Context c) {
        return null;
    }

    public void onBindViewHolder(PreferenceViewHolder holder) {
        bindText((TextView) holder.findViewById(android.R.id.title), title);
        bindText((TextView) holder.findViewById(android.R.id.summary), summary);
    }

    private static void bindText(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }
}
