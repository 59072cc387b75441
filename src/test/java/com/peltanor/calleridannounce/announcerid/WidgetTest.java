/*
 * Checks the home-screen widget under Robolectric: how it is drawn from the stored keys and what
 * each tap does. setUp resets the AppSettings2 singleton and creates one AppWidgetProvider widget,
 * whose drawn views are read back through the shadow AppWidgetManager. image() tells which
 * drawable resource an ImageView was set from. tap() clicks a view of the drawn widget and idles
 * the main looper, so the work the click starts has run and the widget is redrawn. The
 * ProviderUpdates shadow lets the app's updates by provider reach the created widget's id.
 */
package com.peltanor.calleridannounce.announcerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.peltanor.calleridannounce.announcerid.annoucer.AppPremissionReq;
import com.peltanor.calleridannounce.announcerid.annoucer.AppSettings;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;
import com.peltanor.calleridannounce.announcerid.preferences.PermissionChecker;
import com.peltanor.calleridannounce.announcerid.service.MyNotificationSer;
import com.peltanor.calleridannounce.announcerid.widget.AppWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Home-screen widget: drawing from the stored keys and the five toggle actions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.ProviderUpdates.class)
public class WidgetTest {

    /** Robolectric lacks the update by provider that the app uses: as the platform, update each of its ids. */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private Application app;
    private SharedPreferences prefs;
    private int widgetId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ReflectionHelpers.setStaticField(AppSettings2.class, "instance", null);
        // createWidget returns the new widget's id; every read and tap in these tests goes through
        // that id only.
        widgetId = shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(AppWidgetProvider.class, R.layout.callannouncer_widget_layout);
    }

    private int image(int viewId) {
        ImageView view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(viewId);
        // Gives the resource id the drawable was created from, so the asserts compare it with
        // R.drawable values.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Taps a click target of the drawn widget. */
    private void tap(int viewId) {
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantPermissions() {
        // Grants every permission in PermissionChecker.mAllReqPermissions, so call and SMS taps
        // toggle instead of opening the permission screen.
        shadowOf(app).grantPermissions(PermissionChecker.mAllReqPermissions);
    }

    private String nextScreen(String extra) {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Returns the next started activity's class name, plus ":" and the named string extra when
        // one is given; for example, AppPremissionReq with ToLaunch "CallAnc".
        return next.getComponent().getClassName() + (extra == null ? "" : ":" + next.getStringExtra(extra));
    }

    @Test
    public void updateDrawsTheStoredStates() {
        grantPermissions();
        // Call is off and time is on; global_enable stays unset, and the widget draws it as on.
        prefs.edit().putBoolean("enable_tts_settings", false).putBoolean("enable_time_tts", true).commit();
        AnnouncerUtils.updateWidgets(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.callannouncer_ic_switch_on_wid, image(R.id.wgt_caller_pref_image5));
        assertEquals(R.drawable.widget_callannounce_dis, image(R.id.wgt_caller_pref_image1));
        assertEquals(R.drawable.off_state, image(R.id.wgt_caller_state));
        assertEquals(R.drawable.widget_smsannounce, image(R.id.wgt_caller_pref_image2));
        assertEquals(R.drawable.widget_timeannounce, image(R.id.wgt_caller_pref_image3));
        assertEquals(R.drawable.on_state, image(R.id.wgt_time_state));

        // With global off, the master switch is drawn off and the SMS and time icons as disabled.
        prefs.edit().putBoolean("global_enable", false).commit();
        AnnouncerUtils.updateWidgets(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.callannouncer_ic_switch_off_wid, image(R.id.wgt_caller_pref_image5));
        assertEquals(R.drawable.widget_smsannounce_disabled, image(R.id.wgt_caller_pref_image2));
        assertEquals(R.drawable.widget_timeannounce_disabled, image(R.id.wgt_caller_pref_image3));
    }

    @Test
    public void globalActionTogglesAllAndBlocksFeatureTapsWhileOff() {
        grantPermissions();
        // From unset, the first tap on the launch-app target stores global_enable false.
        tap(R.id.wgt_launch_app);
        assertFalse(prefs.getBoolean("global_enable", true));
        assertEquals(R.drawable.callannouncer_ic_switch_off_wid, image(R.id.wgt_caller_pref_image5));
        assertEquals(R.drawable.widget_callannounce_dis, image(R.id.wgt_caller_pref_image1));

        // While global is off, a feature tap writes no key and shows the enable_app_global toast.
        tap(R.id.wgt_caller_pref);
        assertFalse(prefs.contains("enable_tts_settings"));
        assertEquals(app.getString(R.string.enable_app_global), ShadowToast.getTextOfLatestToast());

        tap(R.id.wgt_launch_app);
        assertTrue(prefs.getBoolean("global_enable", false));
        assertEquals(R.drawable.callannouncer_ic_switch_on_wid, image(R.id.wgt_caller_pref_image5));
        assertEquals(R.drawable.widget_callannounce, image(R.id.wgt_caller_pref_image1));
    }

    @Test
    public void callAndSmsActionsAskPermissionsOrToggle() {
        // Without permissions each tap opens AppPremissionReq with a ToLaunch extra naming the
        // feature, and stores no key.
        tap(R.id.wgt_caller_pref);
        assertEquals(AppPremissionReq.class.getName() + ":CallAnc", nextScreen("ToLaunch"));
        tap(R.id.wgt_sms_pref);
        assertEquals(AppPremissionReq.class.getName() + ":SMSANC", nextScreen("ToLaunch"));
        assertFalse(prefs.contains("enable_tts_settings") || prefs.contains("enable_tts_sms_settings"));

        grantPermissions();
        // With permissions the first tap stores false, so an unset call or SMS key counts as on.
        tap(R.id.wgt_caller_pref);
        assertFalse(prefs.getBoolean("enable_tts_settings", true));
        assertEquals(R.drawable.off_state, image(R.id.wgt_caller_state));
        tap(R.id.wgt_sms_pref);
        assertFalse(prefs.getBoolean("enable_tts_sms_settings", true));
        assertEquals(R.drawable.widget_smsannounce_disabled, image(R.id.wgt_caller_pref_image2));
        tap(R.id.wgt_sms_pref);
        assertTrue(prefs.getBoolean("enable_tts_sms_settings", false));
        assertEquals(R.drawable.on_state, image(R.id.wgt_sms_state));
    }

    @Test
    public void timeActionTogglesKeyAndAlarm() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The widget shows time off on a fresh install, so the first tap turns it on.
        assertEquals(R.drawable.widget_timeannounce_disabled, image(R.id.wgt_caller_pref_image3));
        // The first tap stores true and schedules a repeating alarm at the default interval, 10 *
        // 60 * 1000 = 600000 ms.
        tap(R.id.wgt_time_pref);
        assertTrue(prefs.getBoolean("enable_time_tts", false));
        assertEquals(R.drawable.widget_timeannounce, image(R.id.wgt_caller_pref_image3));
        assertEquals(10 * 60 * 1000, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());

        tap(R.id.wgt_time_pref);
        // Turning time off leaves no alarm scheduled.
        assertFalse(prefs.getBoolean("enable_time_tts", true));
        assertEquals(R.drawable.off_state, image(R.id.wgt_time_state));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        prefs.edit().putString("when_annouce", "7200000").commit(); // every 2 hours: from the next hour on
        tap(R.id.wgt_time_pref);
        // The stored "7200000" equals 2 * 60 * 60 * 1000, the interval the alarm gets, and the
        // first trigger is later than now.
        assertEquals(2 * 60 * 60 * 1000, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());
        assertTrue(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis());
    }

    @Test
    public void otherAppsActionNeedsNotificationAccessThenToggles() {
        // Without notification access the tap opens AppSettings and stores nothing.
        tap(R.id.wgt_all_app);
        assertEquals(AppSettings.class.getName(), nextScreen(null));
        assertFalse(prefs.contains("enable_app_tts"));

        // Grants access by listing MyNotificationSer in the secure setting where the platform
        // keeps enabled notification listeners.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, MyNotificationSer.class).flattenToString());
        // Access alone does not switch the feature on; the icon is still drawn disabled until a
        // tap.
        assertEquals(R.drawable.widget_appannounce_dis, image(R.id.wgt_caller_pref_image4));
        tap(R.id.wgt_all_app);
        assertTrue(prefs.getBoolean("enable_app_tts", false));
        assertEquals(R.drawable.widget_appannounce, image(R.id.wgt_caller_pref_image4));
        assertEquals(R.drawable.on_state, image(R.id.wgt_app_state));
    }
}
