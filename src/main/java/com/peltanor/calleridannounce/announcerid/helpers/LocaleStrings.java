/*
 * Fetches one string resource as it reads in a given locale, choosing a method by API level.
 * getStringByLocal sends API 24 and up to getStringApi24, API 17 to 23 to getStringWithConfig, and
 * older devices to getStringLegacy. The two newer methods build a locale-specific context from a
 * copied configuration. The legacy method briefly changes the shared Resources configuration and
 * then restores it.
 */
package com.peltanor.calleridannounce.announcerid.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LocaleStrings {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static String getStringWithConfig(Context context, int resourceId, Locale language) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(language);
        context = context.createConfigurationContext(config);
        // getText may return styled text; toString keeps only the characters.
        return context.getResources().getText(resourceId).toString();
    }



    @TargetApi(Build.VERSION_CODES.N)
    private static String getStringApi24(Context context, int resourceId, Locale language) {
        // Works on a copy, so neither the context's configuration nor the default locale changes.
        android.content.res.Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(language);

        // On API 24 and up the locale list, not just the primary locale, drives resource
        // selection, and the layout direction is set to match, for example right-to-left for
        // Arabic.
        config.setLocales(new LocaleList(language));
        config.setLayoutDirection(language);

        return context.createConfigurationContext(config).getResources().getText(resourceId).toString();


    }






    private static String getStringLegacy(Context context, int resourceId, Locale language) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // The original locale is saved so the same shared configuration object can be put back
        // after the lookup; until then, other reads from these Resources see the requested locale.
        Locale savedLocale = configuration.locale;
        configuration.locale = language;
        resources.updateConfiguration(configuration, null);
        String res = resources.getString(resourceId);
        configuration.locale = savedLocale; //restore the current locale
        resources.updateConfiguration(configuration, null);
        return res;
    }

    public static String getStringByLocal(Context context, int resourceId, Locale language) {

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return getStringApi24(context, resourceId, language);
        }

        if (android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
            return getStringWithConfig(context, resourceId, language);
        }

        return getStringLegacy(context, resourceId, language);
    }



}
