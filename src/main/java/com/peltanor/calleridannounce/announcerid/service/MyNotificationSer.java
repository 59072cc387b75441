/*
 * Listens for posted notifications and passes each one's title, text and source package to
 * NotificationSer in a start intent, subject to a time check. The current time is formatted as
 * 24-hour HH:mm, for example "21:05", and passed to AnnouncerUtils.CheckTimeinSlot. The service is
 * started only when that call returns false.
 */
package com.peltanor.calleridannounce.announcerid.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MyNotificationSer extends NotificationListenerService {
    Context appContext;
    @Override
    public void onCreate() {
        super.onCreate();

        appContext=getApplicationContext();

    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The super call is made only on API 19 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            super.onNotificationPosted(sbn);
        }

        if (sbn==null)
            return;

        try {
            String pack = sbn.getPackageName();
            Bundle extras = sbn.getNotification().extras;
            String notificationTitle;
            String notificationText;
            notificationText = "";
            notificationTitle = "";

            // A missing title or text extra leaves the matching string empty, so the started
            // service gets non-null values for both.
            CharSequence notificationTitleCS = extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence notificationTextCS = extras.getCharSequence(Notification.EXTRA_TEXT);
            if (notificationTextCS != null) {
                notificationText = notificationTextCS.toString();
            }
            if (notificationTitleCS != null) {
                notificationTitle = notificationTitleCS.toString();
            }
            // Locale.US keeps the digits ASCII whatever the device locale is.
            SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm", Locale.US);
            String currTimeString=timeFormat.format(System.currentTimeMillis());
            boolean inSlot = AnnouncerUtils.CheckTimeinSlot(currTimeString, getApplicationContext(), false);
            if (!inSlot) {
                Intent speakIntent = new Intent(getApplicationContext(), NotificationSer.class);
                speakIntent.putExtra("notificationTicker", notificationTitle);
                speakIntent.putExtra("messagetoplay", notificationText);
                speakIntent.putExtra("messageoption", "");
                speakIntent.putExtra("packageName", pack);
                getApplicationContext().startService(speakIntent);
            }

        } catch (Exception e) {
            // Any failure while reading the notification is printed, and that notification is not
            // passed on.
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            super.onNotificationRemoved(sbn);
        }
    }
}
