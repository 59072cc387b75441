// Stand-in for the support preference library, written for this project (see README): not the library itself.
package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * Small stand-in for the support library's DialogPreference, written for this project (not the
 * library itself): a click hands it to the fragment's onDisplayPreferenceDialog.
 */
public abstract class DialogPreference extends Preference {

    private CharSequence dialogTitle;
    private CharSequence positiveButtonText;
    private CharSequence negativeButtonText;

    public DialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = obtain(context, attrs);
        dialogTitle = a.getText(at(android.R.attr.dialogTitle));
        a.recycle();
        if (dialogTitle == null) {
            dialogTitle = getTitle();
        }
        // XML positive and negative button texts are ignored; the library reads them, else OK and
        // Cancel.
        positiveButtonText = context.getText(android.R.string.ok);
        negativeButtonText = context.getText(android.R.string.cancel);
    }

    public interface TargetFragment {
        Preference findPreference(CharSequence key);
    }

    public CharSequence getDialogTitle() {
        return dialogTitle;
    }

    public CharSequence getPositiveButtonText() {
        return positiveButtonText;
    }

    public void setPositiveButtonText(CharSequence text) {
        positiveButtonText = text;
    }

    public CharSequence getNegativeButtonText() {
        return negativeButtonText;
    }

    public void setNegativeButtonText(CharSequence text) {
        negativeButtonText = text;
    }

    @Override
    protected void onClick() {
        if (fragment != null) {
            fragment.onDisplayPreferenceDialog(this);
        }
    }
}
