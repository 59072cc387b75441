/*
 * Announces an incoming caller by text-to-speech, with an optional phone-flip mute. onStartCommand
 * reads the settings, creates a TextToSpeech engine with this service as its init listener, and
 * takes the number from the "incoming_number" extra. onInit picks the language and posts message
 * 100 to callHandler after startInterval ms, which runs startAnnouncing. startAnnouncing checks
 * the ringer mode and preferences, saves and sets stream volumes, looks up the contact and posts
 * message 200 to speakHandler. speakAnnouncement then queues one pass of speech, and
 * UtteranceListener either schedules the next pass or restores the volumes.
 */
package com.peltanor.calleridannounce.announcerid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.peltanor.calleridannounce.announcerid.helpers.ContactLookup;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;
import com.peltanor.calleridannounce.announcerid.preferences.LocalizedMessages;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A start with the "shut" extra stops speech and the service. Any other start resets per-call
 * state through a new engine, whose onInit callback comes back here.
 */
public class IncomingCallSer extends Service implements TextToSpeech.OnInitListener {

    public static final Uri mCallLogUri = Uri.parse("content://call_log/calls");

    private SharedPreferences prefs;
    private AppSettings2 settings;
    private String localeSetting;
    private AudioManager audioManager;
    /**
     * The two saved volumes are read in startAnnouncing before anything is changed. maxRingVolume
     * feeds both the halved ring volume and the nine-tenths restore in UtteranceListener.
     */
    private int savedRingVolume, savedMusicVolume, maxRingVolume;
    private boolean lowTtsVolume, turnOverToMute;
    /**
     * normalMode is true only when the ringer was in normal mode at start. ringVolumeChanged stays
     * true from the halving until UtteranceListener restores the ring volume, so onDestroy
     * restores it only if no final pass finished.
     */
    private boolean normalMode, volumeRestorable, ringVolumeChanged;


    public Context mContext = null;
    /**
     * Counts calls to speakAnnouncement since startAnnouncing reset it. UtteranceListener compares
     * it with repeatCount to decide between another pass and restoring volumes.
     */
    private int utteranceCount = 0;
    private String announcement = "";

    /**
     * Static, so every instance shares one engine. Each non-"shut" start replaces it.
     */
    private static TextToSpeech tts;
    /**
     * middleInterval is the pause in ms between passes. repeatCount is the total number of passes.
     */
    private int middleInterval = 1000, repeatCount = 0;
    private String rateText, pitchText, repeatText, middleIntervalText;
    /**
     * Static start counter. startAnnouncing only proceeds while it is below 2.
     */
    public static int mServiceCount = 0;
    public String phoneNumber;
    boolean hasSensor;
    
    private String volumeText;

    /**
     * Both hold the stored setting divided by 10, so the default "10" gives the engine's normal
     * value of 1.0.
     */
    private float pitch, speechRate;
   
    /**
     * Delay in ms between engine init and startAnnouncing, from "start_interval", default 500.
     */
    private int startInterval;
    
    /**
     * Sent with every speak call. It holds the output stream and the utterance id, and only
     * utterances tagged "Done" trigger UtteranceListener's logic.
     */
    HashMap<String, String> speakParams = new HashMap<String, String>();

    SensorManager sensorManager;
    Sensor accelerometer;

    private String localeName;

    /**
     * When set, callers with no contact name are not announced.
     */
    private boolean alertContactsFlag = false;

