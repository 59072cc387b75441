/*
 * Follows phone call state broadcasts and starts the announcement services from the changes
 * between them. An outgoing call only sets the "annoucer_call" flag in AppSettings2. For phone
 * state, the previous state held in lastCallState is compared with the new one. On ringing,
 * NotificationSer and CallAnnoucerSMSSer get a "shut" extra, and IncomingCallSer is started with
 * the broadcast extras when CheckTimeinSlot returns false. The changes ringing to offhook, offhook
 * to idle and ringing to idle send IncomingCallSer "waiting" or "shut", and the last two also
 * start PrecautionSer.
 */
package com.peltanor.calleridannounce.announcerid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.peltanor.calleridannounce.announcerid.service.CallAnnoucerSMSSer;
import com.peltanor.calleridannounce.announcerid.service.IncomingCallSer;
import com.peltanor.calleridannounce.announcerid.service.NotificationSer;
import com.peltanor.calleridannounce.announcerid.service.PrecautionSer;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;

import java.text.SimpleDateFormat;

/**
 * It is BroadcastReceiver for receiving Incoming Calls
 * This class is called immediately call starts.
 */
public class AppIncomingCallReceiver extends BroadcastReceiver {

    /**
     * Static, so the state outlives each receiver object the system creates for a broadcast. It is
     * lost when the process ends, and it starts empty, so the first state received always counts
     * as a change.
     */
    private static String lastCallState = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent) {
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                String action = intent.getAction();
                // Outgoing calls only record the flag; no state tracking happens for them.
                if (null != action && action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                    AppSettings2 prefsKeeper = AppSettings2.GetInstance(context);
                    prefsKeeper.saveSettingsBoolean("annoucer_call", true);
                } else {
                    String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                    if (null != state) {
                        // A repeat of the previous state is skipped entirely, and lastCallState is
                        // left as it is.
                        if (!state.equals(lastCallState)) {
                            String incomingNum = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                                Intent i = new Intent(context, NotificationSer.class);
                                i.putExtra("android.calling.shut", "shut");
                                context.startService(i);

                                Intent smsIntent = new Intent(context, CallAnnoucerSMSSer.class);
                                smsIntent.putExtra("android.calling.shut", "shut");
                                context.startService(smsIntent);


                                // Without a number no announcement is started, although the two
                                // services above have already been sent the shut extra.
                                if (null != incomingNum) {
                                    String time = new SimpleDateFormat("HH:mm").format(System.currentTimeMillis());
                                    // return true if currentTime  in profile hours for profiles.
                                    if (!AnnouncerUtils.CheckTimeinSlot(time, context, false)) {
                                        Intent serviceIntent = new Intent(context, IncomingCallSer.class);
                                        // The whole bundle, including the state and the incoming
                                        // number, is passed on to IncomingCallSer.
                                        serviceIntent.putExtras(bundle);
                                        context.startService(serviceIntent);

                                    }
                                }
                            }
                            if (null != lastCallState) {
                                // An answered call has ended: IncomingCallSer is told to shut and
                                // PrecautionSer runs.
                                if ((lastCallState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) && (state.equals(TelephonyManager.EXTRA_STATE_IDLE))) {
                                    Intent i = new Intent(context, IncomingCallSer.class);
                                    i.putExtra("android.ardent.shut", "shut");
                                    context.startService(i);

                                    Intent precautionIntent = new Intent(context, PrecautionSer.class);
                                    context.startService(precautionIntent);

                                }
                                // The call was answered, so IncomingCallSer is told "waiting"
                                // instead of "shut".
                                if (lastCallState.equals(TelephonyManager.EXTRA_STATE_RINGING) && (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))) {
                                    Intent i = new Intent(context, IncomingCallSer.class);
                                    i.putExtra("android.ardent.shut", "waiting");
                                    context.startService(i);
                                }
                                // Ringing stopped without the call being answered, so this is
                                // handled like the end of a call.
                                if (lastCallState.equals(TelephonyManager.EXTRA_STATE_RINGING) && (state.equals(TelephonyManager.EXTRA_STATE_IDLE))) {
                                    Intent i = new Intent(context, IncomingCallSer.class);
                                    i.putExtra("android.ardent.shut", "shut");
                                    context.startService(i);

                                    Intent precautionIntent = new Intent(context, PrecautionSer.class);
                                    context.startService(precautionIntent);

                                }

                            }
                            // This is updated only on a real change, so the next broadcast is
                            // compared with this state.
                            lastCallState = state;

                        }
                    }
                }
            }
        }
    }
}
