// Stand-in for the support preference library, written for this project (see README): not the library itself.
package android.support.v7.preference;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Small stand-in for the support library's PreferenceCategory, written for this project (not the
 * library itself): a titled header whose children are listed below it.
 */
public class PreferenceCategory extends PreferenceGroup {

    public PreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public PreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PreferenceCategory(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceCategory(Context context) {
        this(context, null);
    }

    @Override
    View onCreateRow(Context c) {
        int pad = (int) (16 * c.getResources().getDisplayMetrics().density);
        TextView titleView = new TextView(c);
        titleView.setId(android.R.id.title);
        titleView.setPadding(pad, pad, pad, pad / 4);
        titleView.setTypeface(null, Typeface.BOLD);
        TypedValue value = new TypedValue();
        if (c.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)) {
            titleView.setTextColor(value.data);
        }
        return titleView;
    }
}
