/*
 * Drives the first-run flow under Robolectric. The splash screen sets the first-launch flag and
 * opens language setup. There a simulated speech engine offers locales, the chosen one is tested
 * and saved, and Done leads to the permission request. Each test starts from a cleared
 * AppSettings2 singleton and an emptied static locale list, so one test's choices cannot carry
 * into the next. The engine reports ready only when engineUp fires its init listener, so any step
 * that needs the language list comes after that call. Started activities and services are read
 * back as recorded intents.
 */
package com.peltanor.calleridannounce.announcerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.peltanor.calleridannounce.announcerid.annoucer.AppCallSettings;
import com.peltanor.calleridannounce.announcerid.annoucer.AppLauncher;
import com.peltanor.calleridannounce.announcerid.annoucer.AppLocaleLanguage;
import com.peltanor.calleridannounce.announcerid.annoucer.AppMainScreen;
import com.peltanor.calleridannounce.announcerid.annoucer.AppPremissionReq;
import com.peltanor.calleridannounce.announcerid.annoucer.AppSmsSettings;
import com.peltanor.calleridannounce.announcerid.annoucer.AppSplashScreen;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;
import com.peltanor.calleridannounce.announcerid.preferences.PermissionChecker;
import com.peltanor.calleridannounce.announcerid.service.LocaleService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

