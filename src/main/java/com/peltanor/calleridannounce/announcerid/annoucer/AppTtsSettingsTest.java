/*
 * Speaks a sample line with the saved voice settings so the user can hear them. onCreate starts a
 * TextToSpeech engine with the activity as listener; onInit loads the saved language and puts a
 * localized sample line in the input field. Each play tap re-checks the language and either opens
 * a language dialog or loads pitch, rate and volume, sets the music stream and posts message 100,
 * which the handler turns into speakTest. The dialog's OK switches to US English, saves it and
 * runs the voice data check, whose result speaks or reopens the dialog; onDestroy shuts the engine
 * down, restores the volume and drops pending messages.
 */
package com.peltanor.calleridannounce.announcerid.annoucer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.helpers.LocaleHelper;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;
import com.peltanor.calleridannounce.announcerid.preferences.LocalizedMessages;

import java.util.Locale;

public class AppTtsSettingsTest extends Activity implements TextToSpeech.OnInitListener {

    /**
     * Each instance has its own engine, so onDestroy of an older activity shuts down only its own.
     */
    private TextToSpeech tts;

    private EditText testInput;

    private ImageButton checkButton;

    /**
     * Built from the saved language in loadLocaleSettings when the engine settles on a different
     * locale; the dialog names it.
     */
    private Locale fallbackLocale;

    protected Locale locale;

    /**
     * Engine pitch, the stored string divided by ten, so "10" gives 1.0, the engine's normal
     * pitch.
     */
    private float pitch;

    /**
     * Request code 111 links the data check started from the dialog's OK button to
     * onActivityResult.
     */
    private int ttsCheckRequestCode = 111;

    private Context context;

    private String rateSetting;

    /**
     * Engine rate, the stored string divided by ten, so "10" gives 1.0, normal speed.
     */
    private float speechRate;

    private String pitchSetting;

    private String testText;

    /**
     * Only loadLocaleSettings sets it, and only to true; onResume is the only place it goes back
     * to false, so it stays set across taps until the activity resumes.
     */
    private boolean languageMissing;

    private String volumeSetting;

    private AudioManager audioManager;

    /**
     * Music stream volume to restore on destroy; saved when the first test is played.
     */
    private int savedVolume = 7;

    private AppSettings2 settings;

