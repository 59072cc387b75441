/*
 * Handles taps on the home-screen widget's buttons. onReceive turns each broadcast action into a
 * numeric button id. handleButtonClick then flips the matching boolean in the default
 * SharedPreferences, draws the new on/off images into a fresh RemoteViews and pushes it through
 * AppWidgetProvider. The global switch gates the other four toggles: while it is off they only
 * show a toast. Call and SMS may open a permission screen instead of flipping, other-apps may open
 * settings when notification listener access is off, and time also schedules or cancels a
 * repeating AlarmManager broadcast to AppClockReciever, with startAlarm computing the first
 * trigger from the "when_annouce" interval.
 */
package com.peltanor.calleridannounce.announcerid.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.annoucer.AppPremissionReq;
import com.peltanor.calleridannounce.announcerid.annoucer.AppSettings;
import com.peltanor.calleridannounce.announcerid.receivers.AppClockReciever;
import com.peltanor.calleridannounce.announcerid.preferences.PermissionChecker;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Holds no fields; each broadcast rereads the default SharedPreferences, so the stored booleans,
 * not the images currently drawn, decide which way a toggle flips.
 */
public class AppWidgetReceiver extends BroadcastReceiver {

    /**
     * Action strings matched in onReceive; WIDGET_UPDATE_ACTION is not among the five handled
     * there, so a broadcast carrying it returns without writing or redrawing anything.
     */
    public static final String WIDGET_UPDATE_ACTION = "ardent.androidapps.action.UPDATE_WIDGET";
    public static final String WIDGET_SET_LAUNCHAPP_SET = "ardent.androidapps.action.LAUNCHAPP_SET";
    public static final String WIDGET_SET_ALLAPPS_SET = "ardent.androidapps.action.ALLAPPS_SET";
    public static final String WIDGET_SET_CALLER_SET = "ardent.androidapps.action.CALLER_SET";
    public static final String WIDGET_SET_SMS_SET = "ardent.androidapps.action.SMS_SET";
    public static final String WIDGET_SET_TIME_SET = "ardent.androidapps.action.TIME_SET";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Maps each action to the same numeric id that bindClickIntents passes to
        // AppWidgetProvider.buildButtonPendingIntent: global 10, call 11, SMS 12, time 13, other
        // apps 14.
        int buttonId;
        if (intent.getAction().equals(WIDGET_SET_LAUNCHAPP_SET)) {
            buttonId = 10;
        } else if (intent.getAction().equals(WIDGET_SET_ALLAPPS_SET)) {
            buttonId = 14;
        } else if (intent.getAction().equals(WIDGET_SET_CALLER_SET)) {
            buttonId = 11;
        } else if (intent.getAction().equals(WIDGET_SET_SMS_SET)) {
            buttonId = 12;
        } else if (intent.getAction().equals(WIDGET_SET_TIME_SET)) {
            buttonId = 13;
        } else {
            // Any other action ends here, so no preference is written and no widget update is
            // pushed.
            return;
        }

