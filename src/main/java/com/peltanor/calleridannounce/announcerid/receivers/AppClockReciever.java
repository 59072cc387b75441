package com.peltanor.calleridannounce.announcerid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peltanor.calleridannounce.announcerid.service.TimeAnnouncementSer;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;

import java.text.SimpleDateFormat;

/**
 * It is BroadcastReceiver for receiving Alarm periodically for announcing Time
 * This class is called until stop service
 */
public class AppClockReciever extends BroadcastReceiver {

    /**
     * Runs on each alarm fire; the announcement is skipped, not rescheduled, when the time falls
     * in a slot.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // No locale is given here, so the digits follow the default locale, unlike the other
        // receivers.
        String time = new SimpleDateFormat("HH:mm").format(System.currentTimeMillis());
        // return true if currentTime  in profile hours for profiles.
        if (!AnnouncerUtils.CheckTimeinSlot(time, context, true))
            context.startService(new Intent(context, TimeAnnouncementSer.class));

    }
}
