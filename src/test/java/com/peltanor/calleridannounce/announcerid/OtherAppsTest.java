/*
 * Robolectric tests cover announcing other apps' notifications: the app picker on AppSettings
 * writes rows to PackageDatabaseHelper, the dashboard's third status page counts the enabled rows,
 * and a notification posted to MyNotificationSer starts NotificationSer, which speaks through
 * TextToSpeech. setUp clears static app state, installs two labelled packages, lists this app's
 * listener as enabled in secure settings, makes US English available and stores the locale a first
 * run would. pickAlpha writes the package rows directly, with only ALPHA enabled. post() runs the
 * chain from listener to spoken text and returns the phrases, or an empty list when the service
 * stops itself.
 */
package com.peltanor.calleridannounce.announcerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.peltanor.calleridannounce.announcerid.annoucer.AppMainScreen;
import com.peltanor.calleridannounce.announcerid.annoucer.AppSettings;
import com.peltanor.calleridannounce.announcerid.database.PackageDatabaseHelper;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;
import com.peltanor.calleridannounce.announcerid.preferences.LocalizedMessages;
import com.peltanor.calleridannounce.announcerid.service.MyNotificationSer;
import com.peltanor.calleridannounce.announcerid.service.NotificationSer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Other apps: the picker on AppSettings, the main screen's count, and announcing notifications. */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {

    /**
     * Package names of the two installed apps; their labels, set in setUp, are what the picker
     * shows and what is spoken.
     */
    private static final String ALPHA = "com.example.alpha", BETA = "com.example.beta";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices(); // the battery step announcer the app's start runs
        // Static state of app classes survives between tests in this JVM.
        ReflectionHelpers.setStaticField(AppSettings2.class, "instance", null);
        ReflectionHelpers.setStaticField(NotificationSer.class, "lastMessage", null);
        install(ALPHA, "Alpha Chat");
        install(BETA, "Beta Mail");
        // A value of package/listener class marks this app's notification listener as enabled; the
        // access test overwrites it with an empty string.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + MyNotificationSer.class.getName());
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("select_locale", "en_US").commit(); // set by the first run
    }

    /**
     * The label goes in nonLocalizedLabel, so the package manager returns it as-is, e.g. "Alpha
     * Chat" for ALPHA.
     */
    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Stores the package rows as the picker does, with only ALPHA switched on. */
    private void pickAlpha() {
        PackageDatabaseHelper db = new PackageDatabaseHelper(app);
        List<ContentValues> rows = new ArrayList<>();
        for (String pkg : new String[] {ALPHA, BETA}) {
            ContentValues row = new ContentValues();
            row.put(PackageDatabaseHelper.PACKAGE_NAME, pkg);
            // Both rows are stored switched off first; updateSingle then sets ALPHA to 1, leaving
            // BETA at 0.
            row.put(PackageDatabaseHelper.PACKAGE_ENABLED, 0);
            rows.add(row);
        }
        db.blukInsert(rows);
        db.updateSingle(ALPHA, 1);
        db.close();
    }

    /** Posts a notification to the listener, runs the service it starts and the engine; returns what was spoken. */
    private List<String> post(String pkg, String title, String text) {
        Notification n = new Notification.Builder(app, "c").setContentTitle(title).setContentText(text).build();
        // Notification from pkg with id 1, carrying this process's uid and user handle.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, 0, n,
                Process.myUserHandle(), System.currentTimeMillis());
        // The listener itself speaks nothing; it must start NotificationSer, as the next assertion
        // checks.
        Robolectric.buildService(MyNotificationSer.class).create().get().onNotificationPosted(sbn);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationSer.class.getName(), started.getComponent().getClassName());
        ServiceController<NotificationSer> ser = Robolectric.buildService(NotificationSer.class, started).create().startCommand(0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A service that decides not to announce stops itself during startCommand, before its
        // engine reports init.
        if (shadowOf(ser.get()).isStoppedBySelf()) {
            ser.destroy(); // what Android does after stopSelf: the engine is shut down before it starts
            return Collections.emptyList();
        }
        // Reporting success lets the service queue its phrases; three seconds of clock then let
        // delayed speech run.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        List<String> spoken = new ArrayList<>(shadowOf(tts).getSpokenTextList());
        // remove(Object) drops only the first empty string, so the compared lists hold just the
        // spoken phrases.
        spoken.remove("");
        return spoken;
    }

    private String enabledCount(AppMainScreen main) {
        ViewPager pager = main.findViewById(R.id.pager_introduction);
        // instantiateItem builds page 2 into a throwaway FrameLayout, so the value is read from a
        // fresh page without scrolling the pager.
        View page = (View) pager.getAdapter().instantiateItem(new FrameLayout(main), 2);
        // Checks that page 2 is the enabled-apps page before its value is read.
        assertEquals(main.getString(R.string.apps_enabled), ((TextView) page.findViewById(R.id.status_text)).getText().toString());
        return ((TextView) page.findViewById(R.id.status_value)).getText().toString();
    }

    @Test
    public void pickerListsInstalledAppsAndSwitchingOneOnEnablesItAndCountsIt() {
        // A device always holds the sticky battery broadcast the status pager reads.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ActivityController<AppMainScreen> mainCtl = Robolectric.buildActivity(AppMainScreen.class).setup();
        AppMainScreen main = mainCtl.get();
        // No rows exist yet, so the count starts at "0".
        assertEquals("0", enabledCount(main));
        // Tile 2 opens AppSettings, where the picker lives.
        main.onItemClicked(2); // the "other apps" tile
        Intent next = shadowOf(main).getNextStartedActivity();
        AppSettings settings = Robolectric.buildActivity(AppSettings.class, next).setup().get();

        PreferenceRows.row(settings.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getView(), "Choose apps").performClick();
        RecyclerView list = PreferenceRows.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                RecyclerView.class, null);
        // The dialog list is measured and laid out by hand at 480 by 800 so that both app rows
        // exist as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        View alphaRow = list.getChildAt(0), betaRow = list.getChildAt(1);
        assertEquals("Alpha Chat", ((TextView) alphaRow.findViewById(R.id.shareapptext)).getText().toString());
        assertEquals("Beta Mail", ((TextView) betaRow.findViewById(R.id.shareapptext)).getText().toString());
        SwitchCompat alphaSwitch = alphaRow.findViewById(R.id.app_added);
        assertFalse(alphaSwitch.isChecked());
        // Switching ALPHA on must write pkg_enable = 1 for it only, as the query below checks.
        alphaSwitch.performClick();

        PackageDatabaseHelper db = new PackageDatabaseHelper(app);
        Cursor c = db.fetchDistAll("pkg_enable = 1", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(ALPHA, c.getString(c.getColumnIndexOrThrow(PackageDatabaseHelper.PACKAGE_NAME)));
        c.close();
        db.close();

        // After a pause and resume, the page reports the one enabled app.
        mainCtl.pause().resume();
        assertEquals("1", enabledCount(main));
    }

    @Test
    public void withoutNotificationAccessTheScreenSendsTheUserToGrantIt() {
        // With no listener enabled, AppSettings starts the system listener settings screen instead
        // of showing any dialog.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        AppSettings settings = Robolectric.setupActivity(AppSettings.class);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(settings).getNextStartedActivity().getAction());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void notificationOfPickedAppIsSpokenWithLabelTitleAndText() {
        pickAlpha();
        List<String> spoken = post(ALPHA, "Lunch at noon", "See you there");
        // The first phrase joins the label, "notification from" and the title; the second ends
        // with the text.
        assertEquals("Alpha Chat notification from Lunch at noon", spoken.get(0));
        assertTrue(spoken.get(1).endsWith("See you there"));
        assertEquals(2, spoken.size());

        // With speak_app_content off, only the first phrase is spoken.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("speak_app_content", false).commit();
        spoken = post(ALPHA, "Dinner", "Private text");
        assertEquals(Collections.singletonList("Alpha Chat notification from Dinner"), spoken);
    }

    @Test
    public void appLeftOffOrGlobalSwitchOffSpeaksNothing() {
        pickAlpha();
        // BETA is stored off, so its notification speaks nothing.
        assertEquals(Collections.emptyList(), post(BETA, "Beta title", "Beta text"));

        // Shown once, the screen stores its switch's default, off, until the switch turns it on.
        AppSettings settings = Robolectric.setupActivity(AppSettings.class);
        assertEquals(Collections.emptyList(), post(ALPHA, "Alpha title", "Alpha text"));
        // Clicking the other-apps row turns the switch on, after which ALPHA's notification is
        // spoken.
        PreferenceRows.row(settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView(),
                app.getString(R.string.other_apps)).performClick();
        assertEquals("Alpha Chat notification from Lunch", post(ALPHA, "Lunch", "At noon").get(0));

        // The global switch off silences even an enabled app.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("global_enable", false).commit();
        assertEquals(Collections.emptyList(), post(ALPHA, "Alpha title", "Alpha text"));
    }

    @Test
    public void repeatsAreSpokenAndSilentModeWithItsSwitchOffSpeaksNothing() {
        pickAlpha();
        // A repeat count of "2" speaks the pair of phrases twice, in order.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("repeat_app_num", "2").commit();
        assertEquals(Arrays.asList("Alpha Chat notification from Lunch", "The message is At noon",
                "Alpha Chat notification from Lunch", "The message is At noon"), post(ALPHA, "Lunch", "At noon"));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Silent ringer mode together with play_silent off speaks nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("play_silent", false).commit();
        assertEquals(Collections.emptyList(), post(ALPHA, "Dinner", "At eight"));
    }

    @Test
    public void notificationWhileSmsIsAnnouncedOrGlobalSwitchOffStartsNoEngine() {
        pickAlpha();
        // While an SMS is being announced, a notification speaks nothing.
        AppSettings2.GetInstance(app).saveSettingsBoolean("annoucer_sms", true);
        TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(Collections.emptyList(), post(ALPHA, "Lunch", "At noon"));
        AppSettings2.GetInstance(app).saveSettingsBoolean("annoucer_sms", false);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("global_enable", false).commit();
        assertEquals(Collections.emptyList(), post(ALPHA, "Lunch", "At noon"));
        // Neither case created a new engine, since the last instance is still the one from before.
        assertSame(before, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void twoNotificationsInOneServiceLifetimeRestoreTheUsersVolume() {
        pickAlpha();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 5 is the user's level; both utterances run inside one service lifetime and the
        // level must be back at 5 after destroy.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ServiceController<NotificationSer> ser = Robolectric.buildService(NotificationSer.class).create();
        List<TextToSpeech> engines = new ArrayList<>();
        for (String text : new String[] {"One", "Two"}) { // the second arrives before the first is spoken
            // Both start commands reach the same service before either engine reports init, and
            // each creates its own engine, collected for init below.
            ser.withIntent(new Intent(app, NotificationSer.class).putExtra("packageName", ALPHA)
                    .putExtra("messagetoplay", text)).startCommand(0, 1);
            engines.add(ShadowTextToSpeech.getLastTextToSpeechInstance());
        }
        for (TextToSpeech tts : engines) shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ser.destroy();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void chosenLanguageGivesItsMiddlePhraseInAFreshProcess() {
        // A fresh process: LocalizedMessages' tables not built yet.
        ReflectionHelpers.setStaticField(LocalizedMessages.class, "instance", null);
        // Clearing both statics makes LocalizedMessages build its tables again, now with German
        // stored as the chosen locale.
        ReflectionHelpers.setStaticField(LocalizedMessages.class, "midMsgMap", null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("select_locale", "de_DE").commit();
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        pickAlpha();
        // With German chosen, the phrase between label and title becomes "Benachrichtigung von".
        assertEquals("Alpha Chat Benachrichtigung von Termin", post(ALPHA, "Termin", "Morgen").get(0));
    }
}