    /**
     * Set in startAnnouncing. Null is treated as an unknown caller by speakAnnouncement.
     */
    private String contactName;

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    /**
     * Clears the "annoucer_call" flag, shuts down TTS, drops pending start and repeat messages and
     * restores the saved music volume, and the ring volume while it is still lowered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (settings != null) {
            settings.saveSettingsBoolean("annoucer_call", false);
        }

        if (tts != null) {
            // Queuing an empty utterance with QUEUE_FLUSH drops any speech still queued before the
            // engine stops and shuts down.
            tts.speak("", TextToSpeech.QUEUE_FLUSH, speakParams);
            tts.stop();
            tts.shutdown();
        }

        // Removing the pending start and repeat messages keeps startAnnouncing or
        // speakAnnouncement from running after the service is gone.
        if (callHandler != null) {
            callHandler.removeMessages(100);
        }
        speakHandler.removeMessages(200);

        try {
            if (volumeRestorable) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, 0);
            }
            if (ringVolumeChanged) {
                audioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, 0);
            }
        } catch (Exception e) {
            volumeRestorable = false;
        }
    }

    private Locale locale = null;

    /**
     * Does nothing unless the engine reports SUCCESS. It sets the language from "select_locale",
     * resets the stream and utterance id, and schedules startAnnouncing. If phoneNumber is null,
     * hashCode throws, the outer catch skips scheduling, and nothing is announced.
     */
    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS && tts != null) {
                String mssg = null;

                SharedPreferences prefs_loc = PreferenceManager.getDefaultSharedPreferences(mContext);
                if (prefs_loc != null) {
                    String localeString = prefs_loc.getString("select_locale", AnnouncerUtils.DEFAULT_LANG);
                    locale = AnnouncerUtils.checkLocal(getApplicationContext(), localeString, tts);
                }

                int result;
                try {
                    result = tts.isLanguageAvailable(locale);
                    mssg += "2." + result;
                } catch (Exception exception) {
                    // -1 is below LANG_AVAILABLE (0), so a failed check takes the unavailable
                    // branch.
                    result = -1;
                    mssg += "3. Exception";
                }

                // LANG_AVAILABLE and the country and variant levels above it count as usable. A
                // null locale falls back to US English.
                if (result >= TextToSpeech.LANG_AVAILABLE) {
                    try {
                        mssg += (locale == null) ? ("4. US set" + tts.setLanguage(Locale.US))
                                : ("5.  " + tts.setLanguage(locale));
                        mssg += "";
                    } catch (Exception exception) {
                        mssg += "6Excetp " + tts.setLanguage(Locale.US) + "";
                    }
                } else {

                    // The announcement still goes ahead in the engine's current language. Message
                    // 300 shows a notification naming the locale 2 s later, for example "Deutsch
                    // (Germany)" for German/Germany on an English device.
                    if (locale != null) {
                        localeName = locale.getDisplayLanguage(locale) + " (" + locale.getDisplayCountry() + ")";
                        callHandler.sendEmptyMessageDelayed(300, 2000);

                        mssg += "7xcetp";

                    }
                    mssg += "8xcetp";
                }

                // Speech defaults to the music stream. startAnnouncing switches it to the alarm
                // stream when a wired headset is in.
                speakParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                        String.valueOf(AudioManager.STREAM_MUSIC));
                speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                        phoneNumber.hashCode() + "");                
                
                // startInterval gives the ringing call a head start before the announcement
                // begins.
                callHandler.sendEmptyMessageDelayed(100, startInterval);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the sensor and asks the system to stop the service. Engine shutdown and volume restore
     * happen in onDestroy, which stopSelf leads to.
     */
    private void stopAnnouncing() {
    	
    	if (settings != null ){
    	settings.saveSettingsBoolean("annoucer_call", false);
    	}
        
        try {
            if (hasSensor && (sensorManager != null)) {
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception e) {
        }

        stopSelf();
    }

    /**
     * Built on the thread that constructs the service, so its messages run there. Message 100
     * starts announcing, and 300 shows the missing-language notification.
     */
    Handler callHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    startAnnouncing();
                    break;

                case 300:
                    AnnouncerUtils.createNotification(mContext, localeName, true);
                    break;
            }
            return true;
        }
    });

    /**
     * Separate from callHandler, so repeat passes (200) can be dropped without touching the start
     * message.
     */
    Handler speakHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 200:
                    speakAnnouncement();
                    break;
            }
            return true;
        }
    });

    /**
     * Runs once per engine init. It decides whether this call may be announced, sets pitch, rate
     * and volume, and kicks off the first pass.
     */
    private void startAnnouncing() {
    	
    	// Reset so the repeat count and ring restore start fresh for each call.
    	utteranceCount = 0;
    	maxRingVolume = 0;
    	savedRingVolume = 0;
    	
        // First start gives a count of 1 and proceeds. A "waiting" start with speak_during_waiting
        // off sets 2, which becomes 3 after the increment, so nothing is spoken. With it on, the
        // count resets to 0 and becomes 1.
        if (mServiceCount < 2) {

		        // The localized call message is the announcement. A non-empty "start_text"
		        // setting replaces the whole text below.
		        announcement = getString(LocalizedMessages.getCallMessage(AnnouncerUtils.strFromLocale("" + locale)));

            if (settings != null) {
                String startText = settings.getSettingsStringDefault("start_text", announcement);
                if (startText != null) {
                    if (startText.length() > 0)
                        announcement = startText;
                }
            }
            if (speakParams != null) {
                speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, phoneNumber.hashCode() + "");
            }

            // The accelerometer drives the face-down mute in SensorFlipListener.
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

            // Only the first accelerometer is kept. It is registered only if
            // turnOverToMute is set and the headphone check below passes.
            if (sensors.size() > 0) {
                hasSensor = true;
                accelerometer = sensors.get(0);
            }

            audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

            ringVolumeChanged = volumeRestorable = false;
            normalMode = false;

            boolean silentMode = false, vibrateMode = false;
            normalMode = false;

            // Any other ringer mode leaves all three flags false, so canSpeak below stays false.
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    normalMode = true;
                    break;

                case AudioManager.RINGER_MODE_VIBRATE:
                    vibrateMode = true;
                    break;

                case AudioManager.RINGER_MODE_SILENT:
                    silentMode = true;
                    break;
            }

            boolean enableTtsSettings = false, playSilent = false,
                    playVibrate = false, playNormal = false,
                    onlyOnHeadphones = false;

            if (prefs != null) {
                enableTtsSettings = prefs.getBoolean("enable_tts_settings", true);
                playSilent = prefs.getBoolean("play_silent", true);
                playVibrate = prefs.getBoolean("play_vibrate", true);
                playNormal = prefs.getBoolean("play_Normal", true);
                alertContactsFlag = prefs.getBoolean("alert_contacts_numbers", false);
                turnOverToMute = prefs.getBoolean("turn_over_to_mute", true);
                lowTtsVolume = prefs.getBoolean("low_tts_volume", false);
                onlyOnHeadphones = prefs.getBoolean("only_on_headphones", false);
            }

            // With a wired headset the announcement goes to the alarm stream instead of music.
            boolean headsetPlugged = audioManager.isWiredHeadsetOn();

            if (headsetPlugged) {
                speakParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_ALARM));
            }

            // Returning here comes before any volume is saved or changed, so nothing needs
            // restoring.
            if (onlyOnHeadphones && !headsetPlugged) {
                return;
            } else if (hasSensor && turnOverToMute) {
                sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }

            // Speech requires the preference that matches the current ringer mode. For example,
            // vibrate mode speaks only if "play_vibrate" is set.
            if (enableTtsSettings) {
                boolean canSpeak = false;

                if (silentMode && playSilent)
                    canSpeak = true;
                if (!canSpeak && vibrateMode && playVibrate)
                    canSpeak = true;
                if (!canSpeak && normalMode && playNormal)
                    canSpeak = true;

                if (canSpeak) {

                    repeatCount = 0;

                    try {
                        // Read before any change, so the listener and onDestroy can put them back.
                        savedMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        savedRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    } catch (Exception e) {
                        volumeRestorable = false;
                    }
                    
                    try {
                        maxRingVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);


                        // All values are stored as strings. The "10" defaults become 1.0 after the
                        // division below.
                        rateText = settings.getSettingsStringDefault("speech_rate_key", "10");
                        volumeText = settings.getSettingsStringDefault("volume_settings", "10");
                        pitchText = settings.getSettingsStringDefault("speech_pitch_key", "10");

                        repeatText = settings.getSettingsStringDefault("repeat_num", "1");
                        middleIntervalText = settings.getSettingsStringDefault("middle_interval", "1000");

                        int volume = 10;

                        // One bad value resets all five to defaults. For example, pitch "15" with
                        // rate "abc" first sets pitch to 1.5, then the rate parse throws and pitch
                        // goes back to 1.0. volumeText is parsed without trim, so surrounding
                        // spaces also trigger the reset.
                        try {
                            pitch = Float.valueOf(pitchText.trim());
                            pitch = pitch / 10;
                            speechRate = Float.valueOf(rateText.trim());
                            speechRate = speechRate / 10;
                            repeatCount = Integer.parseInt(repeatText.trim());
                            middleInterval = Integer.parseInt(middleIntervalText.trim());

                            volume = Integer.parseInt(volumeText);
                        } catch (NumberFormatException e) {
                            pitch = 1.0f;
                            speechRate = 1.0f;
                            repeatCount = 1;
                            middleInterval = 1000;
                            volume = 10;
                        }

                        try {


                            // The setting is used directly as the music stream index, default 10.
                            audioManager.setStreamVolume(
                                    AudioManager.STREAM_MUSIC, volume, 0);
                            // Ring volume is halved with integer division only in normal ringer
                            // mode. For example, a maximum of 7 gives 3. UtteranceListener undoes
                            // this after the last repeat, onDestroy for a call that ends before.
                            if (lowTtsVolume && normalMode) {
                                audioManager.setStreamVolume(
                                        AudioManager.STREAM_RING,
                                        maxRingVolume / 2, 0);
                                ringVolumeChanged = true;

                            }
                        } catch (Exception e) {
                            volumeRestorable = false;
                        }

                        // Once set, the final pass or onDestroy puts the music volume back to
                        // savedMusicVolume.
                        volumeRestorable = true;
                        // Looked up before speaking, because speakAnnouncement's branches depend
                        // on whether a name was found.
                        contactName = ContactLookup.getContactName(getApplicationContext(), phoneNumber);

                        if (phoneNumber != null) {
                            tts.setPitch(pitch);
                            tts.setSpeechRate(speechRate);
                            // The message runs on this same looper only after this method returns,
                            // so the completion listener set below is in place before the first
                            // utterance.
                            speakHandler.sendEmptyMessage(200);

                            tts.setOnUtteranceCompletedListener(new UtteranceListener());
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Speaks one pass of the announcement and increments utteranceCount. Only the last utterance
     * of a pass carries the id "Done", so UtteranceListener acts once per pass.
     */
    private void speakAnnouncement() {
        try {
            String message = "";
            utteranceCount++;
            if (speakParams != null) {
                // An id other than "Done", so utterances in the middle of a pass complete without
                // triggering a repeat or restore.
                speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "asdfjh");
            }

            // An unknown caller returns without speaking. No "Done" utterance follows, so no
            // repeat is scheduled and volumes wait for onDestroy.
            if (alertContactsFlag) {
                if (contactName == null) {
                    return;
                } else {

                    if (speakParams != null) {
                        speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                                "asdfjh");
                    }

                    // For hi_IN the name comes before the announcement. Other locales put the
                    // announcement first with the name lowercased under English rules, for example
                    // "Call from anna" for the contact "Anna".
                    if (localeSetting != null
                            && localeSetting.contains("hi_IN")) {
                        message = contactName;
                        message += " " + announcement;

                        speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "Done");
                        tts.speak(message, TextToSpeech.QUEUE_ADD, speakParams);
                    }
                    
                    else { String lowerContactName = contactName.toLowerCase(Locale.ENGLISH);
                    if(lowerContactName == null){
                    	message = announcement; message += " " + contactName;
                    }else
                    {
                        message = announcement;
                        message += " " + lowerContactName;
                    }                    	                    	
                        speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "Done");
                        tts.speak(message, TextToSpeech.QUEUE_ADD, speakParams);                    }
                }
            } else {
                // With no contact name, the number is spoken character by character, skipping '+'
                // and '-'. For example, "+1-555" speaks 1, 5, 5, 5.
                if (contactName == null) {

                    // Outside hi_IN the announcement precedes the digits. For hi_IN it follows
                    // them, as the final utterance.
                    if (localeSetting != null
                            && !(localeSetting.contains("hi_IN"))) {
                        tts.speak(announcement, TextToSpeech.QUEUE_ADD, speakParams);

                    }
                    
                    int length = phoneNumber.length();

                    for (int index = 0; index < length; index++) {
                        char currentChar = phoneNumber.charAt(index);
                        if (currentChar == '+' || currentChar == '-')
                            continue;
                        String phoneStr = "" + currentChar;
                        
                        // Only the last character's position carries "Done". If the number ends in
                        // '+' or '-', that character is skipped and no utterance is tagged, so no
                        // further pass or restore follows.
                        if (index + 1 == length) {
                            if (localeSetting != null
                                    && !(localeSetting.contains("hi_IN"))) {
                            	// "utteranceId" is the value of
                            	// TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, so this tags the
                            	// last digit.
                            	speakParams.put("utteranceId", "Done");                            	
                            }
                            
                            tts.speak(phoneStr, TextToSpeech.QUEUE_ADD, speakParams);

                              if (localeSetting != null
                                    && localeSetting.contains("hi_IN")) {
                          	speakParams.put("utteranceId", "Done");
                            tts.speak(announcement, TextToSpeech.QUEUE_ADD, speakParams);                         
                            }
                        }

                        else {
                            tts.speak(phoneStr, TextToSpeech.QUEUE_ADD, speakParams);
                        }
                    }
                    
                    if (localeSetting != null) {

                    
                    }
                } else {
              
                	// A known contact is announced the same way as in the contacts-only branch
                	// above.
                	if (localeSetting != null
                            && (localeSetting.contains("hi_IN"))) {
                        message = contactName;
                        message += " " + announcement;
                    	speakParams.put("utteranceId", "Done");                        
                        tts.speak(message, TextToSpeech.QUEUE_ADD, speakParams);
                    }
                    
                	else {
                String lowerContactName = contactName.toLowerCase(Locale.ENGLISH);
                if(lowerContactName == null){
                	message = announcement; message += " " + contactName;
                }else
                {
                    message = announcement;
                    message += " " + lowerContactName;
                }	                    	
                
                speakParams.put("utteranceId", "Done");                
                tts.speak(message, TextToSpeech.QUEUE_ADD, speakParams);
                	}
                }
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Acts only on "Done" completions. With repeatCount 2, the first pass leaves the count at 1
     * and schedules another after middleInterval, and the second pass reaches 2 and restores
     * volumes. A repeatCount of 0 never matches, because the count is already 1 after the first
     * pass.
     */
    class UtteranceListener implements TextToSpeech.OnUtteranceCompletedListener {

        @Override
        public void onUtteranceCompleted(String utteranceId) {
            if (utteranceId != null) {
                if (utteranceId.equals("Done")) {
                    if (utteranceCount == repeatCount) {
                        try {
                            if (lowTtsVolume && ringVolumeChanged
                                    && audioManager != null
                                    && normalMode) {
                                // A saved ring volume of 1 is raised to 90% of the maximum, for
                                // example (int)(7 * 0.9) = 6. Any other value is put back as it
                                // was.
                                if (savedRingVolume == 1) {
                                    audioManager
                                            .setStreamVolume(
                                                    AudioManager.STREAM_RING,
                                                    (int) (maxRingVolume * 9f / 10),
                                                    0);
                                } else {
                                    audioManager
                                            .setStreamVolume(
                                                    AudioManager.STREAM_RING,
                                                    savedRingVolume, 0);
                                }
                              
                                // Cleared so onDestroy does not set the ring volume a second time.
                                ringVolumeChanged = false;
                            }

                            if (volumeRestorable) {
                                audioManager.setStreamVolume(
                                        AudioManager.STREAM_MUSIC,
                                        savedMusicVolume, 0);
                            }
                        } catch (Exception e) {
                            volumeRestorable = false;
                        }
                    } else {
                        speakHandler.sendEmptyMessageDelayed(200,
                                middleInterval);
                    }
                }
            }
        }
    }
    
    private SensorEventListener sensorListener = new SensorFlipListener();

    /**
     * Mutes the announcement when the phone is turned face down.
     */
    class SensorFlipListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[2] is acceleration on the z axis in m/s². Lying face down reads about -9.8,
            // so -8 or less counts as flipped.
            float value = event.values[2];

            if (value <= -8) {
                if (tts != null) {
                    // Flushes, stops and shuts the engine and unregisters the sensor, but leaves
                    // the service running. Volumes are restored only when onDestroy runs.
                    tts.speak("", TextToSpeech.QUEUE_FLUSH,
                            speakParams);
                    tts.stop();
                    tts.shutdown();
                    
                    try {
                        if (hasSensor && (sensorManager != null)) {
                            sensorManager.unregisterListener(sensorListener);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
    
    /**
     * The extra "android.ardent.shut" selects the action: "shut" stops everything, "waiting"
     * clears the previous call's speech before a new start, and no value starts normally. Settings
     * are reloaded on every start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {

                String action = intent.getStringExtra("android.ardent.shut");

                // Loaded before the action is handled, so stopAnnouncing and the start steps below
                // can use them.
                settings = AppSettings2.GetInstance(getApplicationContext());
                localeSetting = settings.getSettingsStringDefault("select_locale", AnnouncerUtils.DEFAULT_LANG);
                LocalizedMessages.getInstance();

                mContext = getApplicationContext();
                prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

                if (action != null && action.equals("shut")) {
                    if (tts != null) {
                        tts.speak("", TextToSpeech.QUEUE_FLUSH, speakParams);
                        tts.stop();
                        tts.shutdown();
                    }

                    try {
                        if (hasSensor && (sensorManager != null)) {
                            sensorManager.unregisterListener(sensorListener);
                        }
                    } catch (Exception e) {
                    }

                    // Resets the counter so the next start announces again.
                    mServiceCount = 0;

                    stopAnnouncing();
                } else {
                    if (action != null && action.equals("waiting")) {

                        boolean speakDuringWaiting = settings.
                                getSettingsBooleanDefault("speak_during_waiting", false);

                        if (speakDuringWaiting) {
                            // Controls whether a waiting call is spoken. See the worked count in
                            // startAnnouncing.
                            mServiceCount = 0;
                        } else {
                            mServiceCount = 2;
                        }

                        // Any announcement still playing or repeating for the earlier call is cut
                        // off before the new engine is created.
                        if (tts != null) {
                            tts.speak("", TextToSpeech.QUEUE_FLUSH, speakParams);
                            tts.stop();
                            tts.shutdown();
                        }
                        // Drops a pending repeat pass from the earlier call.
                        speakHandler.removeMessages(200);

                        try {
                            if (hasSensor && (sensorManager != null)) {
                                sensorManager.unregisterListener(sensorListener);
                            }
                        } catch (Exception e) {
                        }
                    }

                    if (prefs != null) {
                        // With "global_enable" off, the service requests its own stop.
                        if (prefs.getBoolean("global_enable", true)) {
                            String startStr = prefs.getString("start_interval", "500");
                            if (startStr != null) {
                                try {
                                    // A non-numeric value falls back to 500 ms.
                                    startInterval = Integer.parseInt(startStr);
                                } catch (Exception e) {
                                    startInterval = 500;
                                }
                            }

                        } else {
                            stopAnnouncing();
                        }
                    }

                    // The "annoucer_call" flag is set while announcing is enabled, and cleared by
                    // stopAnnouncing and onDestroy.
                    if (settings != null) {
                        if (settings.getSettingsBooleanDefault("enable_tts_settings",  true)) {
                        	settings.saveSettingsBoolean("annoucer_call", true);
                        }
                    }

                    // Incremented on every non-"shut" start, including a "waiting" start.
                    mServiceCount++;

                    Bundle extras = intent.getExtras();

                    // Each start replaces the static engine. onInit later reads phoneNumber, which
                    // is set just below.
                    tts = new TextToSpeech(mContext, this);

                    if (extras != null) {
                        phoneNumber = extras.getString("incoming_number");
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The system does not recreate the service after killing it, since each call brings its
        // own start intent.
        return Service.START_NOT_STICKY;
    }

}
