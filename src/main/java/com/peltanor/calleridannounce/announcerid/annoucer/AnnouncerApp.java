package com.peltanor.calleridannounce.announcerid.annoucer;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;
import com.peltanor.calleridannounce.announcerid.service.BatteryStepChargeSer;

/**
 * The application: gives the process-wide instance, restores the saved theme at start, starts the
 * battery step announcer while its switch is on and logs the settings events.
 */
public class AnnouncerApp extends Application {

    private static AnnouncerApp instance;

    public static AnnouncerApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the theme and service steps, so getInstance is already non-null for anything
        // started from here.
        instance = this;
        AnnouncerUtils.selectTheme(this);
        // The switch defaults to on, so with no saved value the announcer starts on every process
        // start.
        if (AppSettings2.GetInstance(this).getSettingsBooleanDefault(AppSettings2.ENABLE_BAT_TALKER, true)) {
            // The "android.step.shut" extra carries "start" to the service.
            startService(new Intent(this, BatteryStepChargeSer.class).putExtra("android.step.shut", "start"));
        }
    }

    public void trackEvent(String category, String action, String label) {
        // Events are only written to the log, as one space-joined line, e.g. "settings open main".
        Log.d(AnnouncerUtils.SANNOUCER, category + " " + action + " " + label);
    }
}