        handleButtonClick(context, buttonId);
    }

    private void handleButtonClick(Context context, int whichButton) {
        RemoteViews updateViews;
        // A fresh RemoteViews starts with no click handlers and no image changes; only what this
        // method sets on it is sent in the push at the end.
        updateViews = new RemoteViews(context.getPackageName(), R.layout.callannouncer_widget_layout);
        // Rebinding every button first means the pushed views carry all the click intents, even in
        // branches that change no image, such as the toast paths.
        bindClickIntents(updateViews, context);

        // Global switch. Turning it off only redraws the four feature rows as off; their own
        // preference keys are left untouched, so turning it back on can restore each row from its
        // stored value.
        if (whichButton == 10) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

                // A missing key counts as enabled, here and for the call and SMS keys below; the
                // time and other-apps keys count as off, as the widget draws them.
                if (prefs.getBoolean("global_enable", true)) {
                    editor.putBoolean("global_enable", false);
                    editor.commit();

                    //Global switch
                    updateViews.setImageViewResource(R.id.wgt_caller_pref_image5, R.drawable.callannouncer_ic_switch_off_wid);
                    //Disable Time
                    updateViews.setImageViewResource(R.id.wgt_caller_pref_image3, R.drawable.widget_timeannounce_disabled);
                    updateViews.setImageViewResource(R.id.wgt_time_state, R.drawable.off_state);
                    //All Apps
                    updateViews.setImageViewResource(R.id.wgt_caller_pref_image4, R.drawable.widget_appannounce_dis);
                    updateViews.setImageViewResource(R.id.wgt_app_state, R.drawable.off_state);
                    //Caller Pref
                    updateViews.setImageViewResource(R.id.wgt_caller_pref_image1, R.drawable.widget_callannounce_dis);
                    updateViews.setImageViewResource(R.id.wgt_caller_state, R.drawable.off_state);
                    //Sms Pref
                    updateViews.setImageViewResource(R.id.wgt_caller_pref_image2, R.drawable.widget_smsannounce_disabled);
                    updateViews.setImageViewResource(R.id.wgt_sms_state, R.drawable.off_state);

                } else {
                    updateViews.setImageViewResource(R.id.wgt_caller_pref_image5, R.drawable.callannouncer_ic_switch_on_wid);
                    editor.putBoolean("global_enable", true);
                    editor.commit();
                    // As used below, index 0 is call, 1 SMS, 2 other apps and 3 time;
                    // "global_enable" was committed just before this call.
                    boolean[] enabledStates = AppWidgetProvider.getEnabledState(context);

                    //Enable Time/Disable
                    if (enabledStates[3]) {
                        // Each row is drawn from its own state, so a feature that was off before
                        // the global switch went off comes back off.
                        updateViews.setImageViewResource(R.id.wgt_caller_pref_image3, R.drawable.widget_timeannounce);
                        updateViews.setImageViewResource(R.id.wgt_time_state, R.drawable.on_state);
                    } else {
                        updateViews.setImageViewResource(R.id.wgt_caller_pref_image3, R.drawable.widget_timeannounce_disabled);
                        updateViews.setImageViewResource(R.id.wgt_time_state, R.drawable.off_state);
                    }

                    //All apps
                    if (enabledStates[2]) {
                        updateViews.setImageViewResource(R.id.wgt_caller_pref_image4, R.drawable.widget_appannounce);
                        updateViews.setImageViewResource(R.id.wgt_app_state, R.drawable.on_state);
                    } else {
                        updateViews.setImageViewResource(R.id.wgt_caller_pref_image4, R.drawable.widget_appannounce_dis);
                        updateViews.setImageViewResource(R.id.wgt_app_state, R.drawable.off_state);
                    }

                    //Caller
                    if (enabledStates[0]) {
                        updateViews.setImageViewResource(R.id.wgt_caller_pref_image1, R.drawable.widget_callannounce);
                        updateViews.setImageViewResource(R.id.wgt_caller_state, R.drawable.on_state);
                    } else {
                        updateViews.setImageViewResource(R.id.wgt_caller_pref_image1, R.drawable.widget_callannounce_dis);
                        updateViews.setImageViewResource(R.id.wgt_caller_state, R.drawable.off_state);
                    }

                    //Sms
                    if (enabledStates[1]) {
                        updateViews.setImageViewResource(R.id.wgt_caller_pref_image2, R.drawable.widget_smsannounce);
                        updateViews.setImageViewResource(R.id.wgt_sms_state, R.drawable.on_state);
                    } else {
                        updateViews.setImageViewResource(R.id.wgt_caller_pref_image2, R.drawable.widget_smsannounce_disabled);
                        updateViews.setImageViewResource(R.id.wgt_sms_state, R.drawable.off_state);
                    }

                }
            }

        } else if (whichButton == 14) {
            // Other-apps toggle, checked in order: global switch, then notification listener
            // access, and only then the preference flip.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            if (prefs != null) {
                final SharedPreferences.Editor editor;
                boolean global_enable = prefs.getBoolean("global_enable", true);
                boolean listenerAccessOn = AnnouncerUtils.isNotificationListenerSettingsOn(context);

                if (!global_enable) {
                    Toast.makeText(context, R.string.enable_app_global, Toast.LENGTH_SHORT).show();
                } else if (!listenerAccessOn) {
                    Intent settingsIntent = new Intent(context, AppSettings.class);
                    // A receiver's Context is not an Activity, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(settingsIntent);

                } else {

                    editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    if (prefs.getBoolean("enable_app_tts", false)) {
                        updateViews.setImageViewResource(R.id.wgt_caller_pref_image4, R.drawable.widget_appannounce_dis);
                        updateViews.setImageViewResource(R.id.wgt_app_state, R.drawable.off_state);
                        editor.putBoolean("enable_app_tts", false);
                    } else {
                        updateViews.setImageViewResource(R.id.wgt_caller_pref_image4, R.drawable.widget_appannounce);
                        updateViews.setImageViewResource(R.id.wgt_app_state, R.drawable.on_state);
                        editor.putBoolean("enable_app_tts", true);
                    }
                    // One commit covers whichever branch of the flip ran; commit writes
                    // synchronously before the update is pushed.
                    editor.commit();
                }
            }
        } else if (whichButton == 11) {
            // Call toggle. When explicit permissions are required and
            // PermissionChecker.getPermissionCheck returns true for "Call", AppPremissionReq is
            // launched with ToLaunch "CallAnc" and the preference is not changed; otherwise
            // "enable_tts_settings" is flipped.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                final SharedPreferences.Editor editor;
                if (!prefs.getBoolean("global_enable", true)) {
                    Toast.makeText(context, R.string.enable_app_global, Toast.LENGTH_SHORT).show();
                } else {
                    if (PermissionChecker.areExplicitPermissionsRequired() == true) {
                        if (PermissionChecker.getPermissionCheck("Call", context) == true) {
                            Intent i = new Intent(context, AppPremissionReq.class);
                            i.putExtra("ToLaunch", "CallAnc");
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(i);
                        } else {
                            editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            if (prefs.getBoolean("enable_tts_settings", true)) {
                                updateViews.setImageViewResource(R.id.wgt_caller_pref_image1, R.drawable.widget_callannounce_dis);
                                updateViews.setImageViewResource(R.id.wgt_caller_state, R.drawable.off_state);
                                editor.putBoolean("enable_tts_settings", false);
                            } else {
                                updateViews.setImageViewResource(R.id.wgt_caller_pref_image1, R.drawable.widget_callannounce);
                                updateViews.setImageViewResource(R.id.wgt_caller_state, R.drawable.on_state);
                                editor.putBoolean("enable_tts_settings", true);
                            }
                            editor.commit();
                        }

                    } else {
                        // Same flip as the inner branch above, taken when
                        // PermissionChecker.areExplicitPermissionsRequired returns false, so no
                        // permission check is made.
                        editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        if (prefs.getBoolean("enable_tts_settings", true)) {
                            updateViews.setImageViewResource(R.id.wgt_caller_pref_image1, R.drawable.widget_callannounce_dis);
                            updateViews.setImageViewResource(R.id.wgt_caller_state, R.drawable.off_state);
                            editor.putBoolean("enable_tts_settings", false);
                        } else {
                            updateViews.setImageViewResource(R.id.wgt_caller_pref_image1, R.drawable.widget_callannounce);
                            updateViews.setImageViewResource(R.id.wgt_caller_state, R.drawable.on_state);
                            editor.putBoolean("enable_tts_settings", true);
                        }
                        editor.commit();
                    }
                }
            }


        } else if (whichButton == 12) {
            // SMS toggle, built like the call toggle but with the "SMS" check, the "SMSANC" extra
            // and the "enable_tts_sms_settings" key.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                final SharedPreferences.Editor editor;
                if (!prefs.getBoolean("global_enable", true)) {
                    Toast.makeText(context, R.string.enable_app_global, Toast.LENGTH_SHORT).show();
                } else {
                    if (PermissionChecker.areExplicitPermissionsRequired() == true) {
                        if (PermissionChecker.getPermissionCheck("SMS", context) == true) {
                            Intent i = new Intent(context, AppPremissionReq.class);
                            i.putExtra("ToLaunch", "SMSANC");
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(i);
                        } else {
                            editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            if (prefs.getBoolean("enable_tts_sms_settings", true)) {
                                updateViews.setImageViewResource(R.id.wgt_caller_pref_image2, R.drawable.widget_smsannounce_disabled);
                                updateViews.setImageViewResource(R.id.wgt_sms_state, R.drawable.off_state);
                                editor.putBoolean("enable_tts_sms_settings", false);
                            } else {
                                updateViews.setImageViewResource(R.id.wgt_caller_pref_image2, R.drawable.widget_smsannounce);
                                updateViews.setImageViewResource(R.id.wgt_sms_state, R.drawable.on_state);
                                editor.putBoolean("enable_tts_sms_settings", true);
                            }
                            editor.commit();
                        }

                    } else {
                        editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        if (prefs.getBoolean("enable_tts_sms_settings", true)) {
                            updateViews.setImageViewResource(R.id.wgt_caller_pref_image2, R.drawable.widget_smsannounce_disabled);
                            updateViews.setImageViewResource(R.id.wgt_sms_state, R.drawable.off_state);
                            editor.putBoolean("enable_tts_sms_settings", false);
                        } else {
                            updateViews.setImageViewResource(R.id.wgt_caller_pref_image2, R.drawable.widget_smsannounce);
                            updateViews.setImageViewResource(R.id.wgt_sms_state, R.drawable.on_state);
                            editor.putBoolean("enable_tts_sms_settings", true);
                        }
                        editor.commit();
                    }
                }
            }


        } else if (whichButton == 13) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor;
            // Built on every time tap, before the preference check, so even taps the global switch
            // rejects create it; FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent
            // before this one is made.
            Intent intentToFire = new Intent(context, AppClockReciever.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 36491,
                    intentToFire, PendingIntent.FLAG_CANCEL_CURRENT);

            if (prefs != null) {
                if (!prefs.getBoolean("global_enable", true)) {
                    Toast.makeText(context, R.string.enable_app_global, Toast.LENGTH_SHORT).show();
                } else {
                    editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

                    // Flipping off cancels the repeating alarm after the commit; flipping on
                    // schedules it from the interval stored at the moment of the tap.
                    if (prefs.getBoolean("enable_time_tts", false)) {
                        updateViews.setImageViewResource(R.id.wgt_caller_pref_image3, R.drawable.widget_timeannounce_disabled);
                        updateViews.setImageViewResource(R.id.wgt_time_state, R.drawable.off_state);
                        editor.putBoolean("enable_time_tts", false);
                        editor.commit();

                        // The PendingIntent passed here has the same AppClockReciever target and
                        // request code 36491 as the one given to startAlarm, which is what lets
                        // the cancel match it.
                        cancelAlarm(context, alarmIntent);
                    } else {
                        updateViews.setImageViewResource(R.id.wgt_caller_pref_image3, R.drawable.widget_timeannounce);
                        updateViews.setImageViewResource(R.id.wgt_time_state, R.drawable.on_state);
                        editor.putBoolean("enable_time_tts", true);
                        editor.commit();

                        startAlarm(context, alarmIntent);
                    }

                }
            }
        }
        // Runs for every button id, including the toast and activity-launch paths, where the views
        // carry only the rebound click intents.
        AppWidgetProvider.pushWidgetUpdate(context.getApplicationContext(), updateViews);
    }


    /**
     * Each feature has a label view and an image view bound to the same button id, so tapping
     * either sends the same broadcast; wgt_launch_app and the switch image both map to 10, the
     * global toggle.
     */
    private void bindClickIntents(RemoteViews updateViews, Context context) {
        updateViews.setOnClickPendingIntent(R.id.wgt_launch_app, AppWidgetProvider.buildButtonPendingIntent(context, 10));
        updateViews.setOnClickPendingIntent(R.id.wgt_caller_pref_image5, AppWidgetProvider.buildButtonPendingIntent(context, 10));

        updateViews.setOnClickPendingIntent(R.id.wgt_caller_pref, AppWidgetProvider.buildButtonPendingIntent(context, 11));
        updateViews.setOnClickPendingIntent(R.id.wgt_caller_pref_image1, AppWidgetProvider.buildButtonPendingIntent(context, 11));

        updateViews.setOnClickPendingIntent(R.id.wgt_sms_pref, AppWidgetProvider.buildButtonPendingIntent(context, 12));
        updateViews.setOnClickPendingIntent(R.id.wgt_caller_pref_image2, AppWidgetProvider.buildButtonPendingIntent(context, 12));

        updateViews.setOnClickPendingIntent(R.id.wgt_time_pref, AppWidgetProvider.buildButtonPendingIntent(context, 13));
        updateViews.setOnClickPendingIntent(R.id.wgt_caller_pref_image3, AppWidgetProvider.buildButtonPendingIntent(context, 13));

        updateViews.setOnClickPendingIntent(R.id.wgt_all_app, AppWidgetProvider.buildButtonPendingIntent(context, 14));
        updateViews.setOnClickPendingIntent(R.id.wgt_caller_pref_image4, AppWidgetProvider.buildButtonPendingIntent(context, 14));
    }

    /**
     * Schedules the repeating time-announcement alarm: reads the interval, picks the first trigger
     * on a clock boundary, and hands both to AlarmManager.setRepeating.
     */
    public void startAlarm(Context context, PendingIntent alarmIntent) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long current_Time_Mills;
        Calendar calendar_1;
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        int interval = 0;
        if (preferences != null) {
            interval = 10;
            try {

                // "when_annouce" is stored as a string; a non-numeric value leaves the 10 set just
                // above, because the catch is empty.
                interval = Integer.parseInt(preferences.getString(
                        "when_annouce", "10"));
            } catch (NumberFormatException e) {
            }
        }

        long toFirst = 0;
        long toEveryInterval = 0;

        // Locale.US keeps the formatted hour and minute in ASCII digits, so the text passed to
        // AnnouncerUtils.getMinute does not vary with the device locale.
        DateFormat sf = new SimpleDateFormat("HH:mm", Locale.US);

        calendar_1 = Calendar.getInstance();

        // Taken from a second Calendar instance, so this value stays fixed while calendar_1 is
        // moved below.
        current_Time_Mills = Calendar.getInstance().getTimeInMillis();

        // One-minute setting: the first alarm falls at the start of the minute two ahead, e.g.
        // 14:07:35 becomes 14:09:35 and then 14:09:00, repeating every 60000 ms.
        if (interval == 1) {
            calendar_1.add(Calendar.MINUTE, 2);
            calendar_1.set(Calendar.SECOND, 0);
            calendar_1.set(Calendar.MILLISECOND, 0);

            if (calendar_1.getTimeInMillis() < current_Time_Mills) {
                calendar_1.add(Calendar.HOUR, 1);
                calendar_1.getTimeInMillis();
            }

            toFirst = calendar_1.getTimeInMillis() + toFirst;
            toEveryInterval = interval * 60 * 1000;

        } else if (interval > 60) {
            // The stored value is already in milliseconds ("Every 2 hours" is 7200000); the first
            // alarm is the top of the next hour, as for the hourly setting.
            calendar_1.add(Calendar.HOUR, 1);
            // Worked case: at 14:07:35, adding an hour and zeroing minutes, seconds and
            // milliseconds gives 15:00:00 as the first trigger.
            calendar_1.set(Calendar.MINUTE, 0);
            calendar_1.set(Calendar.SECOND, 0);
            calendar_1.set(Calendar.MILLISECOND, 0);
            toFirst = calendar_1.getTimeInMillis() + toFirst;
            toEveryInterval = interval;

        } else {
            // Settings other than 1 and above 60 land here; the first trigger is rounded to the
            // next multiple of interval within the hour.
            int currentMinute = AnnouncerUtils.getMinute(sf.format(current_Time_Mills));
            // Integer division rounds down, then one interval is added, so the result is strictly
            // after currentMinute: with interval 15, a currentMinute of 7 gives 0+15 = 15, and
            // exactly 30 gives 45, never the current minute.
            int min = (currentMinute / interval) * (interval) + interval;
            // A result of 60 or more moves to the top of the next hour: interval 15 at minute 50
            // gives 45+15 = 60, so the first alarm is at the next hour's :00; with interval 60
            // every minute ends here.
            if (min >= 60) {
                calendar_1.add(Calendar.HOUR, 1);
                calendar_1.set(Calendar.MINUTE, 0);
            } else {
                calendar_1.set(Calendar.MINUTE, min);
            }
            calendar_1.set(Calendar.SECOND, 0);
            calendar_1.set(Calendar.MILLISECOND, 0);
            toFirst = calendar_1.getTimeInMillis() + toFirst;
            // Minutes converted to milliseconds for the repeat period, e.g. 15 gives 900000.
            toEveryInterval = interval * 60 * 1000;

        }
        // RTC_WAKEUP reads toFirst as wall-clock epoch milliseconds and wakes the device to
        // deliver; since API 19 setRepeating deliveries are inexact, so announcements can drift
        // from the boundaries computed above.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, toFirst, toEveryInterval,
                alarmIntent);
    }

    /**
     * AlarmManager.cancel removes alarms whose PendingIntent intent matches, so the caller must
     * pass one built with the same target and request code as the one given to startAlarm.
     */
    public void cancelAlarm(Context context, PendingIntent alarmIntent) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(alarmIntent);
    }

}
