// Stand-in for the support preference library, written for this project (see README): not the library itself.
package android.support.v7.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * Small stand-in for the support library's PreferenceDialogFragmentCompat, written for this project
 * (not the library itself): an OK/Cancel dialog for the DialogPreference that the target fragment
 * finds under the "key" argument.
 */
public abstract class PreferenceDialogFragmentCompat extends DialogFragment implements
        DialogInterface.OnClickListener {

    protected static final String ARG_KEY = "key";

    private DialogPreference preference;
    private int whichButtonClicked;

    public DialogPreference getPreference() {
        if (preference == null) {
            // A target that is not a TargetFragment fails here with ClassCastException; the
            // library throws IllegalStateException in onCreate.
            DialogPreference.TargetFragment target = (DialogPreference.TargetFragment) getTargetFragment();
            preference = (DialogPreference) target.findPreference(getArguments().getString(ARG_KEY));
        }
        return preference;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogPreference pref = getPreference();
        whichButtonClicked = DialogInterface.BUTTON_NEGATIVE;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(pref.getDialogTitle())
                .setPositiveButton(pref.getPositiveButtonText(), this)
                .setNegativeButton(pref.getNegativeButtonText(), this);
        View content = onCreateDialogView(getActivity());
        if (content != null) {
            onBindDialogView(content);
            builder.setView(content);
        }
        return builder.create();
    }

    protected View onCreateDialogView(Context context) {
        return null;
    }

    protected void onBindDialogView(View view) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        whichButtonClicked = which;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        onDialogClosed(whichButtonClicked == DialogInterface.BUTTON_POSITIVE);
    }

    public abstract void onDialogClosed(boolean positiveResult);
}
