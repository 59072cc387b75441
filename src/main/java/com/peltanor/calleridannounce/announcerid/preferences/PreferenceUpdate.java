/*
 * A preference category whose title is drawn bold and in the theme's accent color on devices older
 * than Lollipop. On newer versions it binds exactly like a plain PreferenceCategory. The four
 * constructors only pass their arguments on to the superclass, so it can be inflated from
 * preference XML like any category.
 */
package com.peltanor.calleridannounce.announcerid.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.peltanor.calleridannounce.announcerid.R;

public class PreferenceUpdate extends PreferenceCategory {
    /**
     * A one-element attribute list, so index 0 of the resulting TypedArray is colorAccent.
     */
    private static final int[] ACCENT_COLOR_ATTRS = {R.attr.colorAccent};

    public PreferenceUpdate(Context context) {
        super(context);
    }

    public PreferenceUpdate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceUpdate(Context context, AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PreferenceUpdate(Context context, AttributeSet attrs,
                           int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

/**
 * super.onBindViewHolder runs first so that the title view already holds its text before it is
 * restyled.
 */
@Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Pre-Lollipop category titles are styled manually with the accent color
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            TextView titleView = (TextView) holder.findViewById(android.R.id.title);
            if (titleView != null) {
                // Resolves colorAccent against the current context's theme.
                TypedArray array = getContext().obtainStyledAttributes(ACCENT_COLOR_ATTRS);
                titleView.setTypeface(null, Typeface.BOLD);
                // If the theme does not define the accent attribute, the fallback passed here is
                // used, fully opaque.
                if (array.length() > 0)
                    titleView.setTextColor(array.getColor(0,0xFFFF4081));
                // Returns the TypedArray to the framework for reuse; it must not be read after
                // this call.
                array.recycle();
            }
        }
    }
}
