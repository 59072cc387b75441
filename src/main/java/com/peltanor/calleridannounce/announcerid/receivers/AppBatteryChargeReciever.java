/*
 * Turns battery-low and power connect/disconnect broadcasts into a start of BatterySer, with a
 * "bat_act" extra naming the event. The current HH:mm time is passed to
 * AnnouncerUtils.CheckTimeinSlot first, and nothing is started when it returns true.
 */
package com.peltanor.calleridannounce.announcerid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peltanor.calleridannounce.announcerid.service.BatterySer;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * It is BroadcastReceiver for receiving battery status
 * This class is called when battery state changes
 */
public class AppBatteryChargeReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The fixed locale keeps the HH:mm text the same whatever language the device uses.
        String time = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(System.currentTimeMillis());
        if (!AnnouncerUtils.CheckTimeinSlot(time, context, true)) {
            if (null != intent) {
                Intent i = new Intent(context, BatterySer.class);
                // Any other action still starts the service, with the generic value "bat_act".
                if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction()))
                    i.putExtra("bat_act", "low_bat");
                else if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()))
                    i.putExtra("bat_act", "pow_con");
                else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction()))
                    i.putExtra("bat_act", "pow_discon");
                else
                    i.putExtra("bat_act", "bat_act");

                context.startService(i);
            }
        }
    }
}
