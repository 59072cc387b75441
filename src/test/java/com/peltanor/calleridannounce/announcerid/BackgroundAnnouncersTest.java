/*
 * Tests each announcer end to end by sending the broadcast or intent Android would deliver and
 * checking what reaches the speech engine. The usual path is broadcast, then idle(0) to deliver
 * it, then run(), which drains the queue of started services. run() keeps each service's
 * controller in running, so a later start reaches the same instance, and returns the text each new
 * engine spoke. setUp clears static state, pins the clock and the speech locale, and registers a
 * contacts provider that knows one number; alarm() also pins TimeAnnouncementSer's own calendar
 * after each start. Other tests check volumes, sensor listeners, the package table, alarms and
 * notifications instead of speech.
 */
package com.peltanor.calleridannounce.announcerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;
import android.view.View;

import com.peltanor.calleridannounce.announcerid.annoucer.AppBatSettings;
import com.peltanor.calleridannounce.announcerid.annoucer.AppSplashScreen;
import com.peltanor.calleridannounce.announcerid.annoucer.AppTtsSettings;
import com.peltanor.calleridannounce.announcerid.database.PackageDatabaseHelper;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;
import com.peltanor.calleridannounce.announcerid.receivers.AppClockReciever;
import com.peltanor.calleridannounce.announcerid.receivers.AppIncomingCallReceiver;
import com.peltanor.calleridannounce.announcerid.receivers.AppPackageBroadcastReciever;
import com.peltanor.calleridannounce.announcerid.service.BatterySer;
import com.peltanor.calleridannounce.announcerid.service.BatteryStepChargeSer;
import com.peltanor.calleridannounce.announcerid.service.CallAnnoucerSMSSer;
import com.peltanor.calleridannounce.announcerid.service.IncomingCallSer;
import com.peltanor.calleridannounce.announcerid.service.InternetService;
import com.peltanor.calleridannounce.announcerid.service.TimeAnnouncementSer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Background announcers, each from the broadcast Android delivers to what the engine is asked to
 * say. The host plays Android's part: it runs every service the app starts (a running one gets
 * the next command), destroys a service that stopped itself and brings up each new engine
 * (Robolectric's engine then reports each utterance done). The clock reads 14:05.
 */
@RunWith(RobolectricTestRunner.class)
// the receivers' System.currentTimeMillis reads the host clock once instrumented
@Config(instrumentedPackages = "com.peltanor.calleridannounce.announcerid.receivers",
        shadows = BackgroundAnnouncersTest.Engine.class)
public class BackgroundAnnouncersTest {

    /**
     * Like a real engine, a shut-down one reports no more utterances (Robolectric's still does).
     * While fails is set, it reports each utterance failed instead of done.
     */
    @Implements(TextToSpeech.class)
    public static class Engine extends ShadowTextToSpeech {
        /**
         * The engine this shadow stands behind, needed so shutdown can clear its progress
         * listener.
         */
        @RealObject private TextToSpeech real;
        /**
         * Static so a test can switch it on before the service creates its engine; setUp turns it
         * off again.
         */
        static boolean fails;

        @Implementation
        @Override
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            // Calls with no utterance id are never failed, since no progress callback could name
            // them; they take the normal path.
            if (!fails || utteranceId == null) return super.speak(text, queueMode, params, utteranceId);
            UtteranceProgressListener l = getUtteranceProgressListener();
            // Posted, not called, so the error arrives after speak returns, as from a real engine;
            // the next main-looper idle delivers it.
            new Handler(Looper.getMainLooper()).post(() -> l.onError(utteranceId));
            return TextToSpeech.ERROR;
        }

        @Implementation
        @Override
        protected void shutdown() {
            super.shutdown();
            // Clearing the listener after shutdown keeps Robolectric's queued done callbacks from
            // reaching a service whose engine is gone.
            real.setOnUtteranceProgressListener(null);
        }
    }

    /** The contacts provider, answering PhoneLookup for one contact. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * PhoneLookup puts the number last in the URI, so only the one known number gets a row and
         * every other number gets an empty cursor, which sends the call service to its digit
         * fallback.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection);
            // The row has two values, which must match the number of columns the app asks for, or
            // MatrixCursor rejects it.
            if ("555-0101".equals(uri.getLastPathSegment())) c.addRow(new Object[] {"Ann Lee", 1});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class while that service is alive; an entry is removed when the
     * service stops itself, so the next start builds a fresh instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private SharedPreferences prefs;
    private long now;
    /**
     * Runs after each start command in run(). It does nothing by default, and alarm() replaces it
     * for the rest of that test.
     */
    private Runnable afterStart = () -> { };

    @Before
    public void setUp() throws Exception {
        // Static state of app classes outlives a test: the settings singleton holds the last
        // test's preferences, the call receiver its last phone state, the call service its count.
        field(AppSettings2.class, "instance").set(null, null);
        // Set to an empty state so the first ringing broadcast in each test is treated as a
        // change.
        field(AppIncomingCallReceiver.class, "lastCallState").set(null, "");
        // Cleared so the step announcer does not reuse an engine from an earlier test.
        field(BatteryStepChargeSer.class, "tts").set(null, null);
        IncomingCallSer.mServiceCount = 0;
        Engine.fails = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit, not apply, so the services read the locale as soon as they start.
        prefs.edit().putString("select_locale", "en_US").commit();
        // Without this the shadow engine reports the chosen language as unavailable, which is the
        // case the notice test creates with reset().
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Today at 14:05; the seconds and milliseconds stay as the JVM clock had them, which no
        // check here depends on.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 14);
        c.set(Calendar.MINUTE, 5);
        now = c.getTimeInMillis();
        // Sets Robolectric's clock; code that reads the JVM clock through Calendar still sees the
        // real time, which is why alarm() patches that.
        SystemClock.setCurrentTimeMillis(now);
        // Application.onCreate has already queued the battery step service, because its switch
        // defaults to on; dropping it keeps run() from speaking it in every test.
        shadowOf(app).clearStartedServices(); // the app's start, run on its own in the battery step test
    }

    private static Field field(Class<?> cls, String name) throws ReflectiveOperationException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void idle(int seconds) {
        // Runs every main-looper task due within that many seconds; idle(0) runs only what is due
        // now, such as a broadcast just sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the services the app started; returns what their new engines said. */
    private String run() throws Exception {
        StringBuilder said = new StringBuilder();
        Intent i;
        // The queue is read again on each pass, so a service started by another one during this
        // run is also handled.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            // Kept so the code can tell whether this start made a new engine.
            TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
            ServiceController<? extends Service> c = running.get(cls);
            // First start: build and create the service. Later starts hand the new intent to the
            // live instance, as Android does. Every command uses start id 1.
            running.put(cls, (c == null ? Robolectric.buildService(cls, i).create() : c.withIntent(i)).startCommand(0, 1));
            // Runs before the engine comes up, so a patch lands before the service speaks.
            afterStart.run();
            // Checked here for services that stop inside onStartCommand without making an engine,
            // such as when the global switch is off.
            stopIfAsked(cls);
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // Skipped when this start made no engine, or when its engine was already shut down; a
            // shut-down engine never comes up, so it can say nothing.
            if (tts == before || shadowOf(tts).isShutdown()) continue;
            // Plays the engine coming up. Five seconds of idling then lets delayed speech, done
            // callbacks and stopSelf all run.
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            idle(5);
            said.append(' ').append(said(tts));
            // Checked again because services stop only once their utterance is reported done.
            stopIfAsked(cls);
        }
        // Extra spaces are collapsed and the ends trimmed, so a start that said nothing adds
        // nothing: " " plus "" plus " Data on" gives "Data on".
        return said.toString().replaceAll(" +", " ").trim();
    }

    /** What the engine was asked to say, empty flushes left out. */
    private static String said(TextToSpeech tts) {
        // Flushes show up as empty strings; the collapsed spaces hide them.
        return String.join(" ", shadowOf(tts).getSpokenTextList()).replaceAll(" +", " ").trim();
    }

    private static String lastEngineSaid() {
        // For speech that comes after run() returns, from the engine made most recently.
        return said(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private void stopIfAsked(Class<?> cls) {
        ServiceController<? extends Service> c = running.get(cls);
        // onDestroy runs only for services that called stopSelf, as on a device; a service still
        // running keeps its controller.
        if (c != null && shadowOf(c.get()).isStoppedBySelf()) running.remove(cls).destroy();
    }

    private String send(Intent intent) throws Exception {
        // The broadcast is only queued; idle(0) delivers it to the manifest receivers, and run()
        // then handles whatever they started.
        app.sendBroadcast(intent);
        idle(0);
        return run();
    }

    private String phone(String state, String number) throws Exception {
        return send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /** An SMS-DELIVER PDU from 5550199 with a UCS-2 text. */
    private String sms(String text) throws Exception {
        // Two bytes per character, so "Running late" (12 characters) is 24 bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The head's last byte is the body length in hex, "18" for those 24 bytes.
        byte[] head = HexFormat.of().parseHex("00040781550591F9000862101000000000" + String.format("%02X", body.length));
        byte[] pdu = new byte[head.length + body.length];
        System.arraycopy(head, 0, pdu, 0, head.length);
        System.arraycopy(body, 0, pdu, head.length, body.length);
        // The receiver forwards these extras as they are, so the service decodes them just like a
        // real delivery.
        return send(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp"));
    }

    private String alarm() throws Exception {
        // TimeAnnouncementSer keeps a static Calendar filled from the JVM clock; resetting it to
        // now makes it announce 14:05.
        afterStart = () -> { try { // the service read the JVM clock through Calendar
            Calendar c = (Calendar) field(TimeAnnouncementSer.class, "calendar").get(null);
            // Skipped while the service has made no calendar yet, for example when it stopped
            // before reading the time.
            if (c != null) c.setTimeInMillis(now);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); } };
        return send(new Intent(app, AppClockReciever.class));
    }

    private void battery(int level) {
        // Sticky, so a service reading the current battery state later still gets it. With a scale
        // of 100 the level reads straight as a percent: 50 gives "50 percent".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
    }

    @Test
    public void incomingCallSpeaksContactNameOrDigits() throws Exception {
        // The known number is spoken by its contact name, lower-cased.
        assertEquals("Call from ann lee", phone(TelephonyManager.EXTRA_STATE_RINGING, "555-0101"));
        // Going idle between calls means the next ring counts as a new call.
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        // An unknown number is read digit by digit, with the dash dropped.
        assertEquals("Call from 5 5 5 0 1 9 9", phone(TelephonyManager.EXTRA_STATE_RINGING, "555-0199"));
    }

    @Test
    public void smsSpeaksSenderDigitsAndTextAfterItsOwnDelay() throws Exception {
        // Message content is off by default, so only the sender is said.
        assertEquals("Message from 5 5 5 0 1 9 9", sms("Running late"));
        // Content on, with the announcement delayed by 6000 ms.
        prefs.edit().putBoolean("speak_sms_content", true).putString("start_interval_sms", "6000").commit();
        // Empty because run() idles only 5 seconds, which is before the 6-second delay ends.
        assertEquals("", sms("Running late"));
        // Two more seconds bring it to 7, past the delay, and the same engine speaks.
        idle(2);
        // The text follows "The message is", lower-cased.
        assertEquals("Message from 5 5 5 0 1 9 9 The message is running late", lastEngineSaid());
    }

    @Test
    public void callServicePutsBackOnlyTheVolumesItChanged() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 6, 0);
        // With headphones required and none connected, the call is not announced.
        prefs.edit().putBoolean("only_on_headphones", true).commit();
        assertEquals("", phone(TelephonyManager.EXTRA_STATE_RINGING, "555-0101"));
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Nothing was spoken, so the music volume was never saved or changed and stays at 5.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC)); // unspoken: never read, left alone

        // Low volume on, two rounds, 10000 ms apart.
        prefs.edit().putBoolean("only_on_headphones", false).putBoolean("low_tts_volume", true)
                .putString("repeat_num", "2").putString("middle_interval", "10000").commit();
        assertEquals("Call from ann lee", phone(TelephonyManager.EXTRA_STATE_RINGING, "555-0101"));
        // The ring volume goes from 6 to 3 while the name is spoken.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING)); // halved while speaking
        // Answering the call before the second round is due.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        idle(10); // when the second round was due
        // The engine made when the repeat was due said nothing, because the call was answered.
        assertEquals("", lastEngineSaid()); // answered: no repeat on the engine made then
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        // The ring volume is back at its old 6.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void smsAnnouncerStopsOnceDoneOrSilentRestoringVolumeAndFlipSensor() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer must exist for the SMS service to register its flip listener, so the
        // check that it is removed means something.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        assertEquals("Message from 5 5 5 0 1 9 9", sms("Hi"));
        // The service stopped itself after its utterance was done.
        assertFalse(running.containsKey(CallAnnoucerSMSSer.class));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        // Contacts-only mode: the sender matches no contact, so nothing is said.
        prefs.edit().putBoolean("alert_contacts_numbers_sum", true).commit(); // the sender is no contact
        assertEquals("", sms("Hi"));
        assertFalse(running.containsKey(CallAnnoucerSMSSer.class));
        // Playing in silent mode is turned off, and the ringer is then set to silent.
        prefs.edit().putBoolean("alert_contacts_numbers_sum", false).putBoolean("play_silent", false).commit();
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals("", sms("Hi"));
        assertFalse(running.containsKey(CallAnnoucerSMSSer.class));
        // Music is still 5 after a message that was not spoken.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void alarmSpeaksTheTimeInTheChosenLanguage() throws Exception {
        // 14:05 in the English 12-hour form, with hour and minute as plain numbers.
        assertEquals("2 5 PM", alarm());
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        // German is made available, and the 24-hour form is chosen.
        prefs.edit().putString("select_locale", "de_DE").putBoolean("time_format_ann", true).commit();
        assertEquals("14 Uhr 5 Minuten", alarm());
        prefs.edit().putBoolean("use_profile_modes", true).commit(); // follows the ringer profile
        // Profile mode with a normal ringer still speaks.
        assertEquals("14 Uhr 5 Minuten", alarm());
        prefs.edit().putBoolean("play_Normal", false).commit();
        // Turning off speech for the normal ringer mode silences it.
        assertEquals("", alarm());
    }

    @Test
    public void chargerAndLowBatterySpeakStoredPhrasesWithPercentage() throws Exception {
        // The stored phrases are copied from string resources, as the settings screen would save
        // them.
        prefs.edit().putString("chg_con_ac", app.getString(R.string.charging_ac))
                .putString("bat_low", app.getString(R.string.low_battery)).commit();
        battery(50);
        // The charger phrase is followed by the level from the sticky broadcast: 50.
        assertEquals("Charging from the power outlet. Battery level is 50 percent.", send(new Intent(Intent.ACTION_POWER_CONNECTED)));
        // The low-battery announcement is the stored phrase alone.
        assertEquals(app.getString(R.string.low_battery), send(new Intent(Intent.ACTION_BATTERY_LOW)));
    }

    @Test
    public void stepAnnouncerRunsFromTheAppStartAndItsSwitch() throws Exception {
        battery(30);
        // Runs the app's start again, which queues the step service because its switch defaults to
        // on.
        app.onCreate(); // a fresh process
        assertEquals("Battery level is 30 percent.", run());
        battery(20);
        idle(2);
        // The same engine announces the drop from 30 to 20.
        assertEquals("Battery level is 30 percent. Battery level is 20 percent.", lastEngineSaid());

        battery(50);
        idle(2); // said by the running announcer before the switch is touched
        Activity screen = Robolectric.setupActivity(AppBatSettings.class);
        // The switch's click handler sits on the row, which is the checkbox's parent.
        View batterySwitch = (View) screen.findViewById(android.R.id.checkbox).getParent();
        for (int round = 0; round < 2; round++) { // off and on twice: the second start needs a new engine
            batterySwitch.performClick();
            // Turning the switch off stops the service and says nothing.
            assertEquals("", run());
            assertFalse(running.containsKey(BatteryStepChargeSer.class));
            batterySwitch.performClick();
            // Turning it back on announces the current 50 on a new engine.
            assertEquals("Battery level is 50 percent.", run());
        }
        battery(45);
        battery(40);
        idle(2);
        // 45 is not announced and 40 is, both on the engine from the last switch-on.
        assertEquals("Battery level is 50 percent. Battery level is 40 percent.", lastEngineSaid());
    }

    @Test
    public void stepAnnouncerPutsBackTheMusicVolumeItFound() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        battery(30);
        // Started directly, with no extra, unlike the app start.
        app.startService(new Intent(app, BatteryStepChargeSer.class));
        assertEquals("Battery level is 30 percent.", run()); // the step at 1 s, the settings load at 3 s
        // Destroyed by hand, because the step service keeps running.
        running.remove(BatteryStepChargeSer.class).destroy();
        // Destroying the service brings the music volume back to the 4 it found.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void globalSwitchOffStopsDataAndTimeAnnouncersWithoutAnEngine() {
        prefs.edit().putBoolean("global_enable", false).commit();
        for (Class<? extends Service> cls : List.of(InternetService.class, TimeAnnouncementSer.class)) {
            TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // A single start command is enough for the service to stop itself with the switch off.
            Service s = Robolectric.buildService(cls, new Intent(app, cls)).create().startCommand(0, 1).get();
            assertTrue(shadowOf(s).isStoppedBySelf());
            // The same instance as before means no engine was created.
            assertSame(before, ShadowTextToSpeech.getLastTextToSpeechInstance());
        }
    }

    @Test
    public void secondStartBeforeTheFirstIsSaidShutsTheFirstEngineDown() {
        prefs.edit().putString("bat_low", "Battery low").putString("data_on", "Data on").commit();
        for (Class<? extends Service> cls : List.of(BatterySer.class, InternetService.class)) {
            // Both classes get the same intent; BatterySer reads the low-battery extra.
            Intent i = new Intent(app, cls).putExtra(BatterySer.BATTERY_ACT, BatterySer.LOW_BATTERY);
            ServiceController<? extends Service> c = Robolectric.buildService(cls, i).create().startCommand(0, 1);
            TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // The second start arrives before the first engine has come up.
            c.startCommand(0, 2);
            TextToSpeech second = ShadowTextToSpeech.getLastTextToSpeechInstance();
            for (TextToSpeech t : List.of(first, second)) { // an engine shut down never comes up
                // Only live engines are brought up, matching what run() does.
                if (!shadowOf(t).isShutdown()) shadowOf(t).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            idle(5);
            assertTrue(shadowOf(first).isShutdown());
            // Only the second engine says the phrase.
            assertEquals(cls == BatterySer.class ? "Battery low" : "Data on", said(second));
            // Destroyed so the next class starts clean.
            c.destroy();
        }
    }

    @Test
    public void dataAnnouncerStopsWhenTheEngineFailsItsUtterance() throws Exception {
        Engine.fails = true;
        prefs.edit().putString("data_on", "Data on").commit();
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // After the error callback the service stopped itself and run() removed it.
        assertFalse(running.containsKey(InternetService.class));
    }

    @Test
    public void connectivityChangeSpeaksDataOnOrOff() throws Exception {
        prefs.edit().putString("data_on", "Data on").putString("data_off", "Data off").commit();
        // Robolectric's default active network counts as connected, so "Data on" is said.
        assertEquals("Data on", send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        // With no active network, the next change announces "Data off".
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("Data off", send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void packageAddedUpdatedAndRemovedUpdateTheTable() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notes";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // A styled label is stored as the plain text "Notes".
        info.applicationInfo.nonLocalizedLabel = new android.text.SpannableString("Notes"); // a styled label
        shadowOf(app.getPackageManager()).installPackage(info);
        // protected broadcasts, handed to the receiver as the system would
        new AppPackageBroadcastReciever().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        run();
        // The new package gets a row with its flag off.
        assertEquals("com.example.notes Notes 0;", rows());
        // Marks the app as picked, the same write a picker switch makes.
        new PackageDatabaseHelper(app).updateSingle("com.example.notes", 1); // switched on in the picker
        // an update: removed and added flagged as replacing, then replaced
        for (String action : new String[] {Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED})
            new AppPackageBroadcastReciever().onReceive(app, new Intent(action, Uri.parse("package:com.example.notes")).putExtra(Intent.EXTRA_REPLACING, true));
        run();
        // A replace keeps both the row and its flag of 1.
        assertEquals("com.example.notes Notes 1;", rows());
        new AppPackageBroadcastReciever().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
        run();
        // A plain removal deletes the row.
        assertEquals("", rows());
    }

    private String rows() {
        StringBuilder s = new StringBuilder();
        try (Cursor c = new PackageDatabaseHelper(app).getAllApps()) {
            // Reads the table through the same helper the app uses, one "name label flag;" entry
            // per row.
            while (c.moveToNext()) s.append(c.getString(c.getColumnIndexOrThrow("pkg_name"))).append(' ')
                    .append(c.getString(c.getColumnIndexOrThrow("pkg_label"))).append(' ')
                    .append(c.getInt(c.getColumnIndexOrThrow("pkg_enable"))).append(';');
        }
        return s.toString();
    }

    @Test
    public void bootSetsTheTimeAlarmAgainOnlyWhenTimeAnnouncerIsOn() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With the time announcer off, booting sets no alarm.
        assertNull(alarms.peekNextScheduledAlarm());
        prefs.edit().putBoolean("enable_time_tts", true).commit();
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The default interval is 10 minutes.
        assertEquals(10 * 60 * 1000, alarm.interval);
        // Firing the alarm's intent has to start TimeAnnouncementSer.
        alarm.operation.send();
        idle(0);
        assertEquals(TimeAnnouncementSer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootSetsTheTwoHourTimeAlarmFromTheNextHourOn() throws Exception {
        prefs.edit().putBoolean("enable_time_tts", true).putString("when_annouce", "7200000").commit();
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(2 * 60 * 60 * 1000, alarm.interval);
        // The first trigger is in the future, not at boot.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
    }

    @Test
    public void unavailableTtsLanguagePostsNoticeOpeningSplashWhileItsSwitchIsOn() throws Exception {
        // The engine now offers no language at all.
        ShadowTextToSpeech.reset(); // the engine offers no language
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        phone(TelephonyManager.EXTRA_STATE_RINGING, "555-0199");
        // With the notice switch off, notification 11 is not posted.
        assertNull(shadowOf(nm).getNotification(11));
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);

        AppTtsSettings screen = Robolectric.setupActivity(AppTtsSettings.class);
        // Turns on the language notice switch in the sound settings screen.
        PreferenceRows.row(screen.getSupportFragmentManager().findFragmentByTag("AudioSettings").getView(),
                app.getString(R.string.lang_notice)).performClick();
        phone(TelephonyManager.EXTRA_STATE_RINGING, "555-0199");
        // The notice opens the splash screen, which restarts the language setup.
        shadowOf(nm).getNotification(11).contentIntent.send();
        idle(0);
        assertEquals(AppSplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void globalSwitchOffOrQuietHoursSilenceTheAnnouncers() throws Exception {
        prefs.edit().putString("data_on", "Data on").putString("chg_con_ac", "Charging").commit();
        battery(50);
        prefs.edit().putBoolean("global_enable", false).commit();
        // With the global switch off, all five announcers stay silent.
        assertEquals("", phone(TelephonyManager.EXTRA_STATE_RINGING, "555-0101") + sms("Hi") + alarm()
                + send(new Intent(Intent.ACTION_POWER_CONNECTED)) + send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        // quiet hours 14:00-14:30: the sound settings' for call and SMS, the time screen's for the rest
        prefs.edit().putBoolean("global_enable", true).putBoolean("silent_hrs_audioa", true).putString("start_hrs_ad", "14:00")
                .putString("end_hrs_ad", "14:30").putBoolean("silent_hrs", true).putString("start_hrs", "14:00")
                .putString("end_hrs", "14:30").commit();
        // 14:05 falls inside 14:00 to 14:30, so all five stay silent again.
        assertEquals("", phone(TelephonyManager.EXTRA_STATE_RINGING, "555-0101") + sms("Hi") + alarm()
                + send(new Intent(Intent.ACTION_POWER_CONNECTED)) + send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }
}
