/*
 * Android service that speaks the current time through text-to-speech and then stops itself.
 * onStartCommand either tears everything down when asked to shut, or checks the enable and call
 * settings and creates a new TextToSpeech engine. onInit picks the language, fills the shared
 * speak parameters and posts message 100 to startHandler; announce then reads the settings, sets
 * pitch, rate and music-stream volume, builds the sentence and posts message 0 to speakHandler.
 * speakHandler and the utterance listeners form a loop that speaks the sentence again 500 ms after
 * each one finishes until utteranceCount reaches repeatCount, then release stops the service.
 * Turning the phone face down ends speech early, and onDestroy puts the saved volume back.
 */
package com.peltanor.calleridannounce.announcerid.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;
import com.peltanor.calleridannounce.announcerid.preferences.LocalizedMessages;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A started service only: onBind returns null, so clients cannot bind to it. It is its own
 * OnInitListener, so creating the engine with this leads to onInit.
 */
public class TimeAnnouncementSer extends Service implements TextToSpeech.OnInitListener {
    /**
     * Set to the application context on each start command, then used by onInit to read
     * preferences and by onStartCommand to create the engine.
     */
    public static Context mContext;
    /**
     * Static, so it outlives a single service instance; each start shuts down the engine it refers
     * to and replaces it.
     */
    private static TextToSpeech tts;
    /**
     * Captured when the start command arrives, so the spoken time is that moment, not the moment
     * speech begins. announce speaks nothing while it is null.
     */
    private static Calendar calendar;
    /**
     * Setting keys read in announce. Rate and pitch are stored as strings in tenths ("10" means
     * 1.0), while the volume value is used directly as a stream level.
     */
    public final String CHANGE_VOLUME_DATA = "volume_settings";
    public final String PITCH_RATE = "speech_pitch_key";
    public final String SPEECH_RATE = "speech_rate_key";
    public final String TURN_TO_MUTE = "turn_over_to_mute";
    private Sensor sensor;
    private SensorManager sensorManager;
    private AppSettings2 settings = null;
    private AudioManager audioManager;
    /**
     * Music-stream level saved just before announce changes it; put back in onDestroy, or at the
     * start of the next announce while volumeChanged is set.
     */
    private int originalVolume;
    private SensorEventListener sensorListener = new FlipSensorListener();
    private float pitch;
    private String rateValue, volumeValue, pitchValue;
    private String speechText;
    private Locale locale;
    private boolean timeFormat24 = false;
    private boolean turnOverToMute;
    /**
     * Set only after setStreamVolume succeeds, so the volume is restored only when it was actually
     * changed.
     */
    private boolean volumeChanged;
    private SharedPreferences prefs;
    /**
     * Set once an accelerometer is found; guards every unregister of the flip listener.
     */
    private boolean hasSensor;
    private boolean onlyOnHeadphones;
    /**
     * Bound to the thread that builds the service, so announce runs on that thread rather than on
     * the engine's callback thread.
     */
    Handler startHandler = new Handler(new StartHandler());

