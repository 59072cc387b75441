/*
 * Drives each announcer settings screen under Robolectric and checks what it shows and what it
 * stores. Each test seeds the preference store, then opens a screen through open(), which keeps
 * the fragment's view in the screen field. Rows are then found by their visible title through
 * PreferenceRows, and the test reads their summary or switch state, clicks them or picks list
 * entries. After each click the main looper is idled, so posted work such as dialogs and
 * preference writes has run before the asserts. setUp resets the AppSettings2 singleton field and
 * clears recorded service starts, so each test begins from its own store.
 */
package com.peltanor.calleridannounce.announcerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.peltanor.calleridannounce.announcerid.annoucer.AppBatSettings;
import com.peltanor.calleridannounce.announcerid.annoucer.AppCallSettings;
import com.peltanor.calleridannounce.announcerid.annoucer.AppDataSettings;
import com.peltanor.calleridannounce.announcerid.annoucer.AppProfilePreference;
import com.peltanor.calleridannounce.announcerid.annoucer.AppSettings;
import com.peltanor.calleridannounce.announcerid.annoucer.AppSettingsStarts;
import com.peltanor.calleridannounce.announcerid.annoucer.AppSmsSettings;
import com.peltanor.calleridannounce.announcerid.annoucer.AppTimeSettings;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;
import com.peltanor.calleridannounce.announcerid.receivers.AppClockReciever;
import com.peltanor.calleridannounce.announcerid.service.BatteryStepChargeSer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each announcer settings screen on the host: rows with stored values and defaults, main switch
 * with its receiver, a list choice, reset to defaults; the time screen's alarm and time pickers.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Package prefix joined to a receiver's simple class name to build the ComponentName whose
     * enabled state a main switch changes; for example, "AppIncomingCallReceiver" becomes the full
     * class name in the receivers package.
     */
    private static final String RECEIVERS = "com.peltanor.calleridannounce.announcerid.receivers.";

    private Application app;
    private SharedPreferences prefs;
    /**
     * Root view of the fragment in R.id.fragment_container of the screen opened last. Every row
     * lookup searches under it, so open() must run before row(), summary(), checked(), click() or
     * choose().
     */
    private View screen;

    @Before
    public void setUp() {
        // AppSettings2 is a process-wide singleton: drop the one holding the previous test's store.
        ReflectionHelpers.setStaticField(AppSettings2.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        // Uses the file name the platform gives the default preferences, so values seeded here are
        // the ones the screens read when they are created.
        prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
        shadowOf(app).clearStartedServices(); // the battery step announcer the app's start runs
    }

    private <T extends AppCompatActivity> ActivityController<T> open(Class<T> cls, Intent intent) {
        // setup() runs create, start and resume, so the fragment's view exists when it is looked
        // up on the next line.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screen = controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getView();
        return controller;
    }

    private <T extends AppCompatActivity> ActivityController<T> open(Class<T> cls) {
        return open(cls, new Intent(app, cls));
    }

    private View row(String title) {
        return PreferenceRows.row(screen, title);
    }

    private String summary(String title) {
        // The preference layout's summary line is found by the platform id android.R.id.summary.
        return ((TextView) row(title).findViewById(android.R.id.summary)).getText().toString();
    }

    private boolean checked(String title) {
        // The row's widget is the Switch under android.R.id.checkbox; the cast fails if the row
        // holds another kind of widget.
        return ((Switch) row(title).findViewById(android.R.id.checkbox)).isChecked();
    }

    private void click(String title) {
        // Runs the preference's own click handling; idling the main looper then runs what it
        // posted, such as a dialog show or a switch redraw, before the caller asserts.
        row(title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(String title, int index) {
        // Opens a list preference's dialog and picks the entry at the zero-based index; for
        // example, index 2 on Repeat announcement stores "3" and shows "3 times". The dialog used
        // is the latest one shown, so nothing else may open a dialog between the click and the
        // pick.
        click(title);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int receiverState(String receiver) {
        // Returns one of the PackageManager COMPONENT_ENABLED_STATE_* values; it stays DEFAULT
        // until a switch has set it.
        return app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(app, RECEIVERS + receiver));
    }

    /** Switching the main row off and on stores the key and disables / enables the receiver. */
    private void assertMainSwitch(String title, String key, String receiver) {
        // The first click turns the switch off, so callers must open the screen with the main
        // switch on, whether stored or by default.
        assertTrue(checked(title));
        click(title);
        assertFalse(checked(title));
        // The defaults passed to getBoolean are the opposite of the expected value, so each assert
        // fails when the key was never written, not only when it holds the other value.
        assertFalse(prefs.getBoolean(key, true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState(receiver));
        click(title);
        assertTrue(prefs.getBoolean(key, false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState(receiver));
    }

    @Test
    public void callScreen() {
        // Seeded before the screen opens, so the switch shows the stored value instead of its
        // default.
        prefs.edit().putBoolean("low_tts_volume", true).commit();
        open(AppCallSettings.class);
        assertEquals("Once", summary("Repeat announcement"));
        assertEquals("No delay", summary("Delay before first announcement")); // on the first visit too
        assertTrue(checked("Lower speech volume"));
        assertFalse(checked("Announce contacts only"));
        assertMainSwitch("Call Announcer", "enable_tts_settings", "AppIncomingCallReceiver");

        // Index 2 is the third entry: it is stored as "3" and summarised as "3 times", and the
        // summary updates without reopening the screen.
        choose("Repeat announcement", 2);
        assertEquals("3", prefs.getString("repeat_num", null));
        assertEquals("3 times", summary("Repeat announcement"));

        // Reset writes the defaults back (repeat_num "1", low_tts_volume false) and refreshes the
        // summaries and switches on the open screen.
        click("Reset to defaults");
        assertEquals("1", prefs.getString("repeat_num", null));
        assertEquals("Once", summary("Repeat announcement"));
        assertEquals("No delay", summary("Delay before first announcement"));
        assertEquals("1 second", summary("Pause between announcements"));
        assertFalse(checked("Lower speech volume"));
        assertFalse(prefs.getBoolean("low_tts_volume", true));
    }

    @Test
    public void smsScreen() {
        // The delay is stored in milliseconds: "2000" shows as "2 seconds".
        prefs.edit().putString("start_interval_sms", "2000").commit();
        open(AppSmsSettings.class);
        assertEquals("2 seconds", summary("Delay before announcement"));
        assertFalse(checked("Read message text"));
        assertMainSwitch("SMS Announcer", "enable_tts_sms_settings", "AppIncomingSMSReceiver");

        // Index 1 stores "500", shown as "Half a second".
        choose("Delay before announcement", 1);
        assertEquals("500", prefs.getString("start_interval_sms", null));
        assertEquals("Half a second", summary("Delay before announcement"));
        click("Read message text");
        assertTrue(prefs.getBoolean("speak_sms_content", false));

        click("Reset to defaults");
        assertEquals("0", prefs.getString("start_interval_sms", null));
        assertEquals("No delay", summary("Delay before announcement"));
        assertFalse(checked("Read message text"));
    }

    @Test
    public void timeScreenSchedulesAlarmOnLeavingAndStoresPickedTimes() {
        // Kept as a controller because the alarm is only set when the screen pauses, so the test
        // pauses and resumes it itself.
        ActivityController<AppTimeSettings> controller = open(AppTimeSettings.class);
        ShadowAlarmManager alarms = shadowOf(controller.get().getSystemService(AlarmManager.class));
        assertEquals("Every 10 minutes", summary("Announce every"));
        assertEquals("10:00 PM", summary("Silent from"));
        assertEquals("07:00 AM", summary("Silent until"));
        assertFalse(checked("Time Announcer"));

        click("Time Announcer");
        assertTrue(prefs.getBoolean("enable_time_tts", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState("AppClockReciever"));
        choose("Announce every", 3);
        assertEquals("15", prefs.getString("when_annouce", null));
        assertEquals("Every 15 minutes", summary("Announce every"));

        // Pausing schedules the repeating alarm from the stored interval: 15 minutes gives 15 * 60
        // * 1000 = 900000 ms.
        controller.pause();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(36491, shadowOf(alarm.operation).getRequestCode());
        assertEquals(AppClockReciever.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        controller.resume();
        choose("Announce every", 6); // every 2 hours: from the next hour on, not at once
        controller.pause();
        alarm = alarms.peekNextScheduledAlarm();
        // Two hours is 2 * 60 * 60 * 1000 = 7200000 ms.
        assertEquals(2 * 60 * 60 * 1000, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        click("Time Announcer");
        // With the switch off the receiver is disabled at once, and the next pause leaves no alarm
        // scheduled, so the earlier alarm is gone.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState("AppClockReciever"));
        controller.resume().pause();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Resumed again so that later clicks act on a live screen.
        controller.resume();

        // The time row opens a dialog whose TimePicker has no id used here, so it is found by
        // walking the dialog's decor view.
        click("Silent from");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = PreferenceRows.find(dialog.getWindow().getDecorView(), TimePicker.class, null);
        // Starts at the default hour 22, shown as "10:00 PM".
        assertEquals(22, (int) picker.getHour());
        picker.setHour(6);
        picker.setMinute(5);
        // The positive button stores the time as 24-hour "HH:mm": 6 h 5 min gives "06:05", shown
        // as "06:05 AM", while end_hrs still reads "07:00".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("06:05", prefs.getString("start_hrs", null));
        assertEquals("06:05 AM", summary("Silent from"));
        assertEquals("07:00", prefs.getString("end_hrs", null));

        // Switched on first, so the reset has a change to undo; the reset also removes start_hrs
        // instead of writing a value.
        click("Speak during calls");
        click("Reset to defaults");
        assertEquals("10", prefs.getString("when_annouce", null));
        assertEquals("Every 10 minutes", summary("Announce every"));
        assertFalse(checked("Speak during calls"));
        assertFalse(prefs.contains("start_hrs"));
    }

    @Test
    public void otherAppsScreenShowsItsPauseOnTheFirstVisit() {
        // Opened with nothing stored for this screen, so the summary comes from the default it
        // shows on a first visit.
        open(AppSettings.class);
        assertEquals("Half a second", summary("Pause between announcements"));
    }

    @Test
    public void batteryScreenAlsoStartsAndStopsStepService() {
        prefs.edit().putBoolean("speak_in_call_bat", true).commit();
        open(AppBatSettings.class);
        assertEquals("Every 10%", summary("Announce every"));
        assertEquals("Once", summary("Repeat announcement"));
        assertTrue(checked("Speak during calls"));
        assertTrue(checked("Announce battery percent"));
        assertMainSwitch("Battery Announcer", "enable_bat_tts", "AppBatteryChargeReciever");
        // The main switch went off and then on, so the service starts come in that order: first
        // "shut", then "start", both under the extra key android.step.shut.
        Intent shut = shadowOf(app).getNextStartedService();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BatteryStepChargeSer.class.getName(), shut.getComponent().getClassName());
        assertEquals("shut", shut.getStringExtra("android.step.shut"));
        assertEquals("start", start.getStringExtra("android.step.shut"));
        ServiceController<BatteryStepChargeSer> service =
                Robolectric.buildService(BatteryStepChargeSer.class, shut).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Index 2 stores "20", shown as "Every 20%".
        choose("Announce every", 2);
        assertEquals("20", prefs.getString("when_annouce_bat", null));
        assertEquals("Every 20%", summary("Announce every"));

        click("Reset to defaults");
        assertEquals("10", prefs.getString("when_annouce_bat", null));
        assertEquals("Every 10%", summary("Announce every"));
        assertFalse(checked("Speak during calls"));
    }

    @Test
    public void dataScreen() {
        // A stored "2" is summarised as "Twice".
        prefs.edit().putString("repeat_data", "2").commit();
        open(AppDataSettings.class);
        assertEquals("Twice", summary("Repeat announcement"));
        assertFalse(checked("Follow ringer profile"));
        assertMainSwitch("Data Announcer", "enable_data_tts", "AppConnectivityChangeReceiver");

        choose("Repeat announcement", 2);
        assertEquals("3", prefs.getString("repeat_data", null));
        assertEquals("3 times", summary("Repeat announcement"));
        click("Follow ringer profile");
        assertTrue(prefs.getBoolean("use_profile_modes_data", false));

        click("Reset to defaults");
        assertEquals("1", prefs.getString("repeat_data", null));
        assertEquals("Once", summary("Repeat announcement"));
        assertFalse(checked("Follow ringer profile"));
    }

    @Test
    public void profileScreenShowsAndSavesRingerModes() {
        // Only play_silent is seeded; the other switches show their defaults, with normal mode on
        // and headphones off.
        prefs.edit().putBoolean("play_silent", false).commit();
        open(AppProfilePreference.class);
        assertTrue(checked("Speak in normal mode"));
        assertFalse(checked("Speak in silent mode"));
        assertFalse(checked("Only with headphones"));
        // One click stores false, so vibrate mode starts out on.
        click("Speak in vibrate mode");
        assertFalse(prefs.getBoolean("play_vibrate", true));
        click("Only with headphones");
        assertTrue(prefs.getBoolean("only_on_headphones", false));
    }

    @Test
    public void initialSettingsFromDrawerSwitchCallAndSmsReceivers() {
        // Opened with the launchAct extra set; this screen then holds both the Call and SMS main
        // switches, and each one toggles its own key and receiver.
        open(AppSettingsStarts.class, new Intent(app, AppSettingsStarts.class).putExtra("launchAct", true));
        assertMainSwitch("Call Announcer", "enable_tts_settings", "AppIncomingCallReceiver");
        assertMainSwitch("SMS Announcer", "enable_tts_sms_settings", "AppIncomingSMSReceiver");
    }
}
