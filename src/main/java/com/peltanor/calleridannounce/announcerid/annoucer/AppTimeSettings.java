/*
 * Shows the time-announcement settings screen (banner ad, toolbar with an up button,
 * TimeSettingsFragment) and schedules the repeating broadcast to AppClockReciever. onResume builds
 * the PendingIntent and, when "enable_time_tts" is on, cancels the scheduled alarm; onPause reads
 * the flag again and either calls startAlarm or cancels. Changes made in the fragment therefore
 * take effect when the user leaves the screen. startAlarm reads the "when_annouce" interval,
 * aligns the first fire to the next interval mark and repeats at that interval.
 */
package com.peltanor.calleridannounce.announcerid.annoucer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.peltanor.calleridannounce.announcerid.AdConfig;
import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.helpers.LocaleHelper;
import com.peltanor.calleridannounce.announcerid.receivers.AppClockReciever;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.timesettings.TimeSettingsFragment;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AppTimeSettings extends AppCompatActivity {

    private Toolbar toolbar;

    private SharedPreferences prefs;

    /**
     * Built in onResume; cancelAlarm and startAlarm both use it, so neither should run before the
     * first resume.
     */
    private PendingIntent alarmIntent;

    private boolean ttsEnabled = false;

    private AdView adView;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase, "en"));
    }

    /**
     * AlarmManager matches alarms by the Intent inside the PendingIntent, so the fresh one built
     * in onResume also cancels an alarm scheduled on an earlier visit.
     */
    public void cancelAlarm() {
        final AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(alarmIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back and the toolbar up button both leave the screen, and each path calls decAdsCounter
        // once.
        AnnouncerUtils.decAdsCounter();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // The theme has to be applied before super.onCreate and setContentView so the inflated
        // views pick it up.
        super.setTheme(AnnouncerUtils.ThemeSelected);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callannouncer_pref_frame_layout);

        final RelativeLayout adViewContainer = (RelativeLayout) findViewById(R.id.adViewContainer);

        adView = new AdView(this, AdConfig.FB_BANNER_PUB_ID, AdSize.BANNER_HEIGHT_50);

        // Add the ad view to your activity layout
        adViewContainer.addView(adView);

        // Request an ad
        adView.loadAd();

        toolbar = (Toolbar) findViewById(R.id.toolbar_view);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // display the first fragment
        if (savedInstanceState == null) {
            // find or create the fragment
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                    "TimeSettings");
            if (fragment == null) {
                fragment = new TimeSettingsFragment();
            }

            // add the fragment
            final FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            // Runs only on a fresh start; after a recreate the fragment manager restores the
            // tagged fragment itself, and adding it again would stack a second copy.
            transaction.replace(R.id.fragment_container,
                    fragment, "TimeSettings");
            transaction.commit();
        }


    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                AnnouncerUtils.decAdsCounter();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {

        // prefs stays null until the first onResume; the flag is read again here so a toggle made
        // in the fragment is applied on leaving.
        if (prefs != null) {
            ttsEnabled = prefs.getBoolean("enable_time_tts",
                    false);
            if (ttsEnabled) {
                startAlarm();

            } else {
                cancelAlarm();
            }
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.setTitle(R.string.time_settings);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The request code and the AppClockReciever intent identify the alarm; FLAG_CANCEL_CURRENT
        // cancels any earlier PendingIntent for the same intent and returns a new one.
        alarmIntent = PendingIntent.getBroadcast(this, 36491, new Intent(this,
                        AppClockReciever.class),
                PendingIntent.FLAG_CANCEL_CURRENT);

        if (prefs != null) {
            ttsEnabled = prefs.getBoolean(
                    "enable_time_tts", false);
            // Stops the scheduled alarm while the settings are open; onPause schedules it again
            // with the possibly changed interval.
            if (ttsEnabled) {
                cancelAlarm();
            }
        }

    }

    public void startAlarm() {
        final AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        int alarmRepeat = 0;
        int alarmTime = 0;

        // load the declared time
        if (prefs != null) {
            // The interval is stored as a numeric string; a missing value falls back to "10" and
            // unparsable text to 10.
            String timeString = prefs.getString(
                    "when_annouce", "10");

            try {
                alarmTime = Integer.parseInt(timeString);
            } catch (NumberFormatException e) {
                alarmTime = 10;
            }
        }

        java.text.DateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        // set the alarm to start at the next interval mark
        final Calendar calendar = Calendar.getInstance();

        final long nowTime = Calendar.getInstance().getTimeInMillis();
        long futureTime = 0;

        // set the alarm time
        if (alarmTime == 1) {
            // Interval 1: the first fire is two minutes ahead at second zero, e.g. called at
            // 10:37:25 it fires at 10:39:00, then every 60000 ms.
            calendar.add(Calendar.MINUTE, 2);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (calendar.getTimeInMillis() < nowTime) {
                calendar.add(Calendar.HOUR, 1);
                futureTime = calendar.getTimeInMillis();
            }
            futureTime = calendar.getTimeInMillis();
            alarmRepeat = alarmTime * 60 * 1000;

        } else if (alarmTime > 60) {
            // The first fire is the top of the next hour, as for the hourly setting.
            calendar.add(Calendar.HOUR, 1);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            futureTime = calendar.getTimeInMillis();
            // the declared value is already in milliseconds ("Every 2 hours" is 7200000) and is
            // used as the interval as it is
            alarmRepeat = alarmTime;
        } else {

            // This branch takes any interval up to 60 other than 1; the current minute is read
            // back from an "HH:mm" rendering of now.
            String timeTick = sdf.format(new Date(nowTime));
            int initialMin = AnnouncerUtils.getMinute(timeTick);

            // set to the next interval mark
            int nextMin = (initialMin / alarmTime) * alarmTime + alarmTime;

            // A mark of 60 or more rolls over to minute 0 of the next hour, e.g. every 20 at
            // minute 45 gives 40 + 20 = 60, so :00 of the next hour; an interval of 60 always
            // lands on the next full hour.
            if (nextMin >= 60) {
                // change to next hour
                calendar.add(Calendar.HOUR, 1);
                nextMin = 0;
            }

            calendar.set(Calendar.MINUTE, nextMin);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // futureTime is still 0 in this branch, so it ends up as the calendar time itself.
            futureTime += calendar.getTimeInMillis();

            alarmRepeat = alarmTime * 60 * 1000;
        }

        // RTC_WAKEUP counts in wall-clock time and wakes the device; the repeat is in
        // milliseconds, e.g. every 15 minutes gives 900000.
        am.setRepeating(AlarmManager.RTC_WAKEUP, futureTime, alarmRepeat,
                alarmIntent);
    }

}