    /**
     * Handles only code 100, which onInit posts; any other code is ignored but still reported as
     * handled.
     */
    class StartHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    announce();
                    break;
            }
            return true;
        }
    }

    private float speechRate;
    /**
     * Parsed from "repeat_time"; the number of times the sentence is spoken. utteranceCount counts
     * the ones already queued.
     */
    private int repeatCount;
    private int utteranceCount;
    Handler speakHandler = new Handler(new SpeakHandler());

    /**
     * Each message 0 either speaks one more copy or ends the run. With repeatCount 2, the first
     * message speaks copy 1, onDone schedules a second that speaks copy 2, and the third message
     * finds 2 >= 2 if one arrives. With repeatCount 0 the first message stops at once and nothing
     * is spoken.
     */
    class SpeakHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (utteranceCount >= repeatCount) {
                        stopAnnouncing();
                        break;
                    } else {
                        speakTime();
                    }
            }
            return true;
        }
    }

    /**
     * Removes the flip listener under the same condition announce uses to register it, then stops
     * the service, which leads to onDestroy. Errors from the sensor manager are swallowed so
     * stopSelf still runs.
     */
    private void release() {
        try {
            if(hasSensor && turnOverToMute&&  sensorManager != null){
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception e) {
        }
        this.stopSelf();
    }
    @SuppressLint("NewApi")
    private void announce() {
        try {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // Only the first accelerometer found is used for the face-down check.
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (sensors.size() > 0) {
                hasSensor = true;
                sensor = sensors.get(0);
            }

            audioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
            // Restores a level left changed by an earlier run first, so the originalVolume saved
            // below is the user's level and not the previous announcement's.
            if (volumeChanged) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            volumeChanged= false;
            // The switch has only a default branch, so every ringer mode takes the same path. The
            // play_silent, play_vibrate and play_Normal flags decide below, with profile modes on,
            // whether the current ringer mode is spoken in.
            switch (audioManager.getRingerMode()) {
                default:
                    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    boolean useProfileModes = false, play = true;
                    // Defaults: all three ringer modes play, flip-to-mute is on, and both
                    // headphone-only and profile modes are off.
                    if (prefs != null) {
                        final boolean playSilent = prefs != null ? prefs.getBoolean("play_silent", true) : true;
                        final boolean playVibrate = prefs != null ? prefs.getBoolean("play_vibrate", true) : true;
                        final boolean playNormal = prefs != null ? prefs.getBoolean("play_Normal", true) : true;

                        turnOverToMute = prefs != null ? prefs.getBoolean(TURN_TO_MUTE, true) : true;
                        onlyOnHeadphones = prefs != null ? prefs.getBoolean("only_on_headphones", false) : false;
                        useProfileModes = prefs != null ? prefs.getBoolean("use_profile_modes", false) : false;
                        int ringerMode = audioManager.getRingerMode();
                        // True only when the current ringer mode is one whose flag is on; in
                        // vibrate mode with play_vibrate off it is false.
                        play = (ringerMode == AudioManager.RINGER_MODE_SILENT && playSilent)
                                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE && playVibrate)
                                || (ringerMode == AudioManager.RINGER_MODE_NORMAL && playNormal);
                    }
                    // Only a wired headset counts. With only_on_headphones on and none plugged in,
                    // the service stops before the flip listener is registered or any settings are
                    // read.
                    boolean isHeadPhoned = audioManager.isWiredHeadsetOn();

                    if (onlyOnHeadphones && !isHeadPhoned) {
                        release();
                        return;
                    }

                    if(hasSensor && turnOverToMute){
                        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                    }

                    // With profile modes on, a ringer mode whose play setting is off announces
                    // nothing. The flip listener registered above is removed again by release.
                    if (useProfileModes && !play) {
                        release();
                        return;
                    }

                    // Without this settings object nothing can be read, so the service stops.
                    settings = AppSettings2.GetInstance(getApplicationContext());

                    if (settings == null) {
                        release();
                        return;
                    }
                    rateValue = settings.getSettingsStringDefault(SPEECH_RATE,
                            "10");
                    volumeValue = settings.getSettingsStringDefault(
                            CHANGE_VOLUME_DATA, "10");
                    timeFormat24 = prefs.getBoolean("time_format_ann", false);

                    pitchValue = settings.getSettingsStringDefault(PITCH_RATE,
                            "10");
                    String repeat = settings.getSettingsStringDefault("repeat_time", "1");
                    int vol;
                    // With pitch "15" and rate "8" this gives pitch 1.5 and rate 0.8. A parse
                    // failure in any one value resets all four to their defaults, including those
                    // that parsed.
                    try {
                        pitch = Float.valueOf(pitchValue.trim());
                        pitch = pitch / 10;

                        speechRate = Float.valueOf(rateValue.trim());
                        speechRate = speechRate / 10;

                        repeatCount = Integer.parseInt(repeat.trim());
                        vol = Integer.parseInt(volumeValue);
                    } catch (NumberFormatException e) {
                        pitch = 1.0f;
                        speechRate = 1.0f;
                        vol = 10;
                        repeatCount = 1;
                    }
                    // set volume
                    try {
                        // Saves the current level before setting the new one; vol is passed as an
                        // absolute stream index, not scaled to the stream's maximum. If either
                        // call throws, volumeChanged stays false and nothing is restored later.
                        originalVolume = audioManager
                                .getStreamVolume(AudioManager.STREAM_MUSIC);

                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
                        volumeChanged = true;
                    } catch (Exception e) {

                        volumeChanged = false;
                    }

                    // Applied to the shared engine before the first speak in this run.
                    tts.setPitch(pitch);
                    tts.setSpeechRate(speechRate);

                    // Locale.US keeps the 24-hour digits plain ASCII whatever the chosen locale,
                    // so the hour and minute can be read back as numbers.
                    SimpleDateFormat numberFormat = new SimpleDateFormat(
                            "HH:mm", Locale.US);

                    SimpleDateFormat amPm = new SimpleDateFormat("a", locale);

                    if (calendar != null) {
                        String time = numberFormat.format(calendar
                                .getTimeInMillis());
                        int hours = AnnouncerUtils.getHour(time);
                        int minutes = AnnouncerUtils.getMinute(time);

                        String strPM = null;
                        String strAM = null;
                        String hoursWord = null;
                        String hourWord = null;
                        String minutesWord = null;
                        String minuteWord = null;
                        // Marker for the current time in the chosen locale; replaced from the
                        // localized tables when a locale is set.
                        strPM = amPm.format(calendar.getTimeInMillis());

                        // With a locale, all six words come from the localized tables.
                        if (locale != null) {
                            strPM = getString(LocalizedMessages
                                    .getPM(AnnouncerUtils
                                            .strFromLocale(locale + "")));
                            strAM = getString(LocalizedMessages
                                    .getAM(AnnouncerUtils
                                            .strFromLocale(locale + "")));

                            hoursWord = getString(LocalizedMessages.getHours(
                                    AnnouncerUtils.strFromLocale(this.locale
                                            + "")
                            ));

                            hourWord = getString(LocalizedMessages.getHour(
                                    AnnouncerUtils.strFromLocale(this.locale
                                            + "")
                            ));

                            minutesWord = getString(LocalizedMessages.getMins(
                                    AnnouncerUtils.strFromLocale(this.locale
                                            + "")
                            ));

                            minuteWord = getString(LocalizedMessages.getMin(
                                    AnnouncerUtils.strFromLocale(this.locale
                                            + "")));

                        } else {
                            // With no locale, both markers become the formatter's text for the
                            // current time, because only the one that matches the hour is spoken;
                            // the resource strings are used only if that text is null.
                            if (strPM == null) {
                                strPM = getString(R.string.pm_hrs);
                                strAM = getString(R.string.am_hrs);
                            } else {
                                strAM = strPM;
                            }
                            hoursWord = getString(R.string.m_hours);
                            hourWord = getString(R.string.m_hour);

                            minutesWord = getString(R.string.m_mins);
                            minuteWord = getString(R.string.m_min);
                        }

                        speechText = "";
                        // 24-hour form uses the singular hour word for 0 and 1 and leaves out zero
                        // minutes: 13:05 gives "13 <hours> 5 <minutes>", 1:00 gives "1 <hour>".
                        if (timeFormat24) {
                            if (hours == 0 || hours == 1) {
                                speechText = hours + " " + hourWord;
                                if (minutes != 0) {
                                    if (minutes == 1) {
                                        speechText += (" " + minutes + " " + minuteWord);
                                    } else {
                                        speechText += (" " + minutes + " "
                                                + minutesWord);
                                    }
                                }
                            } else {
                                speechText = hours + " " + hoursWord;
                                if (minutes != 0) {
                                    if (minutes == 1) {
                                        speechText += (" " + minutes + " " + minuteWord);
                                    } else {
                                        speechText += (" " + minutes + " "
                                                + minutesWord);
                                    }
                                }
                            }
                        } else {
                            // Afternoon hours other than 12 drop to 1 to 11: 15:30 gives "3 30
                            // <pm>", while 12:00 gives "12 <pm>".
                            if (hours >= 12) {
                                if (hours != 12) {
                                    hours = hours % 12;
                                    if (minutes != 0) {
                                        speechText = hours + " " + minutes + " "
                                                + strPM;
                                    } else {
                                        speechText = hours + " " + strPM;
                                    }
                                } else {
                                    if (minutes != 0) {
                                        speechText = hours + " " + minutes + " "
                                                + strPM;
                                    } else {
                                        speechText = hours + " " + strPM;
                                    }
                                }
                            } else {
                                // Midnight hour speaks 12 when there are minutes: 00:20 gives " 12
                                // 20 <am>". With zero minutes the hour value 0 itself is spoken.
                                if (hours == 0) {
                                    if (minutes != 0) {
                                        speechText = " " + 12 + "  " + minutes
                                                + " " + strAM;
                                    } else {
                                        speechText = hours + " " + strAM;
                                    }
                                } else {
                                    if (minutes != 0) {
                                        speechText = hours + " " + minutes + " "
                                                + strAM;
                                    } else {
                                        speechText = hours + " " + strAM;
                                    }
                                }
                            }
                        }
                        // An optional prefix set by the user goes before the time, separated by
                        // one space.
                        String startPhrase = settings.getSettingsStringDefault("start_time_msg", "");
                        if (startPhrase != null && !startPhrase.equals("")) {
                            speechText = startPhrase + " " + speechText;
                        }
                        // The message is handled only after announce returns to the looper, so the
                        // listener set just below is already in place for the first utterance.
                        speakHandler.sendEmptyMessage(0);

                        // Before API 15 only the older completion callback exists; both listeners
                        // drive the same speakHandler loop.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            tts.setOnUtteranceCompletedListener(new UtteranceCompletedListener());
                        } else {
                            tts.setOnUtteranceProgressListener(new SpeechProgressListener());
                        }
                    }

                    break;
            }
        } catch (Exception e) {
            release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent starts nothing, and START_NOT_STICKY keeps the system from restarting
            // the service on its own.
            if (intent == null) return START_NOT_STICKY;

            mContext = getApplicationContext();
            calendar = Calendar.getInstance();

            LocalizedMessages.getInstance();

            // The string extra "shut" is a stop request: speech is flushed, the engine is shut
            // down, the flip listener removed and the service stopped.
            String shutdown = intent.getStringExtra("android.calling.shut");
            if (shutdown != null && shutdown.equals("shut")) {
                if (tts != null) {
                    // Queuing an empty utterance with QUEUE_FLUSH drops anything still waiting
                    // before stop and shutdown.
                    tts.speak("", TextToSpeech.QUEUE_FLUSH, speakParams);
                    tts.stop();
                    tts.shutdown();
                }
                if (hasSensor && sensorManager != null) {
                    sensorManager.unregisterListener(sensorListener);
                }
                release();
            } else {
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(mContext);
                settings = AppSettings2.GetInstance(getApplicationContext());
                if (settings != null) {
                    // If either call flag is set while speak_in_call is off, or global_enable is
                    // off, the service stops without speaking. When settings is null these checks
                    // are skipped.
                    boolean voiceCall = settings.getSettingsBoolean("annoucer_call");
                    boolean smsCall = settings.getSettingsBoolean("annoucer_sms");

                    boolean speakInCall = preferences.getBoolean("speak_in_call", false);
                    boolean isCALL = (voiceCall || smsCall);
                    if (!preferences.getBoolean("global_enable", true) || (isCALL && !speakInCall)) {
                        this.release();
                        return START_NOT_STICKY;
                    }
                }

                if (preferences != null) {
                    // Each start creates a new engine, and the static tts field now refers to it;
                    // an earlier start's engine is shut down and its count dropped. onInit
                    // continues the flow once the engine is ready.
                    if (tts != null) tts.shutdown();
                    utteranceCount = 0;
                    // Creating the engine is asynchronous; nothing else happens until onInit.
                    tts = new TextToSpeech(mContext, this);
                } else {
                    release();
                }
            }
        } catch (Exception e) {
        }
        return START_NOT_STICKY;
    }

    /**
     * Called from speakHandler once the count is reached; removes the flip listener whenever a
     * sensor exists, then stops the service.
     */
    protected void stopAnnouncing() {
        if (startHandler != null) {
            startHandler.removeMessages(0);
            try {
                if(hasSensor && sensorManager != null ){
                    sensorManager.unregisterListener(sensorListener);
                }
            } catch (Exception e) {
            }
            release();
        }
    }
    /**
     * The count goes up before the id is built, so ids run SmartAnnouncer1, SmartAnnouncer2 and so
     * on. QUEUE_ADD puts the sentence after anything the engine is still speaking, and the id lets
     * the listeners report its end.
     */
    private void speakTime() {
        utteranceCount++;
        if (speakParams != null) {
            speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "SmartAnnouncer" + utteranceCount);
        }
        tts.speak(speechText,TextToSpeech.QUEUE_ADD, speakParams);
    }

    @Override
    public void onDestroy() {
        try {
            if (volumeChanged && audioManager != null) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        originalVolume, 0);
            }
        } catch (Exception e) {
            volumeChanged = false;
        }

        if (tts != null) {
            tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
            tts.stop();
            tts.shutdown();
        }
        if (hasSensor && sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // Init failure or a missing engine ends the service at once.
        if (status == TextToSpeech.SUCCESS && tts != null) {
            try {
                locale = null;
                SharedPreferences pref = PreferenceManager
                        .getDefaultSharedPreferences(mContext);
                if (pref != null) {
                    // The saved locale name is passed to AnnouncerUtils.checkLocal with the
                    // engine; its result may be null, in which case the US locale is set below.
                    String localeName = pref.getString("select_locale",
                            AnnouncerUtils.DEFAULT_LANG);
                    locale = AnnouncerUtils.checkLocal(getApplicationContext(), localeName, tts);
                }

                // Stays -1 if the availability check throws, which routes to the US fallback.
                // Non-negative results are the TextToSpeech LANG_AVAILABLE levels; negative ones
                // mean missing data or no support.
                int chk = -1;
                try {
                    chk = tts.isLanguageAvailable(locale);
                } catch (Exception e) {
                }
                if (chk >= 0) {
                    try {
                        if (locale == null) {
                            tts.setLanguage(Locale.US);
                        } else {
                            tts.setLanguage(locale);
                        }
                    } catch (Exception e) {
                        tts.setLanguage(Locale.US);
                    }
                } else {
                    tts.setLanguage(Locale.US);
                }
                // Routes speech to the music stream, the same stream whose volume announce sets.
                speakParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));

                // Placeholder id; speakTime replaces it with a numbered one before each speak.
                speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "" + ("smartAnnouncer".hashCode()));
                // announce runs initDelay ms later, on startHandler's thread.
                startHandler.sendEmptyMessageDelayed(100, initDelay);
            } catch (Exception e) {
                release();
            }
        } else {
            release();
        }
    }

    /**
     * Registered in announce only when flip-to-mute is on and an accelerometer exists.
     */
    class FlipSensorListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Device turned face down: stop speaking and end the service
            int zAxis = (int) event.values[2];
            // Lying face down reads about -9.8 on the z axis. The int cast truncates toward zero,
            // so -8.9 becomes -8 and triggers, while -7.9 becomes -7 and does not.
            if (zAxis <= -8 && tts != null) {
                tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                tts.stop();
                tts.shutdown();
                try {
                    if(hasSensor && sensorManager != null){
                        sensorManager.unregisterListener(sensorListener);
                    }
                } catch (Exception e) {
                }
                release();
            }
        }
    }

    /**
     * Delay in milliseconds between a successful onInit and announce.
     */
    private int initDelay = 50;

    /**
     * Shared by every speak call: onInit adds the stream and a first id, and speakTime replaces
     * the id each time.
     */
    HashMap<String, String> speakParams = new HashMap<String, String>();

    /**
     * Callback for APIs below 15: ends the service when the count equals repeatCount, otherwise
     * schedules the next copy after 500 ms.
     */
    class UtteranceCompletedListener implements TextToSpeech.OnUtteranceCompletedListener {

        @Override
        public void onUtteranceCompleted(String utteranceId) {
            if (utteranceCount == repeatCount) {
                TimeAnnouncementSer.this.release();
            } else {
                speakHandler.sendEmptyMessageDelayed(0, 500);
            }
        }
    }

    /**
     * Its callbacks may arrive off the main thread; posting to speakHandler moves the next speak
     * back onto the handler's thread.
     */
    class SpeechProgressListener extends UtteranceProgressListener {

        @Override
        public void onDone(String utteranceId) {
            // Once enough copies are queued, any pending speak message is removed before stopping,
            // so no extra copy starts after release.
            if (utteranceCount >= repeatCount) {
                speakHandler.removeMessages(0);
                TimeAnnouncementSer.this.release();
            } else {
                speakHandler.sendEmptyMessageDelayed(0, 500);
            }
        }

        @Override
        public void onError(String utteranceId) {
            // A failed utterance counts as spoken, so the loop goes on or ends as after onDone.
            onDone(utteranceId);
        }

        /**
         * Nothing is needed when an utterance starts; only its end drives the loop.
         */
        @Override
        public void onStart(String utteranceId) {

        }
    }

}
