/*
 * Runs a setup screen where the user picks a text-to-speech language and a colour theme, hears a
 * test phrase, and then moves on to the permission screen or the main screen. onCreate builds the
 * views and starts a TextToSpeech engine; onInit fills the shared language list and sets the
 * default locale once the engine is ready. A pick in the popup list sets selectedLocale and clears
 * testPlayed. The play button sets testPlayed and calls checkAndSpeak, which starts a voice-data
 * check whose result, through onActivityResult, either speaks the test or opens the
 * missing-language dialog. The static sCheckData flag makes onResume show the Done/Install dialog,
 * whose Done button saves the localized announcement strings and leaves.
 */
package com.peltanor.calleridannounce.announcerid.annoucer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.helpers.LocaleStrings;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;
import com.peltanor.calleridannounce.announcerid.preferences.LocalizedMessages;
import com.peltanor.calleridannounce.announcerid.preferences.PermissionChecker;

import java.util.Locale;

public class AppLocaleLanguage extends Activity implements TextToSpeech.OnInitListener {

    /**
     * Request code for the ACTION_CHECK_TTS_DATA activity; onActivityResult acts only on results
     * carrying this code.
     */
    private static final int MY_TTS_CHECK_CODE = 100;
    private TextView defaultMsgView, installMsgView;
    private RelativeLayout defaultMsgLayout, installLayout;
    protected PopupWindow popupWindow;
    private View popupView;
    private String[] langItems;
    private ImageButton testLocaleButton;
    private Button installButton;
    /**
     * Gate for moving on: set to true by the play button and set back to false when a new language
     * is picked. Both the Done button and the install/verify button refuse to proceed while it is
     * false.
     */
    private boolean testPlayed = false;
    /**
     * Null until onInit succeeds or the user picks from the list; checkAndSpeak falls back to
     * Locale.US when it is null.
     */
    private Locale selectedLocale;
    /**
     * Static, so it survives leaving for the installer and coming back. onResume shows the action
     * dialog while it is true, and onCreate resets it to false.
     */
    public static boolean sCheckData;
    private String selectedTheme;

    private TextToSpeech tts;
    private Context appContext;
    private Typeface typeface;
    private AppSettings2 settings;

    /**
     * Starts the next screen, then stops and shuts down the engine and nulls the field, so the
     * null check in onDestroy skips a second shutdown.
     */
    private void launchAndFinish(final Intent intent) {
        startActivity(intent);

        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }

