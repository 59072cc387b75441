/*
 * Speaks a configured phrase chosen by whether a data connection is active, repeats it a set
 * number of times, then stops itself. onStartCommand checks the enable preferences and builds a
 * fresh TextToSpeech engine. The engine's onInit picks a language, fills speakParams and posts
 * message 100 to startHandler, which runs startAnnouncement. That method applies the ringer,
 * headphone and flip-to-mute rules, sets music-stream volume, pitch and rate, and posts message 0
 * to speakHandler. speakHandler and the utterance listeners then loop until spokenCount reaches
 * repeatCount. onDestroy restores the saved volume, shuts the engine down and clears both
 * handlers.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class InternetService extends Service implements TextToSpeech.OnInitListener {
    /**
     * Static, so a new engine created in onStartCommand replaces the reference held by any earlier
     * start of this service, after shutting that one down.
     */
    private static TextToSpeech tts;
    private AudioManager audioManager;
    private String rateText, volumeText, pitchText, speechText;
    private AppSettings2 settings;
    private SharedPreferences prefs;
    private float pitch, speechRate;
    /**
     * Music-stream volume read before the announcement's own volume is set. volumeChanged tells
     * startAnnouncement and onDestroy that this value must be written back.
     */
    private int originalVolume;
    private boolean volumeChanged;
    private SensorManager sensorManager;
    private Sensor sensor;
    /**
     * Set only when an accelerometer is found. It gates both registering and unregistering the
     * flip listener.
     */
    private boolean hasSensor;
    private boolean muteOnFlip;
    /**
     * Parsed from repeat_data. speakNext raises spokenCount once per utterance and the loop ends
     * when it reaches repeatCount, so "3" speaks the phrase three times.
     */
    private int repeatCount;
    private int spokenCount;

    public final String CHANGE_VOLUME_DATA = "volume_settings";
    public final String PITCH_RATE = "speech_pitch_key";
    public final String SPEECH_RATE = "speech_rate_key";
    public final String TURN_TO_MUTE = "turn_over_to_mute";
    private boolean onlyOnHeadphones;
    /**
     * Application context stored by onStartCommand. loadSpeechText and onInit read it, so they can
     * only run after a start command has set it.
     */
    public static Context mContext;

    /**
     * Picks the data_on text when the active network is connected or connecting, and data_off
     * otherwise. speechText is cleared first, so any exception leaves it empty and the loop speaks
     * an empty string.
     */
    private void loadSpeechText() {

        try {
            speechText = "";
            ConnectivityManager conn = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();
            // No active network, reported as null info, counts as off.
            boolean internetOn = networkInfo != null && networkInfo.isConnectedOrConnecting();
            speechText = internetOn && settings != null ? settings.getSettingsStringDefault("data_on", "") : settings.getSettingsStringDefault("data_off", "");
        } catch (Exception ignored) {/* invalid data*/}
    }

    /**
     * Runs startAnnouncement when the delayed message 100 from onInit arrives. Other message codes
     * are ignored but still reported as handled.
     */
    class StartCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what == 100) {
                startAnnouncement();
            }

            return true;
        }
    }

    /**
     * Decides whether to speak at all, then sets up volume, voice and the speak loop. Each early
     * exit goes through stopAnnouncement, which ends the service, and any unexpected exception
     * does the same.
     */
    @SuppressLint("NewApi")
    private void startAnnouncement() {

        try {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (sensors.size() > 0) {
                hasSensor = true;
                sensor = sensors.get(0);
            }
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // A repeated start first restores the volume an earlier run changed. That way the
            // value saved further down is the user's own and not the announcement's.
            if (volumeChanged) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            volumeChanged = false;
            boolean isSilentMode = false, isVibrateMode = false, isNormalMode = false;


            // Any ringer mode other than these three leaves all flags false, so with profile modes
            // on it counts as disabled.
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    isSilentMode = true;
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    isVibrateMode = true;
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    isNormalMode = true;
                    break;
            }

            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            if (prefs != null) {
                if (prefs.getBoolean("use_profile_modes_data", false)) {
                    boolean SilentEnabled = prefs.getBoolean("play_silent", true);
                    boolean VibEnabled = prefs.getBoolean("play_vibrate", true);
                    boolean NormalEnabled = prefs.getBoolean("play_Normal", true);


                    // Example: silent mode with play_silent off and profile modes on stops here.
                    // With profile modes off, this check is skipped entirely.
                    if (!((isSilentMode && SilentEnabled) || (isVibrateMode && VibEnabled) || (isNormalMode && NormalEnabled))) {
                        stopAnnouncement();
                        return;
                    }
                }

                muteOnFlip = prefs.getBoolean(TURN_TO_MUTE, true);
                onlyOnHeadphones = prefs.getBoolean("only_on_headphones", false);
            }

            // With only_on_headphones set, a missing wired headset ends the service before any
            // volume is changed.
            boolean headsetOn = audioManager.isWiredHeadsetOn();
            if (onlyOnHeadphones && !headsetOn) {
                stopAnnouncement();
                return;
            }

            // The flip listener is registered only when an accelerometer exists and
            // turn_over_to_mute is on, which is its default.
            if (hasSensor && muteOnFlip)
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);


            settings = AppSettings2.GetInstance(getApplicationContext());

            if (settings == null) {
                stopAnnouncement();
                return;
            }

            // Pitch and rate are stored as tenths: "10" becomes 1.0 and "15" becomes 1.5 after the
            // division below.
            rateText = settings.getSettingsStringDefault(SPEECH_RATE, "10");
            volumeText = settings.getSettingsStringDefault(CHANGE_VOLUME_DATA, "10");
            pitchText = settings.getSettingsStringDefault(PITCH_RATE, "10");
            String repeatText = settings.getSettingsStringDefault("repeat_data", "1");

            // avoid incorrect values
            int volume = 10;
            // One bad value resets all four settings together to their defaults, not just the one
            // that failed.
            try {
                pitch = Float.valueOf(pitchText.trim());
                pitch /= 10;
                speechRate = Float.valueOf(rateText.trim());
                speechRate /= 10;
                repeatCount = Integer.parseInt(repeatText.trim());
                volume = Integer.parseInt(volumeText);
            } catch (NumberFormatException ignored) {
                // fall back to defaults
                pitch = 1.0f;
                speechRate = 1.0f;
                volume = 10;
                repeatCount = 1;

            }


            // The volume is a raw stream index passed straight to setStreamVolume. If that call
            // throws, volumeChanged stays false and nothing is written back later.
            try {
                // remember the current volume and apply the configured one
                originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                volumeChanged = true;

            } catch (Exception ex) {
                volumeChanged = false;
            }


            tts.setPitch(pitch);
            tts.setSpeechRate(speechRate);

            // now decide on method of completion of speech
            // depends on API level
            speakHandler.sendEmptyMessage(0);
            // The message 0 posted just above is handled on this same thread only after this
            // method returns, so the listener set here is in place before the first utterance.
            // Both listeners post the next loop step 500 ms after an utterance ends.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // completion listener will start another loop
                tts.setOnUtteranceCompletedListener(new CompletionListener());
            } else {
                // utterance stuff for >= 15
                tts.setOnUtteranceProgressListener(new SpeechProgressListener());
            }
        } catch (Exception ignored) {
            /* Unknown Exception*/
            stopAnnouncement();
        }
    }

    /**
     * Unregisters the flip listener only under the same conditions that registered it, then asks
     * the system to stop. onDestroy does the remaining cleanup.
     */
    private void stopAnnouncement() {

        try {
            if (hasSensor && muteOnFlip && sensorManager != null)
                sensorManager.unregisterListener(sensorListener);
        } catch (Exception ignored) {/* Unknown Exception*/}
        stopSelf();
    }


    // basic listener
    class CompletionListener implements TextToSpeech.OnUtteranceCompletedListener {
        /**
         * Below API 15, this ends the service when exactly repeatCount utterances have been
         * spoken. Otherwise it schedules the next one after 500 ms.
         */
        @Override
        public void onUtteranceCompleted(String uttId) {
            // stop and exit service once the repeat count is reached
            if (spokenCount == repeatCount) stopAnnouncement();
            else speakHandler.sendEmptyMessageDelayed(0, 500);
        }

    }

    class SpeechProgressListener extends UtteranceProgressListener {
        /**
         * The engine calls this once per finished utterance. Once the count is reached, any
         * pending loop message is dropped so no extra utterance starts before the service stops.
         */
        @Override
        public void onDone(String utteranceId) {

            // stop and exit service once the repeat count is reached
            if (spokenCount >= repeatCount) {
                speakHandler.removeMessages(0);
                stopAnnouncement();
            } else {
                speakHandler.sendEmptyMessageDelayed(0, 500);
            }
        }

        @Override
        public void onError(String utteranceId) {
            // A failed utterance counts as spoken, so the loop goes on or ends as after onDone.
            onDone(utteranceId);
        }

        @Override
        public void onStart(String utteranceId) {
        }
    }

    class SpeakLoopCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // Message 0 is one loop step: speak again, or finish once spokenCount has reached
            // repeatCount. With repeatCount 2, the first step speaks #1, onDone posts a step that
            // speaks #2, then onDone finds 2 >= 2 and stops.
            if (msg.what == 0) {
                if (spokenCount >= repeatCount)
                    onSpeechFinished();
                else
                    speakNext();
            }

            return true;
        }
    }

    /**
     * Bound to the thread that creates the service, so loop steps posted from the engine's
     * callbacks run there one at a time.
     */
    Handler speakHandler = new Handler(new SpeakLoopCallback());

    private void speakNext() {
        // next turn please
        spokenCount++;
        if (speakParams != null) {
            // Each repeat gets its own id, such as "SmartAnnouncer1" and "SmartAnnouncer2", in
            // place of the one set in onInit.
            speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "SmartAnnouncer" + spokenCount);
        }

        // QUEUE_ADD appends to anything still queued instead of cutting it off. speakParams
        // carries the music stream, whose volume was set earlier, and the utterance id the
        // listeners need.
        tts.speak(speechText, TextToSpeech.QUEUE_ADD, speakParams);
    }

    /**
     * Reached from the speak loop once no repeats remain; it ends the service through
     * stopAnnouncement.
     */
    protected void onSpeechFinished() {
        // we're finished with speech - start exit
        if (startHandler != null) {
            startHandler.removeMessages(0);
            stopAnnouncement();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {

        // Restores the music volume saved in startAnnouncement before the engine is released.
        try {
            if (volumeChanged && audioManager != null) audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC, originalVolume, 0);
        } catch (Exception ex) {
            volumeChanged = false;
        }

        if (tts != null) {
            // Speaking an empty string with QUEUE_FLUSH drops any queued utterances before stop
            // and shutdown.
            tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
            tts.stop();
            tts.shutdown();
        }
        if (hasSensor && sensorManager != null)
            sensorManager.unregisterListener(sensorListener);
        // Clearing both handlers keeps a delayed start (50 ms) or loop step (500 ms) from running
        // against a shut-down engine.
        startHandler.removeCallbacksAndMessages(null);
        speakHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * When engine init fails, the service stops. On success it selects the stored locale, falling
     * back to US English, fills speakParams and schedules startAnnouncement speakDelay ms later.
     */
    @Override
    public void onInit(int initStatus) {

        // check for successful instantiation
        if (initStatus == TextToSpeech.SUCCESS) {
            if (tts != null) {
                try {
                    int languageStatus = -1;
                    Locale locale = null;
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                    if (pref != null) {
                        locale = AnnouncerUtils.checkLocal(
                                getApplicationContext(),
                                pref.getString("select_locale", AnnouncerUtils.DEFAULT_LANG),
                                tts
                        );
                    }

                    try {
                        // If this check throws, languageStatus stays -1, which is below
                        // LANG_AVAILABLE, so US English is set.
                        languageStatus = tts.isLanguageAvailable(locale);
                    } catch (Exception ignored) {/* Language Is Not Available*/}
                    // Negative availability codes mean the language is missing or unsupported, and
                    // any of them selects US English.
                    if (languageStatus < TextToSpeech.LANG_AVAILABLE)
                        tts.setLanguage(Locale.US);
                    else if (locale != null) tts.setLanguage(locale);
                    else {
                        try {
                            tts.setLanguage(Locale.US);
                        } catch (Exception e) {
                            tts.setLanguage(Locale.US);
                        }
                    }


                    // and from here bind whether we want it
                    speakParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, "" + AudioManager.STREAM_MUSIC);
                    String utteranceId = "smartAnnouncer";
                    // The progress listeners need an utterance id to report completion; speakNext
                    // replaces this one with a numbered id for each utterance.
                    speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId.hashCode() + "");
                    // everything is ready, now we may start
                    startHandler.sendEmptyMessageDelayed(100, speakDelay);
                } catch (Exception ignored) {/* invalid language*/
                    stopAnnouncement();
                }
            }
        } else stopAnnouncement();
    }

    /**
     * Kept separate from speakHandler so the one-time start message and the repeating loop steps
     * can be cleared independently.
     */
    Handler startHandler = new Handler(new StartCallback());

    class FlipToMuteListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * The accelerometer z value is about -9.8 m/s² when the screen faces down. The int cast
         * truncates toward zero, so -8.6 becomes -8 and mutes, while -7.9 becomes -7 and does not.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            // acceleration on the z-axis
            int zAxis = (int) event.values[2];
            // if reversed down
            if (zAxis <= -8) {
                // Flipping cuts the speech off at once instead of waiting for the current repeat
                // to finish.
                if (tts != null) {
                    tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                    tts.stop();
                    tts.shutdown();

                    stopAnnouncement();

                }
            }
        }

    }

    private SensorEventListener sensorListener = new FlipToMuteListener();

    // parameters for each utterance
    HashMap<String, String> speakParams = new HashMap<String, String>();

    // delay before starting the announcement, in ms
    private int speakDelay = 50;

    /**
     * Each start either handles the shut request or, after the enable checks, creates a new
     * engine, and the rest of the sequence continues from onInit. Every path returns
     * START_NOT_STICKY, so the system does not recreate the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            mContext = getApplicationContext();
            try {

                // A "shut" extra silences and releases the current engine and ends the service
                // without announcing.
                String shut = intent.getStringExtra("android.calling.shut");

                if (shut != null && shut.equals("shut")) {
                    if (tts != null) {
                        tts.speak("", TextToSpeech.QUEUE_FLUSH, speakParams);
                        tts.stop();
                        tts.shutdown();
                    }
                    if (hasSensor && sensorManager != null)
                        sensorManager.unregisterListener(sensorListener);
                    stopAnnouncement();
                } else {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

                    settings = AppSettings2.GetInstance(getApplicationContext());
                    if (settings != null) {
                        boolean announceCall = settings.getSettingsBoolean("annoucer_call");
                        boolean announceSMS = settings.getSettingsBoolean("annoucer_sms");
                        boolean speak_in_call = prefs.getBoolean("speak_in_call_data", false);


                        // With the global switch off, nothing runs. With it on, if call or SMS
                        // announcing is enabled, speak_in_call_data must also be on or the service
                        // stops.
                        boolean globalEnabled = prefs.getBoolean("global_enable", true);
                        if (!globalEnabled) {
                            stopAnnouncement();
                            return START_NOT_STICKY;
                        } else if ((announceCall || announceSMS)) {
                            if (!speak_in_call) {
                                stopAnnouncement();
                                return START_NOT_STICKY;
                            }
                        }
                    }
                    // enable_data_tts defaults to true, so an unset preference still announces.
                    if (prefs != null) {
                        boolean dataEnabled = prefs.getBoolean("enable_data_tts", true);


                        if (!dataEnabled) {
                            stopAnnouncement();
                        } else {
                            loadSpeechText();
                            // An earlier start's engine is shut down and its count dropped, so
                            // only this start's announcement is spoken.
                            if (tts != null) tts.shutdown();
                            spokenCount = 0;
                            tts = new TextToSpeech(mContext, this);
                            return START_NOT_STICKY;
                        }
                    } else stopAnnouncement();
                }
            } catch (Exception ignored) {/* invalid extras*/}
        }
        return START_NOT_STICKY;
    }
}
