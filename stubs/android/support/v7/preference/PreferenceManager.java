// Stand-in for the support preference library, written for this project (see README): not the library itself.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small stand-in for the support library's PreferenceManager, written for this project (not the
 * library itself): only the default SharedPreferences, the same file as
 * android.preference.PreferenceManager's.
 */
public class PreferenceManager {

    private PreferenceManager() {
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
    }
}
