/*
 * Robolectric tests drive the dashboard activity and the screens, dialogs and drawer rows it
 * opens, and check the status pager, the global switch, themes, the first-run language dialogs and
 * the default announcement texts written once the speech engine starts. Before each test,
 * freshSettings clears the settings singleton, applies the stored theme and posts a sticky battery
 * broadcast at 45 of 100. main() then builds the dashboard, optionally with the first-run dialogs
 * already marked done, and drains the main looper. The helpers texts, shownDialog, ok and started
 * read what a screen shows, which dialog is up, and which activity it launched.
 */
package com.peltanor.calleridannounce.announcerid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltanor.calleridannounce.announcerid.annoucer.*;
import com.peltanor.calleridannounce.announcerid.appintro.AppIntro;
import com.peltanor.calleridannounce.announcerid.appintro.FinalSlide;
import com.peltanor.calleridannounce.announcerid.helpers.LocaleHelper;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;
import com.peltanor.calleridannounce.announcerid.preferences.PermissionChecker;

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
import java.util.Locale;

/**
 * The tall screen qualifier lets the grid lay out all eleven tiles as children at once, which the
 * tests reach by position with getChildAt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1400dp")
public class MainScreenTest {
    private Application app;
    /**
     * Settings store bound to this test's application, rebuilt in freshSettings; tests read and
     * write preferences through it with explicit defaults.
     */
    private AppSettings2 store;

    @Before
    public void freshSettings() throws Exception {
        Field f = AppSettings2.class.getDeclaredField("instance"); // the singleton outlives Robolectric's reset
        f.setAccessible(true);
        // Nulling the static instance makes GetInstance below build a new store for the current
        // application instead of returning the one from an earlier test.
        f.set(null, null);
        app = RuntimeEnvironment.getApplication();
        store = AppSettings2.GetInstance(app);
        AnnouncerUtils.selectTheme(app);
        // The status pager reads this sticky broadcast; level 45 over scale 100 is why the
        // dashboard test expects its first page to start with "45%".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
    }

    /** Starts the dashboard; unless firstRun, the first-run language dialogs are already done. */
    private ActivityController<AppMainScreen> main(boolean firstRun) {
        // Clearing both flags skips the first-run language dialog and the speech language prompt
        // that follows it; tests that pass true see those dialogs.
        if (!firstRun) {
            store.saveSettingsBoolean("check_lang", false);
            store.saveSettingsBoolean("change_lang_1st", false);
        }
        // setup() carries the activity through create, start and resume, and the idle that follows
        // runs whatever those steps posted to the main looper.
        ActivityController<AppMainScreen> c = Robolectric.buildActivity(AppMainScreen.class).setup();
        idle();
        return c;
    }

    private static void idle() {
        // Runs every task already queued on the main looper without moving the clock forward;
        // delayed work needs idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Concatenates, depth first, the text of every TextView under v, each followed by "|"; a page
     * holding "45%" and then a label "X" yields "45%|X|", so tests can match text in order with
     * startsWith or contains.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /**
     * Fails the test unless a dialog was created and is still showing, so callers can inspect it
     * directly.
     */
    private static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        return d;
    }

    private static void ok(Dialog d) {
        // button1 is the positive button of an alert dialog; idling afterwards lets any activity
        // start or dialog the click posts take effect.
        d.findViewById(android.R.id.button1).performClick();
        idle();
    }

    /**
     * Takes the next queued start from the activity, so each call consumes one intent; null means
     * the click started nothing.
     */
    private static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void dashboardShowsTilesStatusAndSwitchAndEachTileOpensItsScreenOrDialog() {
        AppMainScreen a = main(false).get();
        RecyclerView grid = a.findViewById(R.id.settings_recy);
        ViewPager pager = a.findViewById(R.id.pager_introduction);
        SwitchCompat sw = a.findViewById(R.id.enable_switch_opt);
        // Eleven tiles, three status pages and one dot per page.
        assertEquals(11, grid.getChildCount());
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.viewPagerCountDots)).getChildCount());
        assertTrue(texts(pager).startsWith("45%|" + a.getString(R.string.battery_percent) + "|"));
        // Nothing stored yet for the global switch, so it starts on with the enabled label.
        assertTrue(sw.isChecked());
        assertEquals(a.getString(R.string.call_annoucer_enabled), sw.getText().toString());

        // call and SMS ask for their permissions first while these are missing
        grid.getChildAt(0).performClick();
        // Without granted permissions the call tile starts a screen whose ToLaunch extra names the
        // target, here "CallAnc" for call settings, rather than the settings screen itself.
        assertEquals("CallAnc", shadowOf(a).getNextStartedActivity().getStringExtra("ToLaunch"));
        grid.getChildAt(1).performClick();
        assertEquals("SMSANC", shadowOf(a).getNextStartedActivity().getStringExtra("ToLaunch"));

        // Granting every permission the app asks for makes the tiles below open their own targets.
        shadowOf(app).grantPermissions(PermissionChecker.mAllReqPermissions);
        // One entry per tile position: a Class means the tile starts that activity; an Integer
        // means it opens a dialog, either containing that string or, for the locale array, listing
        // one row per language entry.
        Object[] expected = {AppCallSettings.class, AppSmsSettings.class, AppSettings.class, AppTimeSettings.class,
                AppBatSettings.class, R.string.feature_not_supported, AppTtsSettings.class, R.array.localeLangent,
                AppProfilePreference.class, AppThemes.class, R.string.rate_apps};
        for (int i = 0; i < expected.length; i++) {
            View tile = grid.getChildAt(i);
            // Each tile's label is the string at the same index in AppMainScreen.mResourceStrings,
            // so tile order and that array must stay aligned.
            assertEquals(a.getString(AppMainScreen.mResourceStrings[i]), ((TextView) tile.findViewById(R.id.op_name)).getText().toString());
            tile.performClick();
            idle();
            if (expected[i] instanceof Class) {
                assertEquals(((Class<?>) expected[i]).getName(), started(a));
                continue;
            }
            // Dialog tiles must not also start an activity.
            assertNull(started(a));
            Dialog d = shownDialog();
            if (expected[i].equals(R.array.localeLangent))
                assertEquals(a.getResources().getStringArray(R.array.localeLangent).length,
                        ((android.app.AlertDialog) d).getListView().getCount());
            else
                assertTrue(texts(d.getWindow().getDecorView()).contains(a.getString((Integer) expected[i])));
            d.dismiss();
        }
    }

    @Test
    public void globalSwitchSavesStateAndDimsTiles() {
        AppMainScreen a = main(false).get();
        // Turning the battery announcer on gives the fifth tile (index 4) its visible op_sel mark,
        // which the switch is then expected to hide.
        store.saveSettingsBoolean("enable_bat_tts", true);
        SwitchCompat sw = a.findViewById(R.id.enable_switch_opt);
        RecyclerView grid = a.findViewById(R.id.settings_recy);
        sw.performClick();
        idle();
        // The default of true means this passes only if false was actually stored.
        assertFalse(store.getSettingsBooleanDefault("global_enable", true));
        assertEquals(a.getString(R.string.call_annoucer_disabled), sw.getText().toString());
        // Turning the switch off dims all eleven tiles to alpha 0.4.
        for (int i = 0; i < 11; i++) assertEquals(0.4f, grid.getChildAt(i).getAlpha(), 0.01f);
        assertEquals(View.INVISIBLE, grid.getChildAt(4).findViewById(R.id.op_sel).getVisibility());

        // a later start shows the saved state, then the switch turns it back on
        a = main(false).get();
        sw = a.findViewById(R.id.enable_switch_opt);
        grid = a.findViewById(R.id.settings_recy);
        assertFalse(sw.isChecked());
        assertEquals(a.getString(R.string.call_annoucer_disabled), sw.getText().toString());
        sw.performClick();
        idle();
        // The default of false means this passes only if true was actually stored.
        assertTrue(store.getSettingsBooleanDefault("global_enable", false));
        assertEquals(a.getString(R.string.call_annoucer_enabled), sw.getText().toString());
        assertEquals(1f, grid.getChildAt(0).getAlpha(), 0.01f);
        assertEquals(View.VISIBLE, grid.getChildAt(4).findViewById(R.id.op_sel).getVisibility());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        AppMainScreen a = main(false).get();
        ListView list = a.findViewById(R.id.drawerList);
        // Five drawer rows; the null at index 3 is the rate row, which opens a dialog instead of
        // an activity.
        assertEquals(5, list.getAdapter().getCount());
        Class<?>[] expected = {AppSettingsStarts.class, AppIntro.class, AppShareClass.class, null, AppPrivacy_Policy.class};
        for (int i = 0; i < expected.length; i++) {
            list.performItemClick(list.getChildAt(i), i, i);
            // Advances the clock 200 ms so work the click posts with a delay also runs before the
            // started intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent next = shadowOf(a).getNextStartedActivity();
            if (i == 3) { // rate: its dialog's button opens the store page of this package
                assertNull(next);
                ok(shownDialog());
                next = shadowOf(a).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, next.getAction());
                assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), next.getDataString());
                continue;
            }
            assertEquals(expected[i].getName(), next.getComponent().getClassName());
            // The settings row passes launchAct true to the screen it starts.
            if (i == 0) assertTrue(next.getBooleanExtra("launchAct", false));
            if (i == 2) {
                // Building the share screen from the received intent makes it start a chooser
                // wrapping an ACTION_SEND whose text ends with this package's store link, and then
                // finish itself.
                Activity share = Robolectric.buildActivity(AppShareClass.class, next).setup().get();
                Intent chooser = shadowOf(share).getNextStartedActivity();
                Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND, sent.getAction());
                assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + app.getPackageName()));
                assertTrue(share.isFinishing());
            }
            if (i == 4) {
                Activity policy = Robolectric.buildActivity(AppPrivacy_Policy.class, next).setup().get();
                // The policy screen's content root holds the WebView as its first child, and that
                // view must have loaded PRIVACY_URL.
                WebView web = (WebView) ((ViewGroup) policy.findViewById(android.R.id.content)).getChildAt(0);
                assertEquals(AnnouncerUtils.PRIVACY_URL, shadowOf(web).getLastLoadedUrl());
            }
        }
    }

    @Test
    public void helpIntroShowsItsSlidesEndingWithFinalSlide() {
        AppIntro intro = Robolectric.buildActivity(AppIntro.class).setup().get();
        // Seven slides, the last of them a FinalSlide.
        assertEquals(7, intro.getSlides().size());
        assertTrue(intro.getSlides().get(6) instanceof FinalSlide);
        for (int i = 0; i < 7; i++) {
            // Each slide's view is shown once the pager moves to it, and pressing done on the
            // final slide finishes the intro.
            intro.getPager().setCurrentItem(i);
            idle();
            assertTrue(intro.getSlides().get(i).getView().isShown());
        }
        intro.onDonePressed(intro.getSlides().get(6));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void firstRunLanguageDialogSavesTheAppLanguageAndShowsTheScreenInIt() {
        // Makes US English available to the shadow speech engine, so its initialisation can
        // succeed later in the test.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // without a launcher entry the dialog restarts only this screen instead of ending the process
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, AppLauncher.class));
        AppMainScreen a = main(true).get();
        android.app.AlertDialog d = (android.app.AlertDialog) shownDialog();
        // Item 1 of the language list is the one that persists "de", as the assertion below
        // checks.
        shadowOf(d).clickOnItem(1);
        ok(d);
        // The "en" default is returned only when no language was saved, so this proves the choice
        // was stored.
        assertEquals("de", LocaleHelper.getPersistedData(app, "en"));
        assertFalse(store.getSettingsBooleanDefault("check_lang", true));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AppMainScreen.class.getName(), next.getComponent().getClassName());
        // Starting the screen from the restart intent applies the persisted German locale: tile,
        // switch, drawer and status pager all show German text.
        AppMainScreen again = Robolectric.buildActivity(AppMainScreen.class, next).setup().get();
        assertEquals("de", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        RecyclerView grid = again.findViewById(R.id.settings_recy);
        assertEquals("Anrufansage", ((TextView) grid.getChildAt(0).findViewById(R.id.op_name)).getText().toString());
        assertEquals("Ansage ist AN", ((SwitchCompat) again.findViewById(R.id.enable_switch_opt)).getText().toString());
        assertTrue(texts(again.findViewById(R.id.drawerList)).contains("Datenschutzerklärung|"));
        assertTrue(texts(again.findViewById(R.id.pager_introduction)).contains("Akku|"));

        // the English voice still gets the English texts
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Data connection on", store.getSettingsStringDefault("data_on", null));
    }

    @Test
    public void ttsLanguagePromptFollowsTheFirstLanguageDialogAndOpensLanguageSetup() {
        AppMainScreen a = main(true).get();
        Dialog locale = shownDialog();
        // Cancelling the language dialog still leads to the speech language prompt, a different
        // dialog.
        locale.cancel();
        idle();
        android.app.AlertDialog prompt = (android.app.AlertDialog) shownDialog();
        assertNotSame(locale, prompt);
        assertTrue(texts(prompt.getWindow().getDecorView()).contains(a.getString(R.string.tts_languages)));
        // Confirming the prompt opens the language setup screen and clears both first-run flags.
        ok(prompt);
        assertEquals(AppLanguageSetUp.class.getName(), started(a));
        assertFalse(store.getSettingsBooleanDefault("check_lang", true));
        assertFalse(store.getSettingsBooleanDefault("change_lang_1st", true));

        // later starts: no prompt, unless the app language was changed again from the tile
        Robolectric.buildActivity(AppMainScreen.class).setup();
        // A third start shows no new dialog, so the latest one is still the confirmed prompt.
        assertSame(prompt, ShadowDialog.getLatestDialog());
        // Once change_lang_again is stored true, a start shows a new dialog again.
        store.saveSettingsBoolean("change_lang_again", true);
        Robolectric.buildActivity(AppMainScreen.class).setup();
        assertNotSame(prompt, shownDialog());
    }

    @Test
    public void statusPagerTurnsOnlyWhileShownAndLeavingShutsTheEngine() {
        ActivityController<AppMainScreen> c = main(false);
        ViewPager pager = c.get().findViewById(R.id.pager_introduction);
        // The engine the dashboard created, kept so its shutdown can be checked after the activity
        // is destroyed.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        c.pause();
        // While paused, eight seconds pass with the pager still on page 0; after resume the same
        // span turns it to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(0, pager.getCurrentItem());
        c.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(1, pager.getCurrentItem());
        c.pause().stop().destroy();
        // Destroying the dashboard shuts its speech engine down.
        assertTrue(shadowOf(engine).isShutdown());
    }

    @Test
    public void defaultTextsWrittenOnceAfterTtsStartsAndFailureExits() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        AppMainScreen a = main(false).get();
        // No default text is stored until the engine reports its initialisation.
        assertNull(store.getSettingsStringDefault("data_on", null));
        TextToSpeech.OnInitListener engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener();
        // A successful start writes the default texts from string resources.
        engine.onInit(TextToSpeech.SUCCESS);
        assertEquals(a.getString(R.string.data_connected), store.getSettingsStringDefault("data_on", null));
        assertEquals(a.getString(R.string.low_battery), store.getSettingsStringDefault("bat_low", null));
        assertEquals(a.getString(R.string.time_msg), store.getSettingsStringDefault("start_time_msg", null));
        assertNotNull(store.getSettingsStringDefault("start_text", null));
        assertNotNull(store.getSettingsStringDefault("start_text_sms", null));

        store.saveSettingsString("start_text", "mine");
        // A second successful start leaves a text the user already stored untouched.
        engine.onInit(TextToSpeech.SUCCESS);
        assertEquals("mine", store.getSettingsStringDefault("start_text", null));

        // A failed start shows a dialog whose positive button finishes the dashboard.
        engine.onInit(TextToSpeech.ERROR);
        ok(shownDialog());
        assertTrue(a.isFinishing());
    }

    @Test
    public void themePickedInAppThemesColoursTheMainToolbar() {
        ActivityController<AppMainScreen> c = main(false);
        Toolbar bar = c.get().findViewById(R.id.toolbar_view);
        // With no theme picked, the toolbar uses the blue primary colour.
        assertEquals(app.getResources().getColor(R.color.bluePrimaryColor, null), ((ColorDrawable) bar.getBackground()).getColor());
        ((RecyclerView) c.get().findViewById(R.id.settings_recy)).getChildAt(9).performClick();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        AppThemes themes = Robolectric.buildActivity(AppThemes.class, next).setup().get();
        RecyclerView list = themes.findViewById(R.id.theme_list);
        assertEquals(AnnouncerUtils.ThemeAvaliable.length, list.getAdapter().getItemCount());
        // Row 1 stores "Red", switches ThemeSelectedFits to the red style and finishes the picker.
        list.getChildAt(1).performClick();
        assertTrue(themes.isFinishing());
        assertEquals("Red", store.getSettingsStringDefault("theme_select", null));
        assertEquals(R.style.AppTheme_Red, AnnouncerUtils.ThemeSelectedFits);
        // Pausing and resuming the same dashboard recolours its toolbar and status bar in red.
        c.pause().resume();
        assertEquals(app.getResources().getColor(R.color.redPrimaryColor, null), ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(app.getResources().getColor(R.color.redDarkPrimaryColor, null), c.get().getWindow().getStatusBarColor());
    }
}
