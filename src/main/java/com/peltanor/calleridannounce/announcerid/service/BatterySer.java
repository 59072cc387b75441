/*
 * Speaks a battery or charger announcement through TextToSpeech and then stops itself.
 * onStartCommand checks the preferences, builds speechText from the intent's BATTERY_ACT extra and
 * creates a new engine. onInit then sets the language and speech parameters and posts message 100,
 * which runs startAnnouncement. startAnnouncement applies the ringer-mode, headphone, volume,
 * pitch and rate settings and sends message 0, which starts a loop of speakNext calls, each spaced
 * 500 ms after the previous utterance ends, until spokenCount reaches repeatCount.
 * stopAnnouncement ends the service, and onDestroy restores the music volume and shuts the engine
 * down.
 */
package com.peltanor.calleridannounce.announcerid.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.BatteryManager;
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

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class BatterySer extends Service implements TextToSpeech.OnInitListener {


    /**
     * Set in onStartCommand to the application context; onInit reads preferences through it and
     * the engine is built with it, so both depend on onStartCommand having run first.
     */
    public static Context mContext;
    /**
     * BATTERY_ACT is the intent extra key read in onStartCommand; the other four constants are the
     * values it compares against to choose the message, and OK_BATTERY is never matched there.
     */
    public static final String POW_DISCON = "pow_discon";
    public static final String POW_CON = "pow_con";
    public static final String LOW_BATTERY = "low_bat";
    public static final String OK_BATTERY = "ok_bat";
    public static final String BATTERY_ACT = "bat_act";

    private AppSettings2 settings;

    /**
     * Built in onStartCommand and spoken unchanged on every repetition; it stays null when the
     * action extra matches none of the handled values.
     */
    private String speechText;

    /**
     * Static, so a later start of the service finds the previous engine and shuts it down before
     * replacing it.
     */
    private static TextToSpeech tts;

    private SharedPreferences prefs;

    private SensorManager sensorManager;

    /**
     * Set only in startAnnouncement when an accelerometer exists; it gates both registering and
     * unregistering the flip listener.
     */
    private boolean hasSensor;

    private boolean muteOnFlip;
    private boolean onlyWithHeadphones;

    /**
     * volumeChanged marks that originalVolume holds the music volume from before this service
     * changed it, so onDestroy and startAnnouncement know to put it back.
     */
    private boolean volumeChanged;
    private int originalVolume;
    private float speechRate;

    private String volumeSetting;

    /**
     * Settings keys whose stored values are in tenths, so "10" means a normal pitch or rate of
     * 1.0.
     */
    public final String CHANGE_VOLUME_DATA = "volume_settings";
    public final String PITCH_RATE = "speech_pitch_key";
    private String rateSetting;
    private String pitchSetting;
    private float pitch;
    public final String SPEECH_RATE = "speech_rate_key";

    public final String TURN_TO_MUTE = "turn_over_to_mute";

    /**
     * Loop counters: speakNext increments spokenCount before speaking, and the loop ends once
     * spokenCount reaches repeatCount.
     */
    private int repeatCount;
    private int spokenCount;
    private AudioManager audioManager;

    private Sensor sensor;
    private SensorEventListener sensorListener = new SensorListener();

    /**
     * startHandler handles only message 100, posted by onInit; speakHandler handles only message
     * 0, which drives one repetition.
     */
    Handler startHandler = new Handler(new StartCallback());
    Handler speakHandler = new Handler(new SpeakLoopCallback());

    /**
     * Delay in ms between engine initialisation and the start of the announcement.
     */
    private int delayMillis = 50;

    /**
     * Shared speak parameters: onInit puts the audio stream and a first utterance id, and
     * speakNext replaces the id on each repetition.
     */
    HashMap<String, String> speakParams = new HashMap<String, String>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Restores the music volume saved in startAnnouncement; any failure is ignored so the
        // engine still gets shut down below.
        try {
            if (volumeChanged && audioManager != null) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            }
        } catch (Exception ex) {
        }

        if (tts != null) {
            // Flushing with an empty utterance drops any queued repetitions before the engine is
            // stopped and released.
            tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
            tts.stop();

            tts.shutdown();
        }
        if (hasSensor && sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        super.onDestroy();
    }

    /**
     * Implement SensorEventListener interface.
     */
    class SensorListener implements SensorEventListener {

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            // For an accelerometer, values[2] is the acceleration along the screen's z axis; lying
            // face down reads about -9.8, which truncates to -9.
            int orientation = (int) event.values[2];
            // Only readings of -8 or lower, that is a phone turned screen down, cut the speech;
            // for example -9.5 truncates to -9 and passes, while -7.9 becomes -7 and returns.
            if (orientation > -8 || tts == null) {
                return;
            }
            tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
            tts.stop();

            tts.shutdown();
            // After the engine is released the service is stopped, so no further repetition can be
            // spoken.
            stopAnnouncement();
        }
    }

    /**
     * Implement Handler.Callback interface.
     */
    class StartCallback implements Handler.Callback {
        public boolean handleMessage(Message msg) {

            // Only message 100 from onInit starts the announcement; other codes are consumed and
            // ignored.
            if (msg.what == 100) {
                startAnnouncement();
            }
            return true;
        }
    }

    /**
     * Implement Handler.Callback interface.
     */
    class SpeakLoopCallback implements Handler.Callback {
        public boolean handleMessage(Message msg) {
            // With repeatCount 2: speakNext raises spokenCount to 1, onDone schedules message 0
            // again, speakNext raises it to 2, and the next onDone stops the service.
            if (msg.what == 0) {
                if (spokenCount < repeatCount) {
                    speakNext();
                } else {
                    finishAnnouncement();
                }
            }
            return true;
        }
    }

    /**
     * Implement UtteranceProgressListener interface.
     */
    class UtteranceListener extends UtteranceProgressListener {

        @Override
        public void onDone(String utteranceId) {

            // Once enough repetitions are spoken, pending loop messages are cleared so no extra
            // speakNext runs after the stop.
            if (spokenCount >= repeatCount) {
                speakHandler.removeMessages(0);
                stopAnnouncement();
            } else {
                // Otherwise the next repetition is posted 500 ms later, giving a pause between
                // utterances.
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

    /**
     * Implement OnUtteranceCompletedListener interface.
     */

    class LegacyUtteranceListener implements TextToSpeech.OnUtteranceCompletedListener {
        public void onUtteranceCompleted(String utteranceId) {

            // Stops when spokenCount equals repeatCount, otherwise schedules the next repetition
            // after 500 ms like the newer listener.
            if (spokenCount == repeatCount) {
                stopAnnouncement();
            } else {
                speakHandler.sendEmptyMessageDelayed(0, 500);
            }
        }
    }

    /**
     * Read the speech settings, register the sensor listener and start speaking.
     */
    private void startAnnouncement() {
        try {
            // The first accelerometer found is kept for the flip-to-mute listener; with none,
            // hasSensor stays false and flipping has no effect.
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        /* true if at least one accelerometer exists */
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (sensors.size() > 0) {
                hasSensor = true;
                sensor = sensors.get(0);
            }

            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Puts back a volume changed by an earlier run before originalVolume is captured again
            // below, so the saved value is not the already adjusted one.
            if (volumeChanged) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            volumeChanged = false;

            boolean play = true;

            boolean isRingerModeSilent = false;
            boolean isRingerModeVibrate = false;
            boolean isRingerModeNormal = false;

            // An unknown ringer mode leaves all three flags false, so with profile modes enabled
            // play becomes false and the service stops.
            switch (audioManager.getRingerMode()) {

                case AudioManager.RINGER_MODE_NORMAL:
                    isRingerModeNormal = true;
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    isRingerModeSilent = true;
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    isRingerModeVibrate = true;
                    break;
                default:
                    break;
            }

            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            if (prefs != null) {

                // When profile modes are enabled, speech goes ahead only if the current ringer
                // mode is one the user allowed; each mode is allowed by default.
                if (prefs.getBoolean("use_profile_modes_bat", false)) {
                    boolean playSilent = prefs.getBoolean("play_silent", true);
                    boolean playVibrate = prefs.getBoolean("play_vibrate", true);
                    boolean playNormal = prefs.getBoolean("play_Normal", true);
                    play = (isRingerModeSilent && playSilent) ||
                            (isRingerModeVibrate && playVibrate) ||
                            (isRingerModeNormal && playNormal);

                    if (!play) {
                        stopAnnouncement();
                        return;
                    }
                }

                // If prefs were null these fields keep their defaults of false, so flip-to-mute is
                // off and headphones are not required.
                muteOnFlip = this.prefs.getBoolean(TURN_TO_MUTE, true);
                onlyWithHeadphones = this.prefs.getBoolean("only_on_headphones", false);
            }

            boolean isPlugged = audioManager.isWiredHeadsetOn();
            // Speech is skipped only when headphones are required and no wired headset is
            // reported.
            if (!onlyWithHeadphones || isPlugged) {

                // The flip listener is registered only when it can also be unregistered by
                // stopAnnouncement, which checks the same two flags.
                if (hasSensor && muteOnFlip)
                    sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

                settings = AppSettings2.GetInstance(getApplicationContext());

                if (settings == null) {
                    stopAnnouncement();
                    return;
                }

                rateSetting = settings.getSettingsStringDefault(SPEECH_RATE, "10");
                volumeSetting = settings.getSettingsStringDefault(CHANGE_VOLUME_DATA, "10");
                pitchSetting = settings.getSettingsStringDefault(PITCH_RATE, "10");

                String repeatSetting = settings.getSettingsStringDefault("repeat_bat", "1");


                int volume = 10;
                // A single unparsable value resets all four to defaults, including ones already
                // parsed; for example a rate of "15" gives 1.5 and a pitch of "8" gives 0.8.
                try {
                    pitch = Float.valueOf(pitchSetting.trim());
                    pitch /= 10;
                    speechRate = Float.valueOf(rateSetting.trim());
                    speechRate /= 10;
                    repeatCount = Integer.parseInt(repeatSetting.trim());
                    volume = Integer.parseInt(volumeSetting);

                } catch (NumberFormatException ex) {
                    pitch = 1.0f;
                    speechRate = 1.0f;
                    repeatCount = 1;
                    volume = 10;
                }
                try {
                    // The current volume is saved before the new one is set; if either call
                    // throws, volumeChanged stays false and nothing is restored later.
                    originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    volumeChanged = true;
                } catch (Exception ex) {
                    volumeChanged = false;
                }

                tts.setPitch(pitch);
                tts.setSpeechRate(speechRate);
                // Both handlers use the looper of the thread that created the service, which is
                // also running this method, so message 0 is handled only after this method returns
                // and the listener set below is in place.
                speakHandler.sendEmptyMessage(0);
                // Older platforms use the completion listener; newer ones use the progress
                // listener, which also reports errors.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    tts.setOnUtteranceCompletedListener(new LegacyUtteranceListener());
                } else {
                    tts.setOnUtteranceProgressListener(new UtteranceListener());
                }
            } else {
                stopAnnouncement();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            stopAnnouncement();
        }
    }

    /**
     * Speak the battery message once.
     */
    private void speakNext() {

        try {

            // Incrementing before speaking makes each utterance id distinct, for example
            // "SmartAnnouncer1", then "SmartAnnouncer2".
            spokenCount++;
            String speakId = "SmartAnnouncer" + spokenCount;
            if (speakParams != null)
                speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, speakId);

            // QUEUE_ADD adds to the queue instead of cutting off anything still playing.
            tts.speak(speechText, TextToSpeech.QUEUE_ADD, speakParams);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unregister the sensor listener and stop the service.
     */
    private void stopAnnouncement() {

        try {
            // Mirrors the registration condition in startAnnouncement; errors are ignored so
            // stopSelf is always reached.
            if (hasSensor && muteOnFlip) {
                if (sensorManager != null)
                    sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception ex) {
        }

        // Ends the service, which leads to onDestroy restoring the volume and releasing the
        // engine.
        stopSelf();


    }

    /**
     * End announcement.
     */
    protected void finishAnnouncement() {

        // Clears start messages and resets the counter before stopping.
        if (startHandler != null) {
            startHandler.removeMessages(0);
            spokenCount = 0;
            stopAnnouncement();
        }
    }

    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {

                if (tts != null) {
                    // Starts as a negative code, so if the availability check below throws, the
                    // engine falls back to US English.
                    int result = TextToSpeech.LANG_MISSING_DATA;

                    Locale loc = null;
                    SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(BatterySer.mContext);

                    if (prf != null) {
                        String localeString = prf.getString("select_locale", AnnouncerUtils.DEFAULT_LANG);

                        loc = AnnouncerUtils.checkLocal(getApplicationContext(), localeString, tts);
                    }

                    try {
                        result = tts.isLanguageAvailable(loc);
                    } catch (Exception ex) {
                    }

                    // Negative results mean the chosen locale is missing or unsupported.
                    if (result < 0) {
                        tts.setLanguage(Locale.US);
                    } else if (loc != null) {

                        tts.setLanguage(loc);
                    } else {
                        try {
                            tts.setLanguage(Locale.US);
                        } catch (Exception ex) {
                            tts.setLanguage(Locale.US);
                        }
                    }

                    // Speech goes to the music stream, the same stream whose volume
                    // startAnnouncement adjusts.
                    speakParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
                    String uteranceID = "smartAnnouncer";
                    // A first utterance id; speakNext overwrites it before each utterance.
                    speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, uteranceID.hashCode() + "");

                    // The announcement begins only after initialisation succeeded, on the start
                    // handler after a short delay.
                    startHandler.sendEmptyMessageDelayed(100, delayMillis);

                }
            } else {
                stopAnnouncement();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            stopAnnouncement();
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A restart without an intent has no action to announce, so nothing is done.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        mContext = getApplicationContext();

        try {

            SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(BatterySer.mContext);

            settings = AppSettings2.GetInstance(getApplicationContext());

            if (settings != null) {
                boolean bInCall = settings.getSettingsBoolean("annoucer_call");
                boolean bInSMS = settings.getSettingsBoolean("annoucer_sms");
                boolean speak_in_call = prfs.getBoolean("speak_in_call_bat", false);

                boolean globalEnabled = prfs.getBoolean("global_enable", true);

                // While a call or SMS announcement is active, battery speech is suppressed unless
                // speaking during calls is allowed.
                if (bInCall || bInSMS) {

                    if (!speak_in_call) {
                        stopAnnouncement();
                        return Service.START_NOT_STICKY;
                    }
                }

                if (!globalEnabled) {
                    stopAnnouncement();
                    return Service.START_NOT_STICKY;
                }


            }

            if (prfs == null) {
                stopAnnouncement();
                return Service.START_NOT_STICKY;
            }

            // Battery announcements can be switched off independently; the default is on.
            boolean enable_bat_tts = prfs.getBoolean("enable_bat_tts", true);

            if (!enable_bat_tts) {
                stopAnnouncement();
                return Service.START_NOT_STICKY;
            }

            // Controls whether the charge percentage is added to the disconnect and charger
            // messages.
            boolean per_bat = prfs.getBoolean("per_bat", true);

            String actionSer = intent.getStringExtra(BATTERY_ACT);

            if (LOW_BATTERY.equals(actionSer)) {

                speechText = settings.getSettingsStringDefault("bat_low", "");

            } else if (POW_DISCON.equals(actionSer)) {

                speechText = settings.getSettingsStringDefault("chg_dis", "");

                if (per_bat) {
                    try {
                        // Registering a null receiver for ACTION_BATTERY_CHANGED just returns the
                        // last sticky battery intent with the current level and scale.
                        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);


                        // Level over scale as a percentage, truncated; for example level 180 with
                        // scale 200 gives 90.
                        int voiceLevel = (int) ((float) level / scale * 100.0f) ;


                        // The percent template comes from settings, or from a string resource when
                        // empty, and is formatted with the level as a string argument.
                        String strSettings = settings.getSettingsStringDefault("bat_step", "");

                        if (strSettings == null || strSettings.equals(""))
                            strSettings = this.getApplicationContext().getResources().getString(R.string.bat_step_toanounce);

                        String percent = String.format(strSettings, voiceLevel + "");

                        // Any failure reading the battery leaves the plain disconnect message
                        // without a percentage.
                        speechText = speechText + ". " + percent;

                    } catch (Exception excep) {

                    }
                }

            } else if (POW_CON.equals(actionSer)) {

                // Null marks that no charger type has matched yet, so the generic charging message
                // can be chosen below.
                speechText = null;

                try {
                    Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                    int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

                    int voiceLevel = (int) ((float) level / scale * 100.0f);

                    String strSettings = settings.getSettingsStringDefault("bat_step", "");

                    String percent;

                    if (strSettings == null || strSettings.equals(""))
                        percent = String.format(this.getApplicationContext().getResources().getString(R.string.bat_step_toanounce), voiceLevel + "");
                    else
                        percent = String.format(strSettings, voiceLevel + "");

                    // The plugged extra selects the AC, USB or wireless message, each with the
                    // percentage appended when enabled.
                    if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                        speechText = settings.getSettingsStringDefault("chg_con_ac", "");

                        if (per_bat)
                            speechText = speechText + " " + percent;


                    } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                        speechText = settings.getSettingsStringDefault("chg_con_usb", "");

                        if (per_bat)
                            speechText = speechText + " " + percent;
                    } else if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                        speechText = settings.getSettingsStringDefault("chg_con_wr", "");

                        if (per_bat)
                            speechText = speechText + " " + percent;
                    }

                    // Used when the charger type matched none of the three cases.
                    if (speechText == null) {
                        speechText = settings.getSettingsStringDefault("chg_con_chrg", "");

                        if (per_bat)
                            speechText = speechText + " " + percent;
                    }
                } catch (Exception ex) {
                    // On any failure the generic charging message is spoken without a percentage.
                    speechText = settings.getSettingsStringDefault("chg_con_chrg", "");
                }
            }

            // The engine is created only after speechText is settled; onInit then configures
            // language and stream and posts message 100, which starts the announcement, so nothing
            // is spoken before the engine reports SUCCESS. An earlier event's engine is shut down
            // and its count dropped, so only this event is announced.
            if (tts != null) tts.shutdown();
            spokenCount = 0;
            tts = new TextToSpeech(mContext, this);

            // Every path returns START_NOT_STICKY, so the system does not recreate the service to
            // repeat an announcement.
            return Service.START_NOT_STICKY;

        } catch (Exception ex) {
            ex.printStackTrace();
            return Service.START_NOT_STICKY;
        }
    }

}
