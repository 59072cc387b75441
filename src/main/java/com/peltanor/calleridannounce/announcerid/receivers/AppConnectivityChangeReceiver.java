package com.peltanor.calleridannounce.announcerid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peltanor.calleridannounce.announcerid.service.InternetService;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * It is Receiver for announcing internet state
 * This class is called when connectivity state changes.
 */
public class AppConnectivityChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Every connectivity change starts InternetService unless the "HH:mm" time falls in a
        // slot.
        String time = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(System.currentTimeMillis());
        // return true if currentTime  in profile hours for profiles.
        if (!AnnouncerUtils.CheckTimeinSlot(time, context,true)) {
            Intent i = new Intent(context, InternetService.class);
            context.startService(i);
        }
    }

}
