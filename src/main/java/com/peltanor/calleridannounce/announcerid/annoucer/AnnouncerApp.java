package com.peltanor.calleridannounce.announcerid.annoucer;

import android.app.Application;
import android.util.Log;

import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;

/**
 * The application: gives the process-wide instance, restores the saved theme at start and logs
 * the settings events.
 */
public class AnnouncerApp extends Application {

    private static AnnouncerApp instance;

    public static AnnouncerApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AnnouncerUtils.selectTheme(this);
    }

    public void trackEvent(String category, String action, String label) {
        Log.d(AnnouncerUtils.SANNOUCER, category + " " + action + " " + label);
    }
}
