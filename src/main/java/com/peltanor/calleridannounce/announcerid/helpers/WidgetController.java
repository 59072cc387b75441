/*
 * Reads announcer settings to drive a toggle display and writes the master switch.
 * areAllAnnouncersOff and getEnabledState read the shared AppSettings2 instance obtained in the
 * constructor. getEnabledState also consults permission checks, the notification listener setting
 * and the API level. getOptionColor saves the master switch and returns a colour for it, and
 * getOptionText picks the matching label.
 */
package com.peltanor.calleridannounce.announcerid.helpers;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.annoucer.AnnouncerApp;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;
import com.peltanor.calleridannounce.announcerid.preferences.PermissionChecker;

public class WidgetController {


    Context context = null;
    AppSettings2 settings;

    public WidgetController(Context context) {
        this.context = context;
        settings = AppSettings2.GetInstance(context);

    }


     public boolean areAllAnnouncersOff() {
        boolean showdiablebutton = false;



        if (settings !=  null) {

            // True only when all six keys are stored as false; each missing key counts as true, so
            // with no stored keys the result is false.
            if (!settings.getSettingsBooleanDefault("global_enable", true) &&
                    !settings.getSettingsBooleanDefault("enable_app_tts", true) &&
                    !settings.getSettingsBooleanDefault("enable_tts_settings", true) &&
                    !settings.getSettingsBooleanDefault("enable_tts_sms_settings", true) &&
                    !settings.getSettingsBooleanDefault("enable_bat_tts", true) &&
                    !settings.getSettingsBooleanDefault("enable_data_tts", true) ) {

                showdiablebutton = true;

            }

        }

         return showdiablebutton;

    }



    public boolean[] getEnabledState() {

        // Slots are call, SMS, app notifications, time, battery and data; all stay false when
        // settings is null or global_enable is false.
        boolean[] enable_states = {false, false, false, false, false, false};


        if (settings !=  null) {

            if (settings.getSettingsBooleanDefault("global_enable", true)) {


                //Call
                if (PermissionChecker.areExplicitPermissionsRequired()) {

                        // A true result from getPermissionCheck forces the call slot off
                        // regardless of the stored setting; the SMS slot below follows the same
                        // rule.
                        if (PermissionChecker.getPermissionCheck("Call", context )) {
                            enable_states[0] =  false;
                        } else {
                            enable_states[0] = settings.getSettingsBooleanDefault("enable_tts_settings", true);
                        }

                        if (PermissionChecker.getPermissionCheck("SMS", context)) {
                            enable_states[1] =  false ;
                        } else {
                            enable_states[1] = settings.getSettingsBooleanDefault("enable_tts_sms_settings", true);
                        }

                } else {
                        enable_states[0] = settings.getSettingsBooleanDefault("enable_tts_settings", true);
                        enable_states[1] = settings.getSettingsBooleanDefault("enable_tts_sms_settings", true);
                }


                // App notification announcing counts only while the notification listener setting
                // is on, and here enable_app_tts defaults to false, unlike in areAllAnnouncersOff.
                if (AnnouncerUtils.isNotificationListenerSettingsOn(AnnouncerApp.getInstance().getApplicationContext())) {
                    enable_states[2] =  settings.getSettingsBooleanDefault("enable_app_tts", false);
                } else {
                    enable_states[2] =  false;
                }

                enable_states[3] = settings.getSettingsBooleanDefault("enable_time_tts", false);
                enable_states[4] = settings.getSettingsBooleanDefault("enable_bat_tts", true);

                // On API 24 and up the data slot is always false.
                if (Build.VERSION.SDK_INT<Build.VERSION_CODES.N) {
                    enable_states[5] = settings.getSettingsBooleanDefault("enable_data_tts", true);
                } else {
                    enable_states[5] = false;
                }


            }

        }

        return enable_states;


    }





    public int getOptionColor(boolean optionvalue) {

            int   optioncolor;

            // The value is persisted as global_enable before the colour is chosen, so calling this
            // method also sets the master switch.
            settings.saveSettingsBoolean("global_enable",optionvalue);


            // True maps to red and false to green.
            if (optionvalue) {
                optioncolor = Color.RED;
            } else {
                optioncolor = Color.GREEN;
            }


        return optioncolor;
    }


    public String getOptionText(boolean optionvalue){

        String option_text;



        if (optionvalue) {
            option_text =  context.getResources().getString(R.string.call_annoucer_enabled);

        } else {
            option_text =  context.getResources().getString(R.string.call_annoucer_disabled);
        }

        return option_text;
    }

}