        finish();
    }

    /**
     * Builds a new popup on every call. Focusable plus outside-touchable plus the interceptor lets
     * a touch outside the popup close it. The x offset is a quarter of the anchor width, so a 400
     * px anchor gives 100 px.
     */
    private void showPopup(View layout, View parent) {
        popupWindow = new PopupWindow(getApplicationContext());
        if (popupWindow != null) {
            popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setTouchable(true);
            popupWindow.setContentView(layout);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setTouchInterceptor(new PopupTouchListener());
            // The overload that takes a gravity argument exists only from API 19, so older devices
            // use the three-argument form.
            if (AnnouncerUtils.SDK_VERSION >= Build.VERSION_CODES.KITKAT) {
                popupWindow.showAsDropDown(parent, parent.getWidth() / 4, 0,
                        Gravity.CENTER_HORIZONTAL);
            } else {
                popupWindow.showAsDropDown(parent, parent.getWidth() / 4, 0);
            }
        }
    }

    /**
     * Speaks a localized test phrase in the language already set on the engine. It warns first
     * when media volume is low, and it swallows any exception so a failed test never crashes the
     * screen.
     */
    private void playTest() {
        try {
            AudioManager audioManager = (AudioManager) appContext
                    .getSystemService(Context.AUDIO_SERVICE);
            int ttsmaxvolume = audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentvolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            // Integer division: with a maximum of 15 the threshold is 5, so a current volume of 4
            // shows the check-volume toast and 5 does not.
            ttsmaxvolume = ttsmaxvolume / 3;
            if (ttsmaxvolume > currentvolume) {
                Toast.makeText(getApplicationContext(),
                        R.string.checkvolume, Toast.LENGTH_LONG).show();
            }

            // Saves the locale as its string form, for example "en_US" for Locale.US, so the saved
            // choice matches the voice being tested; a null locale would be saved as "null".
            settings.saveSettingsString("select_locale", "" + selectedLocale);

            // The locale string is turned into the key that LocalizedMessages uses to find the
            // test phrase; the generic test_line string is the fallback.
            String testLanguage = AnnouncerUtils.strFromLocale(""
                    + selectedLocale);
            String testText = getString(LocalizedMessages
                    .getTestMessage(testLanguage));
            if (testText == null) {
                testText = getString(R.string.test_line);
            }
            // QUEUE_FLUSH drops anything still queued, so pressing play again restarts the phrase
            // rather than repeating it.
            tts.speak(testText, TextToSpeech.QUEUE_FLUSH, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the default locale's language name in that language, with the country in brackets when
     * it is not empty, for example "English (United States)". onInit calls it again after the list
     * is built.
     */
    private void updateDefaultLanguageText() {
        try {
            String defaultLanguage = AnnouncerUtils.DEFAULT_LOCALE
                    .getDisplayLanguage(AnnouncerUtils.DEFAULT_LOCALE);
            String defaultCountry = AnnouncerUtils.DEFAULT_LOCALE
                    .getDisplayCountry(AnnouncerUtils.DEFAULT_LOCALE);
            if (defaultCountry != null && defaultCountry.length() > 0) {
                defaultMsgView.setText(defaultLanguage + " (" + defaultCountry
                        + ")");
            } else
                defaultMsgView.setText(defaultLanguage);
        } catch (Exception e) {
            // Fixed label used when the locale lookups throw; it matches the text
            // DefaultLanguageListener sets.
            defaultMsgView.setText("English (United States)");
        }
    }

    /**
     * Must run after onCreate assigns defaultMsgView, because it sets that view's font and click
     * listener.
     */
    private void setupViews() {
        TextView device_lang = (TextView) findViewById(R.id.default_set);
        device_lang.setTypeface(typeface);

        installMsgView = (TextView) findViewById(R.id.install_tts_msg);
        installMsgView.setTypeface(typeface);

        TextView testMsgView = (TextView) findViewById(R.id.playtest_info);
        testMsgView.setTypeface(typeface);

        TextView themeMsgView = (TextView) findViewById(R.id.select_th_txt);
        themeMsgView.setTypeface(typeface);

        try {
            // The scale animation is skipped when the AndroidGB flag is set, and any failure while
            // loading it is ignored.
            if (!AnnouncerUtils.AndroidGB)
                testMsgView.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.scale));
        } catch (Exception e) {
        }

        installButton = (Button) findViewById(R.id.install_tts);
        installButton.setTypeface(typeface);
        installButton.setBackgroundResource(AnnouncerUtils.Button);
        // The install/verify button shares the same listener in both modes; only its label
        // changes.
        installButton.setOnClickListener(new TestButtonClickListener());

        defaultMsgView.setTypeface(typeface);
        // Tapping the language label opens the language list popup under its layout.
        defaultMsgView.setOnClickListener(new LanguageClickListener());
    }

    /**
     * Checks the selected language on the engine before testing it. isLanguageAvailable returns a
     * negative code for missing or unsupported languages. If the check activity cannot be found,
     * the exception is ignored and no test is spoken, because playTest runs only from
     * onActivityResult.
     */
    private void checkAndSpeak() {

        final Locale locale = selectedLocale;
        // -1 equals TextToSpeech.LANG_MISSING_DATA, so an exception from the availability call
        // counts as a missing language.
        int availability = -1;
        try {
            availability = tts.isLanguageAvailable(locale);
        } catch (Exception e) {
        }
        if (availability >= 0) {
            // check for null and set default locale
            if (locale == null) {
                try {
                    tts.setLanguage(Locale.US);
                } catch (Exception e) {
                    tts.setLanguage(Locale.US);
                }
            } else
                tts.setLanguage(locale);

            // Voice data is checked even for an available language; the result arrives in
            // onActivityResult under MY_TTS_CHECK_CODE.
            try {
                Intent checkIntent = new Intent();
                checkIntent
                        .setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                startActivityForResult(checkIntent, MY_TTS_CHECK_CODE);
            } catch (ActivityNotFoundException e) {
            }
        } else {
            showMissingLanguageDialog();
        }
    }

    /**
     * Done button of the action dialog. After a test has been played, it saves the call, SMS and
     * time announcement texts for the chosen language, then opens the permission screen or the
     * main screen and marks language setup as done.
     */
    class OkDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {

            if (testPlayed) {
                String language_type = AnnouncerUtils.strFromLocale(""
                        + selectedLocale);

                // Call and SMS texts come from LocalizedMessages by language key, with the default
                // call_start_msg and sms_start_msg strings as fallbacks.
                String callStart = getString(LocalizedMessages
                        .getCallMessage(language_type));

                if (callStart == null) {
                    callStart = getString(R.string.call_start_msg);
                }

                String smsStart = getString(LocalizedMessages
                        .getSmsMessage(language_type));

                if (smsStart == null) {
                    smsStart = getString(R.string.sms_start_msg);
                }

                // The time text is read from app resources in selectedLocale itself rather than
                // the device locale, falling back to the default time_msg.
                String timeStart = LocaleStrings.getStringByLocal(
                        getApplicationContext(), R.string.time_msg,
                        selectedLocale);
                if (timeStart == null) {
                    timeStart = getString(R.string.time_msg);
                }
                settings.saveSettingsString("start_time_msg", timeStart);
                settings.saveSettingsString("start_text", callStart);
                settings.saveSettingsString("start_text_sms", smsStart);

                if (PermissionChecker.areExplicitPermissionsRequired()) {
                    Intent intent = new Intent(getApplicationContext(),
                            AppPremissionReq.class);
                    // FLAG_ACTIVITY_CLEAR_TASK exists from API 11. With it, this screen is cleared
                    // from the back stack; older devices get only NEW_TASK and CLEAR_TOP.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    else
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    launchAndFinish(intent);

                    // The setup-done flag is written after finish() was requested; finish does not
                    // stop this method, so the save still runs.
                    settings.saveistboolean(
                            AppSettings2.PREF_KEY_LANG_SETUP,
                            true);
                } else {
                    Intent intent = new Intent(getApplicationContext(),
                            AppMainScreen.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    else
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    launchAndFinish(intent);
                    settings.saveistboolean(
                            AppSettings2.PREF_KEY_LANG_SETUP,
                            true);

                    if (AnnouncerUtils.AndroidGB) {
                        finish();
                    }
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.testpassedcheck,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Non-cancelable dialog for a language the engine cannot use. OK switches to US English
     * through DefaultLanguageListener, and Cancel closes the screen. The text adds a network hint
     * chosen by connection state.
     */
    protected void showMissingLanguageDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                AppLocaleLanguage.this);
        builder.setCancelable(false);

        String msg2 = AppLocaleLanguage.this
                .getString(R.string.language_msg2);

        // Without a network connection, language_msg3 replaces the usual second part of the
        // message.
        if (!AnnouncerUtils.haveNetworkConnection(getApplicationContext()))
            msg2 = AppLocaleLanguage.this.getString(R.string.language_msg3);

        // Used as the first part of the message when no locale is selected or building the name
        // throws.
        String language = getResources().getString(R.string.language_msg2);

        try {
            if (selectedLocale != null) {
                // The language name is shown in the locale's own language, but the country uses
                // the device's default locale, for example "English (United States)".
                String localeName = selectedLocale.getDisplayLanguage(selectedLocale)
                        + " (" + selectedLocale.getDisplayCountry() + ")";
                language = String.format(
                        getResources().getString(R.string.language_msg1), localeName);
            }
        } catch (Exception e) {
        }

        builder.setMessage(language + msg2);
        builder.setTitle(AppLocaleLanguage.this.getString(R.string.language_miss));
        builder.setPositiveButton(android.R.string.ok,
                new DefaultLanguageListener());
        builder.setNegativeButton(android.R.string.cancel,
                new CancelDialogListener());

        builder.create();
        builder.show();
    }

    /**
     * Closing the missing-language dialog with Cancel ends this setup screen.
     */
    class CancelDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            AppLocaleLanguage.this.finish();
        }
    }

    /**
     * Install button of the action dialog: opens the system voice-data installer only when some
     * activity resolves for it. Unlike the main install button, it leaves sCheckData unchanged.
     */
    class InstallDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {

            final PackageManager pm = AppLocaleLanguage.this.getPackageManager();
            if (pm != null) {
                try {
                    Intent installIntent = new Intent();
                    installIntent
                            .setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    if (pm.resolveActivity(installIntent,
                            PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        AppLocaleLanguage.this.startActivity(installIntent);
                    }

                } catch (ActivityNotFoundException e) {
                }
            }
        }
    }

    /**
     * Non-cancelable help dialog offering Done (OkDialogListener) or Install
     * (InstallDialogListener). It is shown from onResume while sCheckData is set, and when the
     * installer launch throws.
     */
    protected void showActionDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                AppLocaleLanguage.this);
        builder.setCancelable(false);
        builder.setMessage(AppLocaleLanguage.this
                .getString(R.string.action_msg));
        builder.setTitle(AppLocaleLanguage.this.getString(R.string.help));
        builder.setPositiveButton(R.string.done, new OkDialogListener());
        builder.setNegativeButton(R.string.install,
                new InstallDialogListener());
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The message view exists only after show(), so the custom font is applied afterwards; a
        // failed lookup is ignored.
        try {
            TextView messageText = (TextView) dialog
                    .findViewById(android.R.id.message);
            if (typeface != null)
                messageText.setTypeface(typeface);
        } catch (Exception e) {
        }
    }

    /**
     * Install/verify button: after a test has been played, it opens the voice-data installer when
     * one resolves and sets sCheckData, so that returning to this screen shows the action dialog.
     */
    class TestButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            if (testPlayed) {
                try {
                    final PackageManager pm = getPackageManager();
                    if (pm != null) {
                        Intent installIntent = new Intent();
                        installIntent
                                .setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                        if (pm.resolveActivity(installIntent,
                                PackageManager.MATCH_DEFAULT_ONLY) != null) {
                            startActivity(installIntent);
                        }
                        // Set whenever a PackageManager is returned, whether or not an installer
                        // activity was found.
                        sCheckData = true;
                    }
                } catch (ActivityNotFoundException e) {
                    // If startActivity throws, the action dialog is shown at once instead of
                    // waiting for onResume.
                    showActionDialog();
                }

            } else {
                Toast.makeText(getApplicationContext(), R.string.testpassedcheck,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    class LanguageClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            showPopup(popupView, defaultMsgLayout);
        }
    }

    /**
     * Dismisses the popup on a touch outside it and consumes that touch; other touches pass
     * through (returns false).
     */
    class PopupTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                popupWindow.dismiss();
                return true;
            }
            return false;
        }
    }

    /**
     * OK button of the missing-language dialog: switches to US English, saves DEFAULT_LANG,
     * updates the label and runs the voice-data check again. Its result comes back through
     * onActivityResult and may open the missing-language dialog again. testPlayed is not changed.
     */
    class DefaultLanguageListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            try {
                selectedLocale = Locale.US;
                tts.setLanguage(Locale.US);
                settings.saveSettingsString("select_locale",
                        AnnouncerUtils.DEFAULT_LANG);
                defaultMsgView.setText("English (United States)");

                String changedStr = AppLocaleLanguage.this
                        .getString(R.string.lang_changed);
                String sub_changedStr = AppLocaleLanguage.this
                        .getString(R.string.lang_changed_sub);
                Toast.makeText(getApplicationContext(),
                        changedStr + " " + sub_changedStr, Toast.LENGTH_LONG)
                        .show();

                Intent checkIntent = new Intent();
                checkIntent
                        .setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                startActivityForResult(checkIntent, MY_TTS_CHECK_CODE);
            } catch (ActivityNotFoundException e) {
                // Only ActivityNotFoundException is caught, which is thrown when no activity
                // handles the data check; it shows the not-supported toast.
                Toast.makeText(getApplicationContext(), R.string.notsupported,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Wires five theme buttons, each with its own marker view: a click shows that marker, hides
     * the other four, stores the theme and applies it. AnnouncerUtils.ThemeAvaliable must hold at
     * least five entries. The first theme is preselected on screen but saved only after a click.
     */
    protected void setupThemeButtons() {
        selectedTheme = AnnouncerUtils.ThemeAvaliable[0];

        final View view_thm_1 = findViewById(R.id.view_thm_1);
        final Button theme_sel1 = (Button) findViewById(R.id.theme_sel1);
        final View view_thm_2 = findViewById(R.id.view_thm_2);
        final Button theme_sel2 = (Button) findViewById(R.id.theme_sel2);
        final View view_thm_3 = findViewById(R.id.view_thm_3);
        final Button theme_sel3 = (Button) findViewById(R.id.theme_sel3);
        final View view_thm_4 = findViewById(R.id.view_thm_4);
        final Button theme_sel4 = (Button) findViewById(R.id.theme_sel4);
        final View view_thm_5 = findViewById(R.id.view_thm_5);
        final Button theme_sel5 = (Button) findViewById(R.id.theme_sel5);

        view_thm_1.setVisibility(View.VISIBLE);

        theme_sel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTheme = AnnouncerUtils.ThemeAvaliable[0];
                view_thm_1.setVisibility(View.VISIBLE);
                view_thm_2.setVisibility(View.INVISIBLE);
                view_thm_3.setVisibility(View.INVISIBLE);
                view_thm_4.setVisibility(View.INVISIBLE);
                view_thm_5.setVisibility(View.INVISIBLE);
                applyTheme();
            }
        });

        theme_sel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTheme = AnnouncerUtils.ThemeAvaliable[1];
                view_thm_2.setVisibility(View.VISIBLE);
                view_thm_1.setVisibility(View.INVISIBLE);
                view_thm_3.setVisibility(View.INVISIBLE);
                view_thm_4.setVisibility(View.INVISIBLE);
                view_thm_5.setVisibility(View.INVISIBLE);
                applyTheme();
            }
        });

        theme_sel3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTheme = AnnouncerUtils.ThemeAvaliable[2];
                view_thm_3.setVisibility(View.VISIBLE);
                view_thm_1.setVisibility(View.INVISIBLE);
                view_thm_2.setVisibility(View.INVISIBLE);
                view_thm_4.setVisibility(View.INVISIBLE);
                view_thm_5.setVisibility(View.INVISIBLE);
                applyTheme();
            }
        });

        theme_sel4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTheme = AnnouncerUtils.ThemeAvaliable[3];
                view_thm_4.setVisibility(View.VISIBLE);
                view_thm_1.setVisibility(View.INVISIBLE);
                view_thm_3.setVisibility(View.INVISIBLE);
                view_thm_2.setVisibility(View.INVISIBLE);
                view_thm_5.setVisibility(View.INVISIBLE);
                applyTheme();
            }
        });

        theme_sel5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTheme = AnnouncerUtils.ThemeAvaliable[4];
                view_thm_5.setVisibility(View.VISIBLE);
                view_thm_1.setVisibility(View.INVISIBLE);
                view_thm_3.setVisibility(View.INVISIBLE);
                view_thm_2.setVisibility(View.INVISIBLE);
                view_thm_4.setVisibility(View.INVISIBLE);
                applyTheme();
            }
        });
    }

    /**
     * Stores the theme, then re-reads AnnouncerUtils.Button, PlayDrawable and the bar colours
     * after selectTheme and applies them to this screen. The activity theme set in onCreate is not
     * switched here.
     */
    protected void applyTheme() {
        settings.saveSettingsString("theme_select", selectedTheme);
        AnnouncerUtils.selectTheme(getApplicationContext());
        installButton.setBackgroundResource(AnnouncerUtils.Button);
        // testLocaleButton is assigned in onCreate after setupThemeButtons, but before any theme
        // click can reach this line.
        testLocaleButton.setBackgroundResource(AnnouncerUtils.PlayDrawable);
        try {
            // Status-bar colouring needs Lollipop-level window APIs. A missing action bar or
            // another failure is swallowed and leaves the bars unchanged.
            if (AnnouncerUtils.AndroidL) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(AnnouncerUtils.StatusBarColor);
                this.getActionBar().setBackgroundDrawable(
                        new ColorDrawable(AnnouncerUtils.ActionBarColor));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Receives the voice-data check result: CHECK_VOICE_DATA_PASS speaks the test, and any other
     * code opens the missing-language dialog.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        switch (requestCode) {
            case MY_TTS_CHECK_CODE: {
                if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                    playTest();
                } else {
                    showMissingLanguageDialog();
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * setTheme must come before super.onCreate and setContentView so the inflated views use the
     * stored theme. defaultMsgView must be assigned before setupViews. The engine is created here,
     * but onInit is called later, after it starts.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.setTheme(AnnouncerUtils.ThemeSelected);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callannouncer_test_locale);

        appContext = getApplicationContext();
        defaultMsgView = (TextView) findViewById(R.id.default_msg);
        defaultMsgLayout = (RelativeLayout) findViewById(R.id.default_msg_lay);
        settings = AppSettings2.GetInstance(appContext);
        typeface = AnnouncerUtils.getFont(this.getApplicationContext());

        setupViews();
        updateDefaultLanguageText();
        setupThemeButtons();

        // Called only for its side effect; the returned instance is not kept.
        LocalizedMessages.getInstance();

        // Clears a flag left by an earlier instance so that the first onResume does not show the
        // action dialog.
        sCheckData = false;
        // This activity is the OnInitListener, so onInit receives the start-up status.
        tts = new TextToSpeech(appContext, AppLocaleLanguage.this);

        testLocaleButton = (ImageButton) findViewById(R.id.testlocale);
        testLocaleButton.setBackgroundResource(AnnouncerUtils.PlayDrawable);
        installLayout = (RelativeLayout) findViewById(R.id.install_lay);
        final Animation pushLeftIn = AnimationUtils.loadAnimation(this,
                R.anim.push_left_in);

        testLocaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Set before the language check, so it is true even when the test ends in the
                // missing-language dialog.
                testPlayed = true;
                checkAndSpeak();
                // Switches the install area to verify mode and slides it into view.
                installMsgView.setText(R.string.install_txt);
                installButton.setText(R.string.verify);
                installLayout.setVisibility(View.VISIBLE);
                installLayout.startAnimation(pushLeftIn);
            }
        });

        // The popup content is inflated once and reused by every showPopup call.
        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(
                R.layout.callannouncer_language_popupview, null, false);
        final ListView langList = (ListView) popupView
                .findViewById(R.id.langlist);
        // The language list is static and built once, in onInit when the engine is up. Later
        // instances reuse it without querying the engine again.
        fillLanguageList();
        // position indexes langItems and AnnouncerUtils.listItemsValue in parallel, and the value
        // maps to a Locale through listItemLocale. An empty list gives Locale.US. Picking clears
        // testPlayed, so the new language must be tested.
        langList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent,
                                    final View view, final int position, final long id) {
                testPlayed = false;
                defaultMsgView.setText(langItems[position]);
                installMsgView.setText(R.string.install_other);
                installButton.setText(R.string.install);
                selectedLocale = (AnnouncerUtils.listItemsEntry.size() == 0 ? Locale.US
                        : AnnouncerUtils.listItemLocale
                        .get(AnnouncerUtils.listItemsValue.get(position)));
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Shows the static language list in the popup.
     */
    private void fillLanguageList() {
        // Copies the shared entries into langItems, which the item listener indexes by position.
        // Before the list is built the adapter is empty.
        langItems = AnnouncerUtils.listItemsEntry
                .toArray(new String[AnnouncerUtils.listItemsEntry.size()]);
        ((ListView) popupView.findViewById(R.id.langlist)).setAdapter(new ArrayAdapter(
                AppLocaleLanguage.this, R.layout.callannouncer_simple_listview_items,
                R.id.text_item, langItems));
    }

    /**
     * tts is already null if launchAndFinish ran, so shutdown happens at most once.
     */
    @Override
    protected void onDestroy() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Builds the language list (the engine answers isLanguageAvailable only once it is up) and sets
     * the default locale only when the engine starts up successfully. On failure, selectedLocale
     * stays as it was.
     */
    @Override
    public void onInit(int status) {
        // When an earlier instance already built the shared list, only selectedLocale is set. On
        // success it always becomes DEFAULT_LOCALE, replacing any pick made before start-up
        // finished.
        if (status == TextToSpeech.SUCCESS) {
            if (AnnouncerUtils.listItemsEntry.size() == 0) {
                AnnouncerUtils.createList(getApplicationContext(), tts);
                fillLanguageList();
                updateDefaultLanguageText();
            }
            selectedLocale = AnnouncerUtils.DEFAULT_LOCALE;
        }
    }

    /**
     * The action dialog reappears on each resume while sCheckData stays true; only onCreate resets
     * it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (sCheckData) {
            showActionDialog();
        }
    }

}
