/*
 * Entry point for incoming SMS broadcasts. It stamps the current time as "HH:mm" and asks
 * AnnouncerUtils.CheckTimeinSlot whether that falls in quiet hours. Only outside them does it copy
 * the whole extras bundle into an explicit start of CallAnnoucerSMSSer, which decodes and
 * announces the message.
 */
package com.peltanor.calleridannounce.announcerid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.service.CallAnnoucerSMSSer;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * It is BroadcastReceiver for receiving Incoming SMS; outside the quiet hours the broadcast's
 * extras (the "pdus") are handed to CallAnnoucerSMSSer.
 */
public class AppIncomingSMSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // A broadcast without extras carries no message, so nothing is started.
        if (null != bundle) {
            // Locale.US keeps the digits ASCII whatever the device language; at 2:05 pm this gives
            // "14:05".
            String time = new SimpleDateFormat("HH:mm", Locale.US).format(System.currentTimeMillis());
            // true means the time is inside quiet hours, and then the message is dropped, not
            // queued.
            if (!AnnouncerUtils.CheckTimeinSlot(time, context, false)) {
                Intent serviceIntent = new Intent(context, CallAnnoucerSMSSer.class);
                // All extras are forwarded unchanged, including "pdus" and "format", so the
                // service reads them exactly as the system sent them.
                serviceIntent.putExtras(bundle);
                context.startService(serviceIntent);
            }
        }
    }
}