    public final String PITCH_RATE = "speech_pitch_key";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase, "en"));
    }

    /**
     * Cancel in the non-cancelable language dialog closes the whole test screen.
     */
    class CancelClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            finish();
        }
    }

    class CheckClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {

            // decAdsCounter runs on every tap, whichever branch follows.
            AnnouncerUtils.decAdsCounter();
            // The language is checked again on each tap so a locale saved since the last check is
            // used before speaking.
            loadLocaleSettings();

            if (languageMissing == true) {
                showLanguageDialog();
            } else {
                loadVoiceSettings();
            }
        }

    }

    class DoneClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            settings.saveSettingsBoolean("finishActivityTest", true);
            finish();
        }
    }

    class MessageCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // Only message 100, posted by loadVoiceSettings, speaks; every message is reported as
            // handled.
            if (msg.what == 100) {
                speakTest();
            }

            return true;
        }

    }

    class OkClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            try {

                // Locale.US prints as "en_US", the value saved under select_locale and passed to
                // strFromLocale.
                locale = Locale.US;

                tts.setLanguage(Locale.US);

                if (AnnouncerUtils.isLanguageNotificationOn(getApplicationContext())) {
                    settings.saveSettingsString("select_locale", "" + locale);
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.lang_changed)
                                    + " "
                                    + getString(R.string.lang_changed_sub),
                            Toast.LENGTH_LONG).show();
                    testText = getApplicationContext().getResources()
                            .getString(
                                    LocalizedMessages.getTestMessage(AnnouncerUtils
                                            .strFromLocale("" + locale)));
                } else {
                    settings.saveSettingsString("select_locale", "" + locale);
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.lang_changed)
                                    + " "
                                    + getString(R.string.lang_changed_sub),
                            Toast.LENGTH_LONG).show();
                    testText = getApplicationContext().getResources()
                            .getString(
                                    LocalizedMessages.getTestMessage(AnnouncerUtils
                                            .strFromLocale("" + locale)));
                }

                if (testText == null) {
                    testText = getString(R.string.test_line);
                }

                // The field now shows the US sample line, which speakTest reads when it runs.
                testInput.setText(testText);

            } catch (final ActivityNotFoundException anfe) {

                Toast.makeText(
                        getApplicationContext(),
                        getApplicationContext().getResources().getString(
                                R.string.notsupported), Toast.LENGTH_LONG)
                        .show();
                // Returns before the data check when the block above threw
                // ActivityNotFoundException.
                return;

            }

            try {
                final Intent checkIntent = new Intent();
                checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                // The result arrives in onActivityResult under code 111; a missing checker is
                // silently ignored.
                startActivityForResult(checkIntent, ttsCheckRequestCode);
            } catch (final ActivityNotFoundException anfe) {

            }
        }

    }

    private void speakTest() {
        // speak the message

        tts.setSpeechRate(speechRate);

        // Rate and pitch are the values from the most recent loadVoiceSettings call.
        tts.setPitch(pitch);

        final String utteranceText = testInput.getText().toString();

        // Typed text replaces testText, so an emptied field speaks the last non-empty text again.
        if (TextUtils.isEmpty(utteranceText) == false)
            testText = utteranceText;

        // QUEUE_FLUSH drops anything still queued, so repeated taps restart the line rather than
        // queue it.
        tts.speak(testText, TextToSpeech.QUEUE_FLUSH,
                null);

    }

    /**
     * Load locale settings and check for data
     */
    private void loadLocaleSettings() {
        SharedPreferences prefs = null;

        // Cleared first so that, if prefs is unavailable, the end of the method falls back to US
        // English.
        locale = null;

        prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (prefs != null) {
            String defaultLang = prefs.getString(
                    "select_locale", AnnouncerUtils.DEFAULT_LANG);
            // checkLocal picks the locale the engine will use; the saved string stays the
            // reference for the mismatch test below.
            locale = AnnouncerUtils.checkLocal(getApplicationContext(),
                    defaultLang, tts);

            testText = getString(LocalizedMessages.getTestMessage(AnnouncerUtils
                    .strFromLocale(locale + "")));
            if (testText == null) {
                testText = getString(R.string.test_line);
            }

            // A case-insensitive mismatch between the saved string and the picked locale marks the
            // language missing, builds fallbackLocale for the dialog and returns without setting
            // the engine language.
            if (defaultLang == null
                    || defaultLang
                    .equalsIgnoreCase(locale + "") == false) {
                languageMissing = true;

                final String localeString[] = AnnouncerUtils
                        .strsFromLocale(defaultLang);

                // strsFromLocale must return at least two parts here, language first and country
                // second.
                fallbackLocale = new Locale(localeString[0], localeString[1]);
                return;
            }

        }

        int langValue = -1;

        try {
            // An exception leaves -1, which counts as missing.
            langValue = tts.isLanguageAvailable(locale);
        } catch (Exception e) {

        }

        // Only country-level matches pass, LANG_COUNTRY_AVAILABLE (1) and
        // LANG_COUNTRY_VAR_AVAILABLE (2); LANG_AVAILABLE (0), missing data (-1) and not supported
        // (-2) all mark the language missing.
        if (langValue <= 0) {

            languageMissing = true;
            return;
        }

        try {
            if (locale == null) {
                tts.setLanguage(Locale.US);
            } else {
                tts.setLanguage(locale);
            }

        } catch (Exception ex) {

            // If setting the picked locale throws, the engine falls back to US English.
            tts.setLanguage(Locale.US);
        }

    }

    @SuppressLint("ResourceType")
    protected void showLanguageDialog() {

        AlertDialog.Builder alert;

        // AndroidGB selects the plain builder; otherwise the two-argument constructor applies
        // AnnouncerUtils.DialogTheme.
        if (AnnouncerUtils.AndroidGB)
            alert = new AlertDialog.Builder(this);
        else
            alert = new AlertDialog.Builder(this,
                    AnnouncerUtils.DialogTheme);

        // Back cannot dismiss it, so only OK or Cancel close it.
        alert.setCancelable(false);

        String networkMessage;

        // The second paragraph depends on connectivity: language_msg2 when a network is up,
        // language_msg3 otherwise.
        if (AnnouncerUtils.haveNetworkConnection(getApplicationContext()))
            networkMessage = getApplicationContext().getResources().getString(
                    R.string.language_msg2);
        else
            networkMessage = getApplicationContext().getResources().getString(
                    R.string.language_msg3);

        String message;

        try {
            if (fallbackLocale != null) {
                String languageText = fallbackLocale
                        .getDisplayLanguage(fallbackLocale);

                // The language is named in its own language and the country in the default locale,
                // e.g. fr_FR under an English default gives "français (France)".
                languageText += " (" + fallbackLocale.getDisplayCountry() + ")";

                // The name goes into the language_changed format; with no fallback, or on any
                // exception, language_msg2 is used instead.
                message = String
                        .format(getResources().getString(
                                R.string.language_changed), languageText);

            } else {
                message = getApplicationContext().getResources().getString(
                        R.string.language_msg2);
            }
        } catch (Exception ex) {
            message = getApplicationContext().getResources().getString(
                    R.string.language_msg2);
        }

        message += "\n\n" + networkMessage;

        alert.setMessage(message);

        alert.setTitle(getString(R.string.language_miss));
        alert.setPositiveButton(android.R.string.ok, new OkClickListener());

        alert.setNegativeButton(android.R.string.cancel,
                new CancelClickListener());

        alert.create();
        alert.show();
    }

    /**
     * Load the saved speech settings (pitch, volume, speed)
     */
    @SuppressLint("WrongConstant")
    protected void loadVoiceSettings() {

        // load the saved rate, volume and pitch
        rateSetting = settings.getSettingsStringDefault(
                AppTtsSettings.SPEECH_RATE, "10");

        volumeSetting = settings.getSettingsStringDefault(
                AppTtsSettings.CHANGE_VOLUME_DATA, "10");

        pitchSetting = settings.getSettingsStringDefault(
                AppTtsSettings.PITCH_RATE, "10");

        int volume = 10;

        // parse the setting or set a default value
        try {
            // Stored pitch and rate are tenths: "10" gives 1.0 and "15" gives 1.5; volume is taken
            // as a raw stream volume index. Any NumberFormatException resets pitch and rate to
            // 1.0, and since volume is parsed last it then stays at 10.
            pitch = Float.valueOf(pitchSetting.trim());
            pitch = pitch / 10;

            speechRate = Float.valueOf(rateSetting.trim());
            speechRate = speechRate / 10;

            volume = Integer.parseInt(volumeSetting);
        } catch (NumberFormatException e) {
            pitch = 1;
            speechRate = 1;
        }

        // audioManager is null only before the first play, so the original volume is captured once
        // and later plays do not overwrite it.
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // Saves the music volume before the first override so onDestroy can put it back.
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        // Flags 0 changes the volume without showing the system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);


        // Speech starts from the handler 50 ms later; onDestroy removes message 100 so it cannot
        // fire after the engine is shut down.
        messageHandler.sendEmptyMessageDelayed(100, 50);

    }

    /**
     * The handler binds to the looper of the thread constructing the activity, the main thread, so
     * speakTest runs there.
     */
    Handler messageHandler = new Handler(new MessageCallback());

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // Results for any request code but 111 are ignored.
        if (requestCode != ttsCheckRequestCode)
            return;

        if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {

            // Voice data is present: speak with the current pitch, rate and field text.
            speakTest();

        } else {
            // Without voice data the language dialog opens again, and its OK runs the check once
            // more.
            showLanguageDialog();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.callannouncer_facebook_layout);

        context = this.getApplicationContext();

        // The engine starts asynchronously; onInit runs when it is ready, and no locale is applied
        // before that.
        tts = new TextToSpeech(context, this);

        testInput = (EditText) findViewById(R.id.test_string_ti);

        LocalizedMessages.getInstance();

        settings = AppSettings2.GetInstance(getApplicationContext());


        // load the saved volume, pitch and rate
        if (settings != null) {

            // loadVoiceSettings reads these keys again on every tap, so these reads only seed the
            // fields.
            volumeSetting = settings.getSettingsStringDefault(
                    AppTtsSettings.CHANGE_VOLUME_DATA, "10");

            pitchSetting = settings.getSettingsStringDefault(
                    AppTtsSettings.PITCH_RATE, "10");

            rateSetting = settings.getSettingsStringDefault(
                    AppTtsSettings.SPEECH_RATE, "10");

        }

        checkButton = (ImageButton) findViewById(R.id.check_settings);
        checkButton.setBackgroundResource(AnnouncerUtils.PlayDrawable);

        checkButton.setOnClickListener(new CheckClickListener());

        findViewById(R.id.done_button_test).setOnClickListener(
                new DoneClickListener());

    }

    @Override
    public void onDestroy() {
        if (tts != null) {
            // stop ends any speech in progress before shutdown releases the engine.
            tts.stop();

            tts.shutdown();
        }

        // audioManager is set only by a play, so the volume is restored only if this screen
        // changed it.
        if (audioManager != null) {
            // restore the initial volume
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
                    0);
        }

        // Drops a pending play so speakTest cannot run on a shut-down engine.
        if (messageHandler != null)
            messageHandler.removeMessages(100);

        super.onDestroy();
    }

    @Override
    public void onInit(final int status) {
        // Any status other than SUCCESS leaves the locale unloaded and the field empty.
        if (status == TextToSpeech.SUCCESS) {
            loadLocaleSettings();
            // The sample line is offered once; a tap speaks whatever the field then holds.
            testInput.setText(testText);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared here so a tap after returning to the screen can reach loadVoiceSettings when the
        // language check passes.
        languageMissing = false;
    }

}