/**
 * First run: splash -> language and theme setup -> permission request -> main screen, the default
 * speech locale of LocaleService, and the permission screen's three targets.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    private Application app;
    private AppSettings2 settings;

    /** AppSettings2 keeps the preferences of the first application it saw: drop it between tests. */
    @Before
    @After
    public void setUp() throws Exception {
        Field settingsInstance = AppSettings2.class.getDeclaredField("instance");
        settingsInstance.setAccessible(true);
        settingsInstance.set(null, null);
        // Robolectric gives each test its own application object, so settings are rebuilt from it
        // here rather than kept in a field across tests.
        app = RuntimeEnvironment.getApplication();
        settings = AppSettings2.GetInstance(app);
        AnnouncerUtils.listItemsEntry.clear(); // static list, kept between tests
        shadowOf(app).clearStartedServices(); // the battery step announcer the app's start runs
    }

    /**
     * Completes initialisation of the most recently created TextToSpeech with SUCCESS. It must run
     * after the activity or service has built its engine, and after addLanguageAvailability, so
     * that the code reacting to init sees those languages.
     */
    private void engineUp() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
    }

    /**
     * Pops the next recorded start intent, so two calls on the same activity return two different
     * starts.
     */
    private Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstRunSetsBothFlagsAndReachesPermissionRequest() {
        // With the settings cleared, creating the splash screen must set the first-launch flag and
        // record a start of the language setup screen.
        Activity splash = Robolectric.setupActivity(AppSplashScreen.class);
        assertTrue(settings.getSettingsBoolean(AppSettings2.PREF_KEY_APP_IST_LAUNCH));
        Intent setup = next(splash);
        assertEquals(AppLocaleLanguage.class.getName(), setup.getComponent().getClassName());

        ActivityController<AppLocaleLanguage> controller =
                Robolectric.buildActivity(AppLocaleLanguage.class, setup).setup();
        AppLocaleLanguage activity = controller.get();
        // These two locales are registered as available before the init callback fires below.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        engineUp();

        // Captured so the end of the test can show that choosing a speech locale leaves the JVM
        // default untouched.
        Locale before = Locale.getDefault();
        // The language list, offered once the engine is up; pick French.
        activity.findViewById(R.id.default_msg).performClick();
        ListView list = shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.langlist);
        assertTrue(list.getAdapter().getCount() > 0);
        int french = 0; // the JVM may list fr_FR_#Latn for fr_FR
        while (!AnnouncerUtils.listItemsValue.get(french).startsWith("fr_FR")) french++;
        shadowOf(list).performItemClick(french);

        // The second theme button stores "Red", which the later app start turns into AppTheme_Red.
        activity.findViewById(R.id.theme_sel2).performClick();
        assertEquals("Red", settings.getSettingsStringDefault("theme_select", null));

        // Testing the locale first asks the engine to check its voice data. Answering with
        // CHECK_VOICE_DATA_PASS lets the activity speak a sample and save the chosen locale.
        activity.findViewById(R.id.testlocale).performClick();
        Intent check = next(activity);
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        assertNotNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertEquals(AnnouncerUtils.listItemsValue.get(french), settings.getSettingsStringDefault("select_locale", null));

        // Verify, back from the engine's installer, Done.
        activity.findViewById(R.id.install_tts).performClick();
        // Pausing and resuming mimics coming back from the engine's installer. The latest dialog's
        // positive button is then Done.
        controller.pause().resume();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the main looper so work queued by Done runs before the next intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppPremissionReq.class.getName(), next(activity).getComponent().getClassName());
        assertTrue(settings.getSettingsBoolean(AppSettings2.PREF_KEY_LANG_SETUP));
        // The start message comes from the French locale's texts, while the next two checks show
        // that neither the default locale nor the app's configuration moved to French.
        assertEquals("Il est", settings.getSettingsStringDefault("start_time_msg", null));
        // The speech locale's texts leave the app's own language as it was.
        assertEquals(before, Locale.getDefault());
        assertEquals("en", app.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // A later start goes straight to the main screen, in the theme chosen.
        AnnouncerUtils.ThemeSelected = 0;
        app.onCreate();
        assertEquals(R.style.AppTheme_Red, AnnouncerUtils.ThemeSelected);
        Activity launcher = Robolectric.setupActivity(AppLauncher.class);
        // Advances the main looper clock by 300 ms so a delayed start posted by the launcher can
        // run before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(AppMainScreen.class.getName(), next(launcher).getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void localeServicePicksDeviceLocaleWhenEngineHasIt() {
        Robolectric.setupActivity(AppSplashScreen.class);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocaleService.class.getName(), service.getComponent().getClassName());

        // The service is built twice from the same intent. With no French voice registered it
        // settles on en_US, and once fr_FR is available it picks the device locale set by the
        // qualifiers.
        Robolectric.buildService(LocaleService.class, service).create().startCommand(0, 1);
        engineUp();
        assertEquals("en_US", settings.getSettingsStringDefault("select_locale", null));

        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        Robolectric.buildService(LocaleService.class, service).create().startCommand(0, 1);
        engineUp();
        assertEquals("fr_FR", settings.getSettingsStringDefault("select_locale", null));
    }

    /**
     * Opens the permission screen, with a ToLaunch extra when one is given, and returns the first
     * intent it starts. That is either a permission request or, when its group is already granted,
     * the target screen.
     */
    private Intent permissionScreen(String toLaunch) {
        Intent intent = new Intent(app, AppPremissionReq.class);
        if (toLaunch != null) intent.putExtra("ToLaunch", toLaunch);
        return next(Robolectric.buildActivity(AppPremissionReq.class, intent).setup().get());
    }

    @Test
    public void permissionScreenAsksItsGroupThenOpensItsTarget() {
        ActivityController<AppPremissionReq> all = Robolectric.buildActivity(AppPremissionReq.class).setup();
        Intent ask = next(all.get());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        assertEquals(Arrays.asList(PermissionChecker.mAllReqPermissions), Arrays.asList(
                ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        // A three-entry zero array is passed, and PERMISSION_GRANTED is 0, so every reported
        // result is a grant and the screen moves on to the main screen.
        all.get().onRequestPermissionsResult(101, PermissionChecker.mAllReqPermissions, new int[3]);
        assertEquals(AppMainScreen.class.getName(), next(all.get()).getComponent().getClassName());

        // Before any grant, CallAnc still leads to a request. Once the call group is granted, the
        // same extra opens AppCallSettings directly.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, permissionScreen("CallAnc").getAction());
        shadowOf(app).grantPermissions(PermissionChecker.mCallReqPermissions);
        assertEquals(AppCallSettings.class.getName(), permissionScreen("CallAnc").getComponent().getClassName());
        // Grants add up, so the SMS group is granted here on top of the call group. With no extra
        // the target falls back to the main screen.
        shadowOf(app).grantPermissions(PermissionChecker.mSMSReqPermissions);
        assertEquals(AppSmsSettings.class.getName(), permissionScreen("SMSANC").getComponent().getClassName());
        assertEquals(AppMainScreen.class.getName(), permissionScreen(null).getComponent().getClassName());
    }
}
