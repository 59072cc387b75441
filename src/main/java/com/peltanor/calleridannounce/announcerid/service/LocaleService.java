/*
 * Works out which locale the announcer should speak in, stores it under select_locale, then stops.
 * Each start creates a TextToSpeech engine. When the engine reports init, saveSpeechLocale checks
 * the device locale against it, and stopSelf leads to onDestroy releasing the engine.
 */
package com.peltanor.calleridannounce.announcerid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;

import java.util.Locale;

public class LocaleService extends Service implements TextToSpeech.OnInitListener {
    private TextToSpeech speech;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A second start shuts the earlier engine down before making its own.
        if (speech != null) speech.shutdown();
        speech = new TextToSpeech(this, this);

        return START_NOT_STICKY;
    }

    @Override
    public void onInit(int initStatus) {
        // The init status is not checked; a locale is saved whatever the status is.
        saveSpeechLocale(this, speech);
    }

    public void saveSpeechLocale(Context c, TextToSpeech tts) {

        Locale[] systemLocalesRaw = Locale.getAvailableLocales();

        Locale currentLocale = c.getResources().getConfiguration().locale;

        boolean currentIsSupported = false;

        for (Locale locale : systemLocalesRaw) {

            try {
                int result = tts.isLanguageAvailable(locale);
                // Only locales the engine supports at least down to country level pass this point;
                // a language-only match does not count.
                if (result < TextToSpeech.LANG_COUNTRY_AVAILABLE) continue;
                if (currentLocale.equals(locale)) {
                    // The device locale is fully supported by the engine.
                    currentIsSupported = true;
                    break;
                }
            } catch (Exception ignored) {/* Language Is Not Available*/}
        }

        String toBeEmbeded = "";

        // The device locale is stored by its toString, such as "fr_FR". If it was not matched
        // exactly above, "en_US" is stored instead.
        if (currentIsSupported) {
            toBeEmbeded = currentLocale + "";
        } else {
            toBeEmbeded = "en_US";
        }

        AppSettings2.GetInstance(c).saveSettingsString("select_locale", toBeEmbeded);
        stopSelf();
    }


    @Override
    public void onDestroy() {
        if (speech != null) {
            speech.stop();
            speech.shutdown();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

}
