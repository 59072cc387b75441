/*
 * Checks the speech settings screen, the TTS language list and the speech test screen under
 * Robolectric, using its TextToSpeech and AudioManager shadows. Speech rows are found inside the
 * fragment tagged "AudioSettings" and clicked, list dialogs are answered through the latest
 * dialog, and results are read back from the default preferences. The language test first fills
 * the AnnouncerUtils static lists from an engine with two available locales, then opens the list
 * screen. The test-screen tests seed the locale, rate, pitch and volume, start the screen, then
 * call the engine's init listener with SUCCESS, so the screen acts as if its engine is ready.
 */
package com.peltanor.calleridannounce.announcerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peltanor.calleridannounce.announcerid.annoucer.AppLanguageSetUp;
import com.peltanor.calleridannounce.announcerid.annoucer.AppTtsSettings;
import com.peltanor.calleridannounce.announcerid.annoucer.AppTtsSettingsTest;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;

/** Speech settings screen, TTS language list and the test line. */
@RunWith(RobolectricTestRunner.class)
public class SpeechSettingsTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same default store the screens read and write.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The settings singleton would still hold the previous test's preferences.
        ReflectionHelpers.setStaticField(AppSettings2.class, "instance", null);
    }

    /** Clicks the settings row with this title and returns it. */
    private View clickRow(AppTtsSettings a, String title) {
        // The rows are inside the fragment tagged "AudioSettings", whose view exists only once the
        // activity is set up.
        View row = PreferenceRows.row(
                a.getSupportFragmentManager().findFragmentByTag("AudioSettings").getView(), title);
        // No looper idle here; callers that need posted work to finish idle the looper themselves.
        row.performClick();
        return row;
    }

    private static String summary(View row) {
        return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
    }

    @Test
    public void speechSettingsSavePitchRateVolumeAndOpenTheirScreens() {
        // Seeded so that the later Troubleshoot click can be seen to remove it.
        prefs.edit().putString("annoucer_call", "x").commit();
        AppTtsSettings a = Robolectric.setupActivity(AppTtsSettings.class);

        // Index 4 in the pitch list stores "15", shown as "Higher (1.5)": the stored value is ten
        // times the factor shown.
        View pitch = clickRow(a, "Speech pitch");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
        // Index 1 in the rate list stores "8", shown as "Low (0.8)".
        View rate = clickRow(a, "Speech rate");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("15", prefs.getString("speech_pitch_key", null));
        assertEquals("Higher (1.5)", summary(pitch));
        assertEquals("8", prefs.getString("speech_rate_key", null));
        assertEquals("Low (0.8)", summary(rate));

        View volume = clickRow(a, a.getString(R.string.select_vol));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.slider_callerpos)).setProgress(9);
        assertEquals("9", ((TextView) dialog.findViewById(R.id.percenttext)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("9", prefs.getString("volume_settings", null));
        assertEquals("9", summary(volume));

        clickRow(a, "Test speech");
        assertEquals(AppTtsSettingsTest.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        clickRow(a, a.getString(R.string.tts_languages));
        assertEquals(AppLanguageSetUp.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Troubleshoot removes annoucer_call and starts the platform check for TTS voice data,
        // expecting a result.
        clickRow(a, "Troubleshoot");
        assertNull(prefs.getString("annoucer_call", null));
        Intent check = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        // Answering the check with CHECK_VOICE_DATA_PASS makes the screen show the begin_app
        // toast.
        shadowOf(a).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        assertEquals(a.getString(R.string.begin_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void languageListShowsEngineLocalesAndPickStoresLocaleAndTexts() {
        // Only US and France are available to the engine, so every listed value must start with
        // "en" or "fr".
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        // As the main screen does once its engine is up.
        AnnouncerUtils.createList(app, new TextToSpeech(app, null));
        Activity a = Robolectric.setupActivity(AppLanguageSetUp.class);
        ListView list = a.findViewById(R.id.lang_list);

        // One row per language and country (the host JVM may offer fr_FR under a script tag).
        int fr = -1;
        for (int i = 0; i < AnnouncerUtils.listItemsValue.size(); i++) {
            String value = AnnouncerUtils.listItemsValue.get(i);
            assertTrue(value, value.startsWith("en") || value.startsWith("fr"));
            // Each listed value maps to a Locale; fr records the index of the French-in-France
            // entry, whatever its value string looks like.
            Locale l = AnnouncerUtils.listItemLocale.get(value);
            if (l.getLanguage().equals("fr") && l.getCountry().equals("FR")) fr = i;
        }
        assertTrue(fr >= 0);
        // The list's adapter shows exactly as many rows as AnnouncerUtils holds.
        assertEquals(AnnouncerUtils.listItemsValue.size(), list.getAdapter().getCount());

        // Picking the French row stores its value as select_locale, writes the French opening text
        // of each announcer, then opens the test screen.
        list.performItemClick(null, fr, fr);
        assertEquals(AnnouncerUtils.listItemsValue.get(fr), prefs.getString("select_locale", null));
        assertEquals("Appel de", prefs.getString("start_text", null));
        assertEquals("Message de", prefs.getString("start_text_sms", null));
        assertEquals("Il est", prefs.getString("start_time_msg", null));
        assertEquals("Connexion de données activée", prefs.getString("data_on", null));
        assertEquals(AppTtsSettingsTest.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private Activity screen;

    private TextToSpeech startTestScreen(String locale) {
        // Rate "15" and pitch "5" use the stored ten-times scale; volume "7" is the level for the
        // music stream.
        prefs.edit().putString("select_locale", locale).putString("speech_rate_key", "15")
                .putString("speech_pitch_key", "5").putString("volume_settings", "7").commit();
        screen = Robolectric.setupActivity(AppTtsSettingsTest.class);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Calls the listener the screen gave its engine, as an engine would once ready.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void testScreenSpeaksTypedLineWithSavedSettingsAndDoneReturns() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        TextToSpeech tts = startTestScreen("en_US");
        ((EditText) screen.findViewById(R.id.test_string_ti)).setText("Testing one two");
        screen.findViewById(R.id.check_settings).performClick();
        // Advances the main looper clock by 50 ms, so work the click posted up to that delay has
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

        assertEquals("Testing one two", shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.US, shadowOf(tts).getCurrentLanguage());
        // Read from the engine's private mParams bundle: the stored "15" arrives as 150 and "5" as
        // 50, a factor of ten.
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(50, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        // The stored volume 7 is applied to the music stream when speaking.
        assertEquals(7, ((AudioManager) screen.getSystemService(Application.AUDIO_SERVICE))
                .getStreamVolume(AudioManager.STREAM_MUSIC));

        screen.findViewById(R.id.done_button_test).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(prefs.getBoolean("finishActivityTest", false));
    }

    @Test
    public void testScreenGivesBackTheMusicVolumeAfterTwoPlays() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        prefs.edit().putString("select_locale", "en_US").putString("volume_settings", "7").commit();
        ActivityController<AppTtsSettingsTest> c = Robolectric.buildActivity(AppTtsSettingsTest.class).setup();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        AudioManager audio = (AudioManager) c.get().getSystemService(Application.AUDIO_SERVICE);
        // Set after the screen started, so the level to give back is 3, not the stored 7.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        c.get().findViewById(R.id.check_settings).performClick();
        // Two plays in a row: the second must not record the 7 set by the first as the level to
        // restore.
        c.get().findViewById(R.id.check_settings).performClick();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        c.pause().stop().destroy();
        // Leaving the screen entirely gives back the level from before the first play.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void testScreenAsksForMissingLanguageInsteadOfSpeaking() {
        // No availability is added for French, so the engine reports the language as missing.
        TextToSpeech tts = startTestScreen("fr_FR");
        screen.findViewById(R.id.check_settings).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

        // Nothing is spoken; a dialog titled with language_miss shows instead.
        assertNull(shadowOf(tts).getLastSpokenText());
        assertEquals(screen.getString(R.string.language_miss),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }
}
