/*
 * After boot, sets up again the repeating wake-up alarm that broadcasts to AppClockReciever, when
 * "enable_time_tts" is on in the default preferences. The stored "when_annouce" string sets both
 * the first fire time and the repeat period. A value of 1 fires every minute, starting two minutes
 * from now. Values above 60 are used as milliseconds and start at the next full hour. Other values
 * are minutes, starting at the next multiple of that value within the hour.
 */
package com.peltanor.calleridannounce.announcerid.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * It is BroadcastReceiver for registering alaram after device boot completed
 * This class is called when Device reboots.
 */

public class AppDeviceBootReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs == null || prefs.getBoolean("enable_time_tts", false)) {
                Intent alarmIntent = new Intent(context, AppClockReciever.class);
                // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent made with this request
                // code and intent before the new one is created.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 36491, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                long startTime = 0;
                int interval = 0;
                try {
                    if (prefs != null) {
                        String timeInterval = prefs.getString("when_annouce", "10");
                        interval = Integer.parseInt(timeInterval);
                    } else
                        interval = 0;
                } catch (NumberFormatException e) {
                    // A stored value that is not a number falls back to the 10-minute default.
                    interval = 10;
                }
                SimpleDateFormat simpleDateFormat;
                simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.US);

                Calendar calendar = Calendar.getInstance();
                long now = Calendar.getInstance().getTimeInMillis();

                // Example for 1: at 09:41:30 the calendar becomes 09:43:00.000, and the period
                // becomes 60000 ms.
                if (interval == 1) {
                    calendar.add(Calendar.MINUTE, 2);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    if (calendar.getTimeInMillis() < now) {
                        calendar.add(Calendar.HOUR, 1);
                        calendar.getTimeInMillis();
                    }
                    // startTime begins at 0, so it ends up equal to the calendar time.
                    startTime = startTime + calendar.getTimeInMillis();
                    interval = interval * 60 * 1000;
                } else if (interval > 60) {
                    // The stored value is already in milliseconds ("Every 2 hours" is 7200000); the
                    // first fire is the top of the next hour, as for the hourly setting.
                    calendar.add(Calendar.HOUR, 1);
                    calendar.set(Calendar.MINUTE, 00);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    startTime = startTime + calendar.getTimeInMillis();
                } else {
                    String time = simpleDateFormat.format(now);
                    int nextMin = AnnouncerUtils.getMinute(time);
                    // Rounds the current minute down to a multiple of the interval, then adds one
                    // interval. With 15 at 09:37 this gives 30 + 15 = 45, so the first fire is at
                    // 09:45:00. At 09:50 it gives 45 + 15 = 60, so the hour moves on and the
                    // minute is set to 0, giving 10:00.
                    nextMin = (nextMin / interval) * interval;
                    nextMin = interval + nextMin;
                    if (nextMin >= 60) {
                        calendar.add(Calendar.HOUR, 1);
                        calendar.set(Calendar.MINUTE, 00);
                    } else
                        calendar.set(Calendar.MINUTE, nextMin);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    startTime = startTime + calendar.getTimeInMillis();
                    // For example, 15 minutes becomes 900000 ms.
                    interval = interval * 60 * 1000;
                }

                // interval is in milliseconds here, converted above from the values stored in
                // minutes.
                manager.setRepeating(AlarmManager.RTC_WAKEUP, startTime, interval, pendingIntent);
            }
        }
    }
}
