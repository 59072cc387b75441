/*
 * Speaks the battery percentage aloud each time the charge reaches a multiple of a configured
 * step. onStartCommand creates a shared text-to-speech engine, checks the enable settings, reads
 * the step and registers a battery-changed receiver, then posts message 100 so
 * startAnnouncing(false) loads the voice settings three seconds later. Each matching battery level
 * builds the text and posts message 101. That runs startAnnouncing(true), which applies volume,
 * pitch and rate and posts message 0 to start a repeat loop. The utterance listeners post message
 * 0 again after each utterance until repeatCount is reached, and an accelerometer listener
 * silences speech when the device lies face down.
 */
package com.peltanor.calleridannounce.announcerid.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import android.speech.tts.TextToSpeech.Engine;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.speech.tts.UtteranceProgressListener;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class BatteryStepChargeSer extends Service implements OnInitListener
{

	private IntentFilter batteryFilter = null;
	/**
	 * Application context set by onStartCommand and read by onInit to load the locale preference.
	 */
	public static Context mContext;
	/**
	 * Static, so one engine outlives service instances and onStartCommand builds a new one only
	 * when it is null.
	 */
	private static TextToSpeech tts;
	private boolean muteOnTurnOver;
	private boolean onlyOnHeadphones;
	private SensorManager sensorManager;
	private boolean sensorAvailable;
	private Sensor accelerometer;
	private AudioManager audioManager;
	/**
	 * True while the music stream holds the announcement volume instead of the user's, which
	 * savedVolume remembers for restoring.
	 */
	private boolean volumeChanged;
	private int savedVolume;
	private float speechRate;
	private float pitch;
	private String rateText;
	private String volumeText;
	private String pitchText;
	public final String CHANGE_VOLUME_DATA = "volume_settings";
	public final String PITCH_RATE = "speech_pitch_key";
	public final String SPEECH_RATE = "speech_rate_key";
	public final String TURN_TO_MUTE = "turn_over_to_mute";
	private AppSettings2 settingsStore;
	private SharedPreferences prefs;
	/**
	 * spokenCount counts utterances in the current announcement and is reset to 0 once it reaches
	 * repeatCount.
	 */
	private int repeatCount;
	private int spokenCount;
	private String announcementText;
	/**
	 * Percentage step from "when_annouce_bat", default 10, so announcements happen at 10, 20, 30
	 * and so on.
	 */
	private int stepPercent;
	private SensorEventListener sensorListener = new ShakeSensorListener();


	@SuppressLint("NewApi")
	private void startAnnouncing(boolean callAnnounce)
	{
		try
		{
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if (sensors.size() > 0)
			{
				sensorAvailable = true;
				accelerometer = sensors.get(0);
			}
			
			
			boolean isNormalMode = false, isSilentMode = false, isVibrate = false;
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// The volume an earlier call changed is put back first, so the one saved below is the
			// user's own.
			if (volumeChanged)
			{
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
			}
			volumeChanged = false;
			int ringerMode = audioManager.getRingerMode();
			switch (ringerMode)
			{
			case AudioManager.RINGER_MODE_SILENT:
				isSilentMode = true;
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				isVibrate = true;
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				isNormalMode = true;
				break;
			}

			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			if (prefs != null)
			{
				boolean useProfiles = prefs.getBoolean("use_profile_modes_bat", false);
				if (useProfiles)
				{
					boolean silent = prefs.getBoolean("play_silent", true);
					boolean vibrate = prefs.getBoolean("play_vibrate", true);
					boolean normal = prefs.getBoolean("play_Normal", true);
					boolean go = false;
					// With profile modes on, speech goes ahead only if the current ringer mode is
					// enabled in settings. Otherwise the method returns before any listener or
					// volume change.
					if (isSilentMode && silent)
					{
						go = true;
					}
					if (!go)
					{
						if (isVibrate && vibrate)
						{
							go = true;
						}
					}
					if (!go)
					{
						if (isNormalMode && normal)
						{
							go = true;
						}
					}
					if (!go)
					{
						return;
					}
				}
				muteOnTurnOver = prefs.getBoolean(TURN_TO_MUTE, true);
				onlyOnHeadphones = prefs.getBoolean("only_on_headphones", false);
			}
			// Only a wired headset counts here, so a Bluetooth headset does not satisfy
			// only_on_headphones.
			boolean headsetPlugged = audioManager.isWiredHeadsetOn();
			if (onlyOnHeadphones && (!headsetPlugged))
			{
				return;
			}

			if ((sensorAvailable) && (muteOnTurnOver))
			{
				sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			}

			settingsStore = AppSettings2.GetInstance(getApplicationContext());
			if (settingsStore != null)
			{
				rateText = settingsStore.getSettingsStringDefault(SPEECH_RATE, "10");
				volumeText = settingsStore.getSettingsStringDefault(CHANGE_VOLUME_DATA, "10");
				pitchText = settingsStore.getSettingsStringDefault(PITCH_RATE, "10");
				int volumeLevel = 10;
				String repeatText = settingsStore.getSettingsStringDefault("repeat_bat", "1");
				try
				{
					// Stored values are tenths, so "10" gives 1.0 and "15" gives 1.5 for pitch and
					// rate. A parse failure on any of the four values resets all four to defaults,
					// even those already parsed.
					pitch = Float.valueOf(pitchText.trim()).floatValue();
					pitch = pitch / 10;
					speechRate = Float.valueOf(rateText.trim()).floatValue();
					speechRate = speechRate / 10;
					repeatCount = Integer.parseInt(repeatText.trim());
					volumeLevel = Integer.parseInt(volumeText);
				} catch (NumberFormatException e)
				{
					pitch = 1;
					speechRate = 1;
					volumeLevel = 10;
					repeatCount = 1;
				}
				try
				{
					// The user's volume is saved just before it is overwritten, so onDestroy or
					// the next call can put it back.
					savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0);
					volumeChanged = true;
				} catch (Exception ex)
				{
					volumeChanged = false;
				}
				// If the engine is null this throws, and the outer catch silently skips the whole
				// announcement.
				tts.setPitch(pitch);
				tts.setSpeechRate(speechRate);
				if (callAnnounce)
				{
					// The message is queued on the same looper, so it is handled after this method
					// returns and the utterance listener below is already set.
					speechHandler.sendEmptyMessage(0);
				}

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				{
					tts.setOnUtteranceCompletedListener(new LegacyUtteranceListener());
				} else
				{
					tts.setOnUtteranceProgressListener(new SpeechProgressListener());
				}
			}
		} catch (Exception ex)
		{

		}
	}

	private void registerBatteryReceiver()
	{
		if (batteryFilter == null)
		{
			batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			registerReceiver(batteryReceiver, batteryFilter);

		}
	}

	private void speakNext()
	{
		// The counter is increased before speaking, so IDs run SmartAnnouncer1, SmartAnnouncer2
		// and so on, one per repeat. QUEUE_ADD appends rather than interrupting speech.
		spokenCount++;
		if (speakParams != null)
		{
			speakParams.put(Engine.KEY_PARAM_UTTERANCE_ID, "SmartAnnouncer" + spokenCount);
		}
		tts.speak(announcementText, TextToSpeech.QUEUE_ADD, speakParams);
	}

	/**
	 * Resets the repeat counter so the next announcement counts from zero, and drops pending
	 * message 0 from announceHandler.
	 */
	protected void stopAnnouncing()
	{
		if (announceHandler != null)
		{
			announceHandler.removeMessages(0);
			spokenCount = 0;
		}
	}

	class StepMessageCallback implements Handler.Callback
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				// Worked case with repeatCount 2: the first message speaks (count 1) and onDone
				// posts 0 after 500 ms. The second message speaks (count 2), and the next onDone
				// sees 2 >= 2 and resets.
				if (spokenCount >= repeatCount)
				{
					stopAnnouncing();
				} else
				{
					speakNext();
				}
				break;

			}
			return true;
		}

	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	class SpeechProgressListener extends UtteranceProgressListener
	{

		@Override
		public void onDone(String utteranceId)
		{
			if (spokenCount >= repeatCount)
			{
				speechHandler.removeMessages(0);
				spokenCount = 0;
			} else
			{

				speechHandler.sendEmptyMessageDelayed(0, 500);
			}
		}

		@Override
		public void onError(String utteranceId)
		{
			// A failed utterance counts as spoken, so the loop goes on or ends as after onDone.
			onDone(utteranceId);
		}

		@Override
		public void onStart(String utteranceId)
		{

		}

	}

	class LegacyUtteranceListener implements OnUtteranceCompletedListener
	{

		@Override
		public void onUtteranceCompleted(String text)
		{
			// Unlike the newer listener, this resets only when the counts are exactly equal.
			if (spokenCount == repeatCount)
			{
				spokenCount = 0;
			} else
			{

				speechHandler.sendEmptyMessageDelayed(0, 500);
			}
		}

	}

	class ShakeSensorListener implements SensorEventListener
	{
		@Override
		public void onSensorChanged(SensorEvent event)
		{
			// Z-axis acceleration near -g means the device lies face down
			int zAxis = (int) event.values[2];
			// values[2] is in m/s² and reads about -9.8 face down. The int cast truncates toward
			// zero, so -8.7 becomes -8 and still passes.
			if ((zAxis <= -8))
			{
				if (tts != null)
				{
					// An empty flush empties the queue and stop() halts the utterance in progress.
					tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
					tts.stop();
				}
			}

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{

		}

	}

	/**
	 * Delay in ms between a qualifying battery level and the announcement.
	 */
	private int delayMillis = 1000;

	/**
	 * Last level announced, so repeated broadcasts at the same percentage are spoken once. onInit
	 * resets it to 0.
	 */
	private int lastLevel = 0;

	private BroadcastReceiver batteryReceiver = new BatteryLevelReceiver();
	class BatteryLevelReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent batteryIntent)
		{
			try
			{
				int rawlevel = batteryIntent.getIntExtra("level", -1);
				int scale = batteryIntent.getIntExtra("scale", -1);
				// Level 57 on a scale of 200 gives 28.5, truncated to 28. Missing extras give
				// -1/-1, which becomes 100.
				int battLevel = (int) ((float) rawlevel / scale * 100.0F);
				// With stepPercent 10, level 50 and lastLevel 40, 50 is announced, and a later
				// broadcast still at 50 is skipped. A stepPercent of 0 throws here and is
				// swallowed by the catch.
				if ((battLevel % stepPercent == 0) && (lastLevel != battLevel))
				{
					announcementText = battLevel + "";
					lastLevel = battLevel;
					String stepMsg = settingsStore.getSettingsStringDefault("bat_step", "");
					if (stepMsg != null && !stepMsg.equals(""))
					{
						// A custom "bat_step" text is used as a format string with the level as
						// its argument. Otherwise the packaged resource string is used.
						announcementText = String.format(stepMsg, battLevel + "");
					} else
					{
						Resources res = getApplicationContext().getResources();
						announcementText = String.format(res.getString(R.string.bat_step_toanounce), battLevel + "");
					}
					announceHandler.sendEmptyMessageDelayed(101, delayMillis);
				}
			} catch (Exception ex)
			{

			}

		}
	}

	/**
	 * announceHandler carries 100 (load settings only) and 101 (load settings and speak).
	 * speechHandler carries the message 0 repeat loop.
	 */
	Handler announceHandler = new Handler(new AnnounceMessageCallback());
	Handler speechHandler = new Handler(new StepMessageCallback());
	class AnnounceMessageCallback implements Handler.Callback
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 100:
				startAnnouncing(false);
				break;
			case 101:
				startAnnouncing(true);
				break;
			}
			return true;
		}

	};

	@Override
	public IBinder onBind(Intent intent)
	{

		return null;
	}

	@Override
	public void onDestroy()
	{
		try
		{
			// Restores the user's music volume if an announcement left it changed.
			if (volumeChanged && audioManager != null)
			{
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
			}
		} catch (Exception ex)
		{

		}
		if (tts != null)
		{
			tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
			tts.stop();
			tts.shutdown();
			// onStartCommand builds an engine only while this is null
			tts = null;
		}
		if ((sensorAvailable) && (sensorManager != null))
		{
			sensorManager.unregisterListener(sensorListener);
		}
		if (batteryFilter != null)
		{
			unregisterReceiver(batteryReceiver);
			batteryFilter = null;
		}
		// Drops queued announce and repeat messages so none runs against the torn-down engine.
		announceHandler.removeCallbacksAndMessages(null);
		speechHandler.removeCallbacksAndMessages(null);

		super.onDestroy();
	}

	@Override
	public void onInit(int statusInit)
	{
		try
		{
			// Called by the engine when it is ready. Only after success are the locale and speak
			// parameters set.
			if ((statusInit == TextToSpeech.SUCCESS) && (tts != null))
			{
				Locale lcl = null;
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
				if (pref != null)
				{
					String locName = pref.getString("select_locale", AnnouncerUtils.DEFAULT_LANG);
					lcl = AnnouncerUtils.checkLocal(getApplicationContext(), locName, tts);
				}
				int languageStatus = -1;
				try
				{
					languageStatus = tts.isLanguageAvailable(lcl);
				} catch (Exception ex)
				{
					languageStatus = -1;
				}
				// A negative availability result, or an exception while checking, falls back to US
				// English.
				if (languageStatus < 0)
				{
					tts.setLanguage(Locale.US);
				} else
				{
					if (lcl != null)
					{
						tts.setLanguage(lcl);
					} else
					{
						try
						{
							tts.setLanguage(Locale.US);
						} catch (Exception ex)
						{
							tts.setLanguage(Locale.US);
						}
					}
				}
				// Sends speech to the music stream, the one whose volume startAnnouncing sets.
				speakParams.put(Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
				// Initial utterance ID, replaced before each speak by speakNext.
				speakParams.put(Engine.KEY_PARAM_UTTERANCE_ID, "" + "smartAnnouncer".hashCode());
				lastLevel = 0;

			}
		} catch (Exception ex)
		{

		}
	}

	HashMap<String, String> speakParams = new HashMap<String, String>();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		// A null intent, as on a system restart, does nothing and asks not to be restarted.
		if (intent == null)
		{
			return START_NOT_STICKY;
		}

		mContext = getApplicationContext();
		try
		{
			// A "shut" extra stops speech, releases the engine, unregisters the receiver and
			// sensor, and stops the service.
			String str_step_shut = intent.getStringExtra("android.step.shut");
			if (str_step_shut != null && str_step_shut.equals("shut"))
			{
				if (tts != null)
				{
					tts.speak("", TextToSpeech.QUEUE_FLUSH, speakParams);
					tts.stop();
					tts.shutdown();
				}
				if(batteryFilter!=null)
				{
					unregisterReceiver(batteryReceiver);
					batteryFilter =null;
				}
				if ((sensorAvailable) && (sensorManager != null))
				{
					sensorManager.unregisterListener(sensorListener);
				}
				stopSelf();
				return START_STICKY;
			}

			if (tts == null)
			{
				tts = new TextToSpeech(mContext, this);
			}
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
			settingsStore = AppSettings2.GetInstance(getApplicationContext());
			if (pref == null)
			{
				return START_STICKY;
			}
			if (settingsStore == null)
			{
				return START_NOT_STICKY;
			}
			if (settingsStore != null)
			{

				boolean announceCall = settingsStore.getSettingsBoolean("annoucer_call");
				boolean announceSMS = settingsStore.getSettingsBoolean("annoucer_sms");
				boolean speakInCall = pref.getBoolean("speak_in_call_bat", false);
				boolean loadService = pref.getBoolean("global_enable", true);
				if (!loadService)
				{
					stopSelf();
					return START_NOT_STICKY;
				}

				// When call or SMS announcing is enabled, battery announcements run only if
				// speak_in_call_bat allows them.
				if ((announceCall || announceSMS))
				{
					if (!speakInCall)
					{
						return START_NOT_STICKY;
					}
				}
			}
			
			String percentStr = settingsStore.getSettingsStringDefault("when_annouce_bat", "10");
			try
			{
				stepPercent = Integer.parseInt(percentStr.trim());
			} catch (NumberFormatException e)
			{
				stepPercent = 10;
				e.printStackTrace();
			}
			// Registration happens once because the helper checks batteryFilter, so later start
			// commands only refresh stepPercent.
			registerBatteryReceiver();
			// Settings are loaded three seconds later through message 100, which does not speak.
			announceHandler.sendEmptyMessageDelayed(100, 3000);

		} catch (Exception ex)
		{
			return START_NOT_STICKY;
		}

		return START_NOT_STICKY;
	}

}
