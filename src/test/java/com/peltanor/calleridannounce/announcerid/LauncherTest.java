/*
 * Checks which screen AppLauncher hands on to, based on two stored flags. Each nextScreen call
 * builds a fresh launcher, lets its delayed start run and returns the class it opened. Only the
 * saved flags change between calls. The sequence shows that the first-launch flag alone still
 * leads to the splash screen and both are needed for the main screen.
 */
package com.peltanor.calleridannounce.announcerid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.peltanor.calleridannounce.announcerid.annoucer.AppLauncher;
import com.peltanor.calleridannounce.announcerid.annoucer.AppMainScreen;
import com.peltanor.calleridannounce.announcerid.annoucer.AppSplashScreen;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The launcher hands on to the first-run screen until both first-run flags are set, then to the
 * main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** AppSettings2 keeps the preferences of the first application it saw: drop them. */
    @Before
    public void freshSettings() throws Exception {
        // The field is cleared by reflection before each test so GetInstance builds settings on
        // the current application.
        Field instance = AppSettings2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private String nextScreen() {
        Activity launcher = Robolectric.setupActivity(AppLauncher.class);
        // Advances the main looper clock by 300 ms so a start the launcher posts with a delay is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void freshInstallGoesToFirstRunAndLaterStartsToMainScreen() {
        assertEquals(AppSplashScreen.class.getName(), nextScreen());

        AppSettings2 settings = AppSettings2.GetInstance(RuntimeEnvironment.getApplication());
        // Flags are saved one at a time between launches to show which step the handoff depends
        // on.
        settings.saveSettingsBoolean(AppSettings2.PREF_KEY_APP_IST_LAUNCH, true);
        assertEquals(AppSplashScreen.class.getName(), nextScreen());
        settings.saveSettingsBoolean(AppSettings2.PREF_KEY_LANG_SETUP, true);
        assertEquals(AppMainScreen.class.getName(), nextScreen());
    }
}
