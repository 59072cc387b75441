/*
 * Turns an incoming SMS into spoken audio through a text-to-speech engine held in a static field
 * and shared across starts. onStartCommand checks the global, SMS and call-announcer settings and
 * sets the busy flag "annoucer_sms". It then creates the engine, which calls back onInit, and
 * keeps the sender and body of the first PDU. onInit picks the voice language and posts message
 * 100 after the start interval, and the handler then runs announceSms. That method checks ringer
 * mode, headphones and preferences, sets pitch, rate and music volume, and queues the speech. The
 * utterance tagged "Done", turning the phone face down, or any failed check leads to
 * stopAnnouncer, which clears the flag and stops the service.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsMessage;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.helpers.ContactLookup;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;
import com.peltanor.calleridannounce.announcerid.preferences.LocalizedMessages;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CallAnnoucerSMSSer extends Service implements TextToSpeech.OnInitListener {
	/**
	 * Static, so the UtteranceDoneListener and FaceDownSensorListener instances and every start of
	 * the service see the engine created most recently in onStartCommand.
	 */
	private static TextToSpeech tts;
	/**
	 * Taken from the first PDU in onStartCommand and read later by announceSms; a null value makes
	 * announceSms stop the service before anything is spoken.
	 */
	public String phoneNumber;
	long lastSmsTime;
	private String smsBody;
	private boolean onlyOnHeadphones;
	/**
	 * Music-stream volume saved just before announceSms applies the configured one; onDestroy and
	 * the next announcement put it back only while volumeChanged is true.
	 */
	private int savedVolume;
	private boolean volumeChanged;
	private boolean hasSensor;
	private boolean turnOverToMute;
	private AppSettings2 settings;
	private float pitch;
	private float speechRate;
	private int startInterval;
	private String volumeSetting;
	private String pitchSetting;
	private String speechRateSetting;
	private String locale;
	private String localeLabel;
	private String contactName;
	private SharedPreferences prefs;
	private AudioManager audioManager;
	private Sensor sensor;
	private SensorManager sensorManager;
	//prefs setting
	public final String CHANGE_VOLUME_DATA = "volume_settings";
	public final String PITCH_RATE = "speech_pitch_key";
	public final String REPEAT_NUM = "repeat_num";
	public final String SPEECH_RATE = "speech_rate_key";
	public final String TURN_TO_MUTE = "turn_over_to_mute";
	
	/**
	 * Registered in announceSms only when an accelerometer exists and turn_over_to_mute is on, and
	 * unregistered in stopAnnouncer.
	 */
	private SensorEventListener sensorListener = new FaceDownSensorListener();

	
	public Context mContext = null;	
	/**
	 * Built with the service's main-thread looper, so the delayed messages 100 and 300 posted from
	 * onInit run announceSms and the notification on that thread.
	 */
	Handler handler=new Handler(new AnnouncerMessageCallback());
	/**
	 * Passed to every utterance that must report completion; the utterance id stored here decides
	 * whether UtteranceDoneListener ends the service.
	 */
	HashMap<String, String> speakParams = new HashMap<String, String>();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
	    
	    // The announced volume stays in effect until the service is destroyed, so the user's own
	    // music volume is put back here.
	    try {
	        if (volumeChanged && audioManager!=null)
	            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
	    } catch (Exception ex) {
	        // ignore
	    }
	    
		if (tts != null) {				
			tts.speak("", TextToSpeech.QUEUE_FLUSH, null);			
			tts.stop();
			tts.shutdown();
		}

		// Clears the busy flag so a later start is not blocked by a stale announcement.
		if (settings != null) {
			settings.saveSettingsBoolean("annoucer_sms", false);
		}

		super.onDestroy();
	}

	//implemenet textToSpeak initialization
	@Override
	public void onInit(int status) {
		try {
		
			// A failed engine start posts no message 100, so nothing is spoken and the service
			// keeps running until another stop path runs.
			if (status != TextToSpeech.SUCCESS)
				return;
			
			if (tts == null) {
				return;
			}

			Locale loc = null;
		
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(mContext);
		
			if (prefs != null) {
				
				// The language comes from the select_locale preference, checked against the engine
				// by AnnouncerUtils.checkLocal; loc stays null when the preferences object is
				// null.
				loc = AnnouncerUtils.checkLocal(getApplicationContext(), prefs.getString("select_locale",
						AnnouncerUtils.DEFAULT_LANG),tts);
				
		
			}
			
			
			// Starts below every LANG_* success code, so an exception from isLanguageAvailable
			// leads to the unsupported branch and not to setLanguage.
			int result = -1;
			

				try {
					result = tts.isLanguageAvailable(loc);
				} catch (Exception ex) {
				}

				// LANG_AVAILABLE and the more specific country and variant codes are all at least
				// zero, so any of them accepts the language.
				if (result >= TextToSpeech.LANG_AVAILABLE) {

					if (loc == null) {
						try {
							tts.setLanguage(Locale.US);
						} catch (Exception ex) {
							tts.setLanguage(Locale.US);
						}
					} else {
						tts.setLanguage(loc);
					}

				} else if (loc != null) {					
						// An unsupported language keeps the engine's default voice; message 300
						// then shows a notification naming it after 2000 ms, for example "Deutsch
						// (Germany)".
						localeLabel = loc.getDisplayLanguage(loc)
								+ " (" + loc.getDisplayCountry() + ")";
						handler.sendEmptyMessageDelayed(300,2000);
				}


			// Speech goes to the music stream, which is the stream whose volume announceSms
			// changes.
			speakParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM,""+AudioManager.STREAM_MUSIC);
			speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, ""+"smartAnnouncer".hashCode());	
			
			// The delay comes from the start_interval_sms preference, which defaults to 500 ms.
			handler.sendEmptyMessageDelayed(100, startInterval);			

		} catch (Exception ex) {
		}
	

	}

	// check all configuration necessary for speak text
	private void announceSms() {

		try {

		
			prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			
			// sensor detector
			 sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			 List<Sensor> sensors = sensorManager
						.getSensorList(Sensor.TYPE_ACCELEROMETER);

			// The first accelerometer is used; with none, hasSensor stays false and the
			// flip-to-mute listener is never registered.
			if (sensors.size() > 0) {
				hasSensor = true;
				sensor = sensors.get(0);
			}

			// The default header comes from the string resource for the saved locale, and a
			// non-empty start_text_sms setting replaces it.
			int id = LocalizedMessages.getSmsMessage(AnnouncerUtils
					.strFromLocale(locale));
			String smsHeader = getString(id);
							
	
			if (settings != null) {
				String txt = settings.getSettingsStringDefault(
						"start_text_sms", smsHeader);
				if (txt != null && txt.length() > 0) {
					smsHeader = txt;
				}
			}
			
			id = LocalizedMessages.getContentMessage(AnnouncerUtils
					.strFromLocale(locale));
			String contentMessage = getString(id);
			if ( contentMessage == null ) {
				contentMessage = getString(R.string.msg_is_en);
			}
			

			boolean smsEnabled = false, silentMode = false, vibrationMode = false, normalMode = false;
			// only announce caller name for known contacts
			boolean contactsOnly = false;
			// monitor profile changes
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);		
			// The volume an earlier SMS changed is put back first, so the one saved below is the
			// user's own.
			if (volumeChanged) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
			volumeChanged = false;

			// Exactly one flag is set for the three known modes; any other value leaves all three
			// false.
			switch (audioManager.getRingerMode()) {
				case AudioManager.RINGER_MODE_SILENT:
					 silentMode = true;
					 vibrationMode = false;
				    normalMode = false;
					
					break;

				case AudioManager.RINGER_MODE_VIBRATE:
					 silentMode = false;
					 vibrationMode = true;
				    normalMode = false;
				break;

				case AudioManager.RINGER_MODE_NORMAL:
					 silentMode = false;
					 vibrationMode = false;
				    normalMode = true;
					break;
			}


			if (prefs != null) {
			    
			    // A missing key counts as enabled for the SMS switch and every play_* switch,
			    // while contacts-only and headphones-only default to off.
			    smsEnabled = prefs.getBoolean("enable_tts_sms_settings",true);
		          // A ringer mode whose own play_* setting is off counts as no mode below.
		          silentMode = silentMode && prefs.getBoolean("play_silent",true);
		          vibrationMode = vibrationMode && prefs.getBoolean("play_vibrate",true);
		          normalMode = normalMode && prefs.getBoolean("play_Normal",true);
			    
				contactsOnly = prefs.getBoolean("alert_contacts_numbers_sum",
						false);
						
						
				turnOverToMute = prefs.getBoolean("turn_over_to_mute", true);
				onlyOnHeadphones = prefs.getBoolean("only_on_headphones", false);
				

			}
			
		

			
			
			boolean headsOn = audioManager.isWiredHeadsetOn();

			// Headphones-only mode stops the service when no wired headset is plugged in.
			if (onlyOnHeadphones && !headsOn) {
				stopAnnouncer();
				return;
			}

			// The listener is registered before the later checks, and each check that fails goes
			// through stopAnnouncer, which unregisters it again.
			if (hasSensor && turnOverToMute)
						sensorManager.registerListener(sensorListener,
						sensor, SensorManager.SENSOR_DELAY_NORMAL);
		
			
			if (!smsEnabled) {				
				stopAnnouncer();
				return;				
			}	
			
		
			
			// An unknown ringer mode, or one whose play setting is off, leaves all three flags
			// false and ends the service.
			if (!silentMode && !vibrationMode && !normalMode) {
				stopAnnouncer();
				return;
			}
		
			settings = AppSettings2.GetInstance(getApplicationContext());
			if (settings == null) {
				stopAnnouncer();
				return;
			}
			
			speechRateSetting = settings.getSettingsStringDefault(SPEECH_RATE, "10");			
			volumeSetting = settings.getSettingsStringDefault(CHANGE_VOLUME_DATA, "10");
			pitchSetting  = settings.getSettingsStringDefault(PITCH_RATE, "10");
			int volume=10;

			 // Settings are tenths: pitch "15" gives 1.5 and speech rate "10" gives 1.0, while the
			 // volume number is used as a raw stream index. A NumberFormatException in any one of
			 // the three resets all three, to 1, 1 and 10.
			 try {
				pitch = Float.valueOf(pitchSetting.trim());
				pitch = pitch /  10;

				speechRate= Float.valueOf(speechRateSetting.trim());
				speechRate =	speechRate /10;	
				
				volume=Integer.parseInt(volumeSetting);

			} catch (NumberFormatException e) {
				pitch = 1;
				speechRate=1;
				volume =  10;	
			}
			
			try {	
			    
			    // volumeChanged is set only after both calls succeed, so a failure never leads
			    // onDestroy to restore a volume it did not save.
			    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
              volumeChanged = true;

            } catch (Exception ex) {
                volumeChanged = false;
            }
			
			contactName = ContactLookup.getContactName(getApplicationContext(),
					phoneNumber);

			// The contact lookup runs before this null check, so it gets a null number for a
			// sender without an address.
			if (phoneNumber == null) {
				stopAnnouncer();
				return;
			}
				

			tts.setPitch(pitch);
			tts.setSpeechRate(speechRate);

			tts.setOnUtteranceCompletedListener(new UtteranceDoneListener());
						
						
			// Chooses which utterance carries "Done": the body when the content is read, otherwise
			// the sender part.
			boolean speakContent = prefs.getBoolean("speak_sms_content",false);			
			
			// While the content is to be read, the sender utterance keeps this id, so finishing it
			// does not end the service.
			if(speakParams != null)
			    speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "asdfjh");
			
			int iCount = 0;
			// Runs exactly once: iCount goes from 0 to 1 and the condition then fails.
			while (iCount < 1) {				
				iCount++;								
				
				// Only the last utterance carries the "Done" id, which ends the announcement through
				// UtteranceDoneListener: with the content read, that is the body below.
				if (iCount == 1 && speakParams != null && !speakContent)
					speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
							"Done");

				
				
				if(contactName != null) {
					// Outside Hindi the header comes first and the lowercased name follows; with
					// Hindi or a null locale the name is spoken before the header.
					if (locale != null && !locale.contains("hi_IN")) {
						String lowerContactName = contactName.toLowerCase(Locale.ENGLISH);
						String announcement = "";
						if( lowerContactName == null ) {
							announcement = smsHeader + " " + contactName;
						} else {
							announcement = smsHeader + " " + lowerContactName;
						}
						tts.speak(announcement,TextToSpeech.QUEUE_ADD, speakParams);
					} else {
					
						String announcement = contactName + " " + smsHeader;
						tts.speak(announcement,TextToSpeech.QUEUE_ADD, speakParams);
					}
					
				} else if (!contactsOnly) {
					if (locale != null && !locale.contains("hi_IN")) {
						tts.speak(smsHeader,TextToSpeech.QUEUE_ADD, null);
						int len = phoneNumber.length();
						char ch;
						// The number is spoken one character at a time, so digits are read singly.
						// Only the last character carries speakParams.
						for (int i = 0; i < len; i++) {
							ch = phoneNumber.charAt(i);
							String s = ch + "";							
							// Example: for "+12" the characters "+", "1" and "2" are queued in
							// turn, and only "2" carries the parameters.
							tts.speak(s, TextToSpeech.QUEUE_ADD, i + 1 == len ? speakParams : null);
						}
					} else {
					
						// hindi lang code
						String announcement = "";

						int len = phoneNumber.length();
						char ch;
						for (int i = 0; i < len; i++) {
							ch = phoneNumber.charAt(i);
							
							// The Hindi form drops "+" and "-", speaks the digits first and ends
							// with the header, which carries the parameters.
							if(ch != '+' && ch != '-') {							
								String s = ch + "";
								tts.speak(s, TextToSpeech.QUEUE_ADD, null);
							}
						}

						announcement = smsHeader;
						tts.speak(announcement,TextToSpeech.QUEUE_ADD, speakParams);
					
				}		
			} else if (!speakContent) {
				// Nothing is spoken for an unknown sender, so no "Done" would end the service.
				stopAnnouncer();
			}
				
				

				
				// An 800 ms silence separates the sender announcement from the body, using the
				// older call below API level 21 (Lollipop).
				if(speakContent) {
					if(AnnouncerUtils.SDK_VERSION < Build.VERSION_CODES.LOLLIPOP ) {
					    tts.playSilence(800, TextToSpeech.QUEUE_ADD, null);
				    } else {
				        tts.playSilentUtterance(800, TextToSpeech.QUEUE_ADD, null);

				    }
					
					String content = "";
					
					 // The body is lowercased with English rules and, outside Hindi, prefixed with
					 // the localized content phrase.
					 content = smsBody.toLowerCase(Locale.ENGLISH);
					if( content == null) {
						if (locale != null && !locale.contains("hi_IN")) {
							content = contentMessage + " " + smsBody;
						} else {
							content = smsBody; 
						} 
					} else {
						if (locale != null && !locale.contains("hi_IN")) {							
							content = contentMessage + " " + content;
						}
					}
					
					// Set again here because the loop left it on the other id whenever the content
					// is to be read.
					speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "Done");
					tts.speak(content, TextToSpeech.QUEUE_ADD, speakParams);

				}
			}

		} catch (Exception ex) {
		
		}
	}

	/**
	 * Every exit path ends here, and calling it more than once is harmless: the flag save and the
	 * unregister repeat, and stopSelf simply runs again.
	 */
	private void stopAnnouncer() {
		
		if(settings != null) {
			settings.saveSettingsBoolean("annoucer_sms", false);
		}
		
		try {
			if (hasSensor && sensorManager != null) {
				sensorManager.unregisterListener(sensorListener);
			}
		} catch (Exception ex) {
		}

		stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A restart after the process was killed delivers a null intent; with no SMS to read the
		// start is ignored and the service is not restarted.
		if (intent == null) {
			return START_NOT_STICKY;
		}		

		try {
			mContext = CallAnnoucerSMSSer.this.getApplicationContext();
			
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			LocalizedMessages.getInstance();
			
			settings = AppSettings2.GetInstance(this.getApplicationContext());
			locale = settings.getSettingsStringDefault("select_locale",
					AnnouncerUtils.DEFAULT_LANG);
				
			
			// A start carrying this extra with the value "shut" silences and releases the engine
			// at once instead of announcing.
			String calling = intent.getStringExtra("android.calling.shut");

			if (calling != null && calling.equals("shut")) {
				if (tts != null) {					
				    tts.speak("", TextToSpeech.QUEUE_FLUSH, speakParams);
					tts.stop();					
					tts.shutdown();
				}

				if (settings != null) {
					settings.saveSettingsBoolean("annoucer_sms", false);
				}
				
				if (hasSensor && sensorManager != null) {
					sensorManager.unregisterListener(sensorListener);
				}

				stopAnnouncer();
				return START_NOT_STICKY;
			}
			//check pref status
			if (prefs != null) {
				// The master switch is checked before the busy flag is set.
				boolean globalEnable = prefs.getBoolean("global_enable", true);

				if (!globalEnable) {
					stopAnnouncer();
					return START_NOT_STICKY;
				}
				
			}

			
			// Marks an SMS announcement as running; while "annoucer_call" is set, the flag is
			// still written and then cleared again at once by stopAnnouncer.
			if(settings != null) {
				settings.saveSettingsBoolean("annoucer_sms",true);
			}
			
		

			if (settings != null && settings.getSettingsBoolean("annoucer_call")) {				
				stopAnnouncer();
				return START_NOT_STICKY;
			}

			if (prefs != null) {

				// Delay in milliseconds between engine start and announcement; a value that fails
				// to parse falls back to 500.
				String interval = prefs.getString("start_interval_sms", "500");

				if (interval != null) {

					try {

						startInterval = Integer.parseInt(interval);
					} catch (Exception ex) {						
						startInterval = 500;
					}
				}

				Boolean smsEnabled = prefs.getBoolean("enable_tts_sms_settings", true);
				
				if (smsEnabled == false) {
					stopAnnouncer();
					return START_NOT_STICKY;
				}
				
				// onInit arrives later on the main thread, after this method has stored the sender
				// and body that announceSms reads.
				tts = new TextToSpeech(mContext, this);
					
					Bundle data = intent.getExtras();
					if (data==null) {
						return START_NOT_STICKY;
					}
					
					// Get messages from data bundles for pdus value
					// In PDU format 
					Object[] pdus = (Object[]) data.get("pdus");			
					// Create SMS message for loop
					final SmsMessage[] messages = new SmsMessage[pdus.length];
					// get incomming message for display from pdu 
					for (int i = 0; i < pdus.length; i++) {
						// Each PDU is decoded, but only the first message's sender and body are
						// used below.
						messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					}
				
					if (messages.length > 0) {
						SmsMessage sms_from = messages[0];
						
						if (sms_from==null) {
							
							stopAnnouncer();							
							return START_NOT_STICKY;
						}
						//fetch phone number of incomming sms
						phoneNumber = sms_from.getDisplayOriginatingAddress();	
					
						lastSmsTime = System.currentTimeMillis();

						// The body of the first PDU alone is spoken, so any further PDUs in the
						// bundle are not read out.
						smsBody = sms_from.getMessageBody();

					}
					
				
			}

			else {
				
				stopAnnouncer();
			}

		} catch (Exception ex) {			
			return flags;
		}


		return START_NOT_STICKY;
	}	
	// check the Face down sensor 
	class FaceDownSensorListener implements SensorEventListener {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// negative z = face down
			if ((int) event.values[2] <= -8) {
				// A z reading near minus gravity means the screen faces down: -9.6 truncates to -9
				// and stops speech, while -7.9 truncates to -7 and does not.
				if (tts != null) {

					tts.speak("", TextToSpeech.QUEUE_FLUSH, null);				
					tts.stop();
					tts.shutdown();					

					stopAnnouncer();
				}
			}

		}
	}
	class UtteranceDoneListener implements
	TextToSpeech.OnUtteranceCompletedListener {
		/** The engine this announcement speaks on; a later SMS replaces the static one. */
		private final TextToSpeech engine = tts;

		@Override
		public void onUtteranceCompleted(String uttId) {
			// The "Done" utterance ends the announcement: stopAnnouncer clears the busy flag and
			// the flip listener, and the service stops, so onDestroy restores the volume. An
			// earlier SMS finishing on its own engine leaves a later SMS's announcement running.
			if (uttId != null && uttId.equals("Done") && engine == tts) {
			    stopAnnouncer();
			}
		}
	}	
	
	class AnnouncerMessageCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
		    // 100 is posted by onInit after the start interval and 300 when the chosen language is
		    // unsupported; every message is reported as handled.
		    switch(msg.what) {
		    case 100:
                announceSms();
                break;
		    case 300:
                //When TTS Language not supported
                AnnouncerUtils.createNotification(mContext,localeLabel,true);
                break;		    
            default:
                break;
		    }
		    
		    return true;
		}
	}
	
	
}
