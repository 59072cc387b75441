package com.peltanor.calleridannounce.announcerid.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Keeps the app's UI language (a code of localeLangValues, e.g. "de") apart from the speech
 * locale in "select_locale", and applies it to each screen's base context.
 */
public class LocaleHelper {

    private static final String SELECTED_LANGUAGE = "app_ui_language";

    public static Context onAttach(Context base, String defLang) {
        Configuration config = new Configuration(base.getResources().getConfiguration());
        // The stored code is used as a language only, e.g. "de" gives a German UI whatever the
        // country.
        config.setLocale(new Locale(getPersistedData(base, defLang)));
        // This returns a new context. It takes effect only if the caller passes it to
        // super.attachBaseContext.
        return base.createConfigurationContext(config);
    }

    public static String getPersistedData(Context context, String def) {
        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString(SELECTED_LANGUAGE, null);
        // Null means nothing was ever saved, so the caller's default applies.
        return lang != null ? lang : def;
    }

    /**
     * commit() rather than apply(): callers end the process right after.
     */
    public static void persist(Context context, String lang) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(SELECTED_LANGUAGE, lang).commit();
    }
}
