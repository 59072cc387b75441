/*
 * Speaks notifications from apps the user has enabled, using text-to-speech. Each start request
 * carries a package name and message text. onStartCommand filters the request by global and
 * per-app switches and yields to an active call or SMS announcer, then creates an engine whose
 * readiness callback picks the language and, after a delay, posts message 100 to initHandler.
 * startSpeech checks ringer mode, headphones and per-mode preferences, applies pitch, rate and
 * volume, then drives repeats through queueHandler message 111 and the utterance listeners. The
 * pending counter tracks requests still in progress, and onDestroy puts the music-stream volume
 * back.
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
import com.peltanor.calleridannounce.announcerid.database.PackageDatabaseHelper;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;
import com.peltanor.calleridannounce.announcerid.preferences.LocalizedMessages;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** Speaks notifications of enabled apps aloud. */
public class NotificationSer extends Service implements TextToSpeech.OnInitListener {

	/**
	 * Opens the package database on each call, reads the packages whose pkg_enable column is 1,
	 * and closes it before checking; a null or empty list refuses every package.
	 */
	private boolean isAppEnabled(String packageName)
	{
		PackageDatabaseHelper	database = new PackageDatabaseHelper(getApplicationContext());
		String				condition = "pkg_enable = 1";
		List<String>	appsList = database.fetchEnabledApps(condition);
		
		database.close();
		
		if(appsList == null)
			return false;
		
		if(appsList.size() == 0)
			return false;
		
		if(appsList.contains(packageName))
			return true;
		
		return false;
		
	}
	
	/**
	 * The listener is unregistered only under the same hasSensor and turnToMute condition used to
	 * register it, and any failure is ignored. The service is then stopped directly, without
	 * consulting pending, which leads to onDestroy restoring the volume and shutting the engine.
	 */
	private void release()
	{
		try {
			if(this.hasSensor && this.turnToMute)
				if(this.sensorManager != null)
					this.sensorManager.unregisterListener(this.sensorListener);
		}
		catch(Exception ex) {}
		this.stopSelf();
	}
	
	/**
	 * Runs from initHandler message 100 once the engine is ready. Every early return goes through
	 * release, so a request filtered out here stops the service without decrementing pending.
	 */
	private void startSpeech()
	{
		
		int silentMode, vibrateMode, normalMode, volumnLevel;
		boolean isSpeak = false;
		
		//Check sensor
		this.sensorManager = (SensorManager) this.getSystemService(Service.SENSOR_SERVICE);
		// Only the first accelerometer is used; if there is none, hasSensor stays false and
		// flip-to-mute is never registered.
		List<Sensor> mSensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		
		if (mSensors.size() > 0) {
			this.hasSensor = true;
			this.sensor = mSensors.get(0);	
		}
		
		// Resetting both counters lets the repeat loop start fresh for this request.
		this.spoken = 0;
		this.repeatCount = 0;

		this.audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

		// The volume an earlier request changed is put back first, so the one saved below is the
		// user's own.
		if (this.volumeChanged) this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.originalVolume, 0);
		this.volumeChanged = false;
		silentMode = vibrateMode = normalMode = 0;
		
		// One flag is set for each of the three known ringer modes; any other mode leaves all
		// three at zero, so nothing is spoken.
		switch(this.audioManager.getRingerMode())
		{
			case AudioManager.RINGER_MODE_NORMAL:
				normalMode = 1;
				break;
			case AudioManager.RINGER_MODE_SILENT:
				silentMode = 1;
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				vibrateMode = 1;
				break;
		}
		
		boolean				isSilentSpeak, isVibrateSpeak, isNormalSpeak;
		
		isSilentSpeak = isVibrateSpeak = isNormalSpeak = false;
		
		//Check could speak
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

		// Each per-mode flag defaults to true, so with no stored choice every ringer mode allows
		// speech; headphones-only defaults to false.
		if (this.prefs != null)
		{
			isSilentSpeak = this.prefs.getBoolean("play_silent", true);
			isVibrateSpeak = this.prefs.getBoolean("play_vibrate", true);
			isNormalSpeak = this.prefs.getBoolean("play_Normal", true);
			this.turnToMute = this.prefs.getBoolean(TURN_TO_MUTE, true);
			this.onlyOnHeadphones = this.prefs.getBoolean("only_on_headphones", false);
			this.speakAppContent = this.prefs.getBoolean("speak_app_content", true);
		}
		
		final boolean 		isWiredHeadsetOn = this.audioManager.isWiredHeadsetOn();
		
		// With headphones-only on and no wired headset, the request ends before the sensor or the
		// volume is touched.
		if(this.onlyOnHeadphones && !isWiredHeadsetOn)
		{
			this.release();
			return;
		}
		
		if(this.hasSensor && this.turnToMute)
		{
			this.sensorManager.registerListener(this.sensorListener, this.sensor,     SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		isSpeak = false;
		
		// Only the preference for the current mode matters; e.g. in vibrate mode, play_vibrate
		// alone decides.
		if (silentMode != 0 && isSilentSpeak) isSpeak = true;
		if (!isSpeak && vibrateMode != 0 && isVibrateSpeak) isSpeak = true;
		if (!isSpeak && normalMode != 0 && isNormalSpeak) isSpeak = true;
	
		if (isSpeak)	
		{
			this.settings = AppSettings2.GetInstance(this.getApplicationContext());
			
			if(this.settings == null)
			{
				this.release();
				return;
			}
			
			// Values are stored as text: pitch and rate in tenths, volume as a music-stream level,
			// repeats as a count and interval in milliseconds.
			this.speechRateText = this.settings.getSettingsStringDefault(SPEECH_RATE, "10");
			this.volumeText = this.settings.getSettingsStringDefault(CHANGE_VOLUME_DATA, "10");
			this.pitchText = this.settings.getSettingsStringDefault(PITCH_RATE, "10");
			this.repeatText = this.settings.getSettingsStringDefault("repeat_app_num", "1");
			this.intervalText = this.settings.getSettingsStringDefault("middle_app_interval", "1000");
			
			try
			{
				// Dividing by ten maps the stored value to the engine's scale, so "10" gives 1.0
				// and "15" gives 1.5.
				this.pitch = Float.valueOf(this.pitchText.trim());
				this.pitch = this.pitch / 10;
				
				this.speechRate = Float.valueOf(this.speechRateText.trim());
				this.speechRate = this.speechRate / 10;
				
				this.repeatCount = Integer.parseInt(this.repeatText.trim());
				
				this.interval = Integer.parseInt(this.intervalText.trim());
				
				volumnLevel = Integer.parseInt(this.volumeText);
			}
			catch(NumberFormatException ex)
			{
				// One unparsable value resets all five to defaults, including the ones parsed
				// before the failure.
				this.pitch = 1;
				this.speechRate = 1;
				volumnLevel = 10;
				this.repeatCount = 1;
				this.interval = 1000;
				
			}

			try
			{
				// The current level is saved before the change so onDestroy or the next
				// startSpeech can restore it; volumeChanged is set only after the new level was
				// applied.
				this.originalVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumnLevel, 0);
				
				this.volumeChanged = true;
			}
			catch(Exception ex) { this.volumeChanged = false;}

			tts.setPitch(this.pitch);
			tts.setSpeechRate(this.speechRate);
			LocalizedMessages.getInstance();
			// The "from" prefix is looked up for the locale setting, with the English string used
			// if the lookup gives null.
			String msg_from = getString(LocalizedMessages.getContentMessage(AnnouncerUtils.strFromLocale(this.localeCode)));
			
			if (msg_from == null) msg_from = getString(R.string.msg_is_en);
			
			// The prefix is added only once, so a message that already starts with it is left as
			// it is.
			if (this.message == null || !this.message.startsWith(msg_from))
			{
				this.message = msg_from + " " + this.message;
			}
			
			this.midMessage = getString(LocalizedMessages.getMidMsg(AnnouncerUtils.strFromLocale(this.localeCode)));
			
			if (this.midMessage == null) this.midMessage = getString(R.string.app_middle_msg_en);

			// Message 111 starts the repeat loop: each one speaks once, and each completed
			// utterance posts the next one after interval milliseconds.
			this.queueHandler.sendEmptyMessage(111);
			
			// Older platforms get the completion callback and newer ones the progress listener;
			// both run the same repeat-or-finish logic.
			if(AnnouncerUtils.SDK_VERSION < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				tts.setOnUtteranceCompletedListener(new CompletionListener());
			if(AnnouncerUtils.SDK_VERSION >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				tts.setOnUtteranceProgressListener(new ProgressListener());
				
		}
		else
		{
			this.release();
		}
	}
	
	/**
	 * Ends one request. Pending counts the requests accepted by onStartCommand, and the service
	 * stops only when it reaches zero.
	 */
	protected void finishSpeech()
	{
		if(this.initHandler != null)
		{
			this.initHandler.removeMessages(111);
			this.pending--;
			
			if(this.pending == 0)
				this.release();
		}		
	}
	
	/**
	 * Counts one attempt even when nothing is spoken. A new message identical to the last one from
	 * the same package is skipped and its request finished; these fields are static, so the check
	 * spans service instances. Repeats of a message are always spoken.
	 */
	protected void speakMessage()
	{
		
		this.spoken++;
		
		if((this.spoken > 1) || (lastMessage == null) || (!lastMessage.equals(this.message))
		|| (lastAppName == null) || (!lastAppName.equals(mAppName)))
		{
			lastMessage = this.message;
			lastAppName = mAppName;
			
			// "utteranceId" is the key onInit filled through KEY_PARAM_UTTERANCE_ID, so this
			// replaces that id. Only the main message, which passes params, reports "Done"; the
			// ticker and the silence carry no id.
			if(this.params != null)
				this.params.put("utteranceId", "Done");
			
			if (this.mTickerMessage != null) {
				String s;
				// For most locales the order is app name, middle text, ticker; it is reversed when
				// the code contains hi_IN or is null.
				if((this.localeCode!=null) && (!this.localeCode.contains("hi_IN"))) {
					s = (mAppName + " " + this.midMessage + " " + this.mTickerMessage);
				} else {
					s = (this.mTickerMessage + " " + this.midMessage + " " + mAppName);
				}
				
				// QUEUE_FLUSH drops anything still queued from an earlier request. The 400 ms
				// silence separates the ticker from the message added after it; without a ticker
				// the message is only appended.
				tts.speak(s, TextToSpeech.QUEUE_FLUSH, null);
				if (AnnouncerUtils.SDK_VERSION <= Build.VERSION_CODES.LOLLIPOP) {
					tts.playSilence(400, TextToSpeech.QUEUE_ADD, null);
				} else{
					tts.playSilentUtterance(400, TextToSpeech.QUEUE_ADD, null);
				}
			}
			
			
			// The message is emptied rather than skipped, so speak is still called with the "Done"
			// params.
			if (!this.speakAppContent)
			{
				this.message = "";
			}
			
			tts.speak(this.message, TextToSpeech.QUEUE_ADD, params);
				
		}
		else
		{
			this.finishSpeech();
		}
	}
	
	@Override
	@ SuppressLint("WrongConstant")
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored.
		if(intent != null)
		{
			mContext = this.getApplicationContext();
			SharedPreferences prefs = null;
			
			String isShutdown = intent.getStringExtra("android.calling.shut");
			
			// The "shut" extra silences and shuts down the engine and stops the service whatever
			// pending is.
			if((isShutdown != null) && (isShutdown.equals("shut")))
			{
				if(tts != null)
				{
					tts.speak("", TextToSpeech.QUEUE_FLUSH, this.params);
					tts.stop();
					tts.shutdown();
				}
				
				try
				{
					if((hasSensor) && (this.sensorManager != null))
						this.sensorManager.unregisterListener(this.sensorListener);
				}
				catch(Exception ex) {}
				
				this.release();
				return START_NOT_STICKY;
			}
			
			prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			
			if(prefs != null)
			{
				// Both switches default to on. Turning either off ends the request before it is
				// counted in pending.
				boolean appTtsEnabled = prefs.getBoolean("enable_app_tts", true);
				boolean globalTTS = prefs.getBoolean("global_enable", true);
				if(!globalTTS || !appTtsEnabled)
				{
					this.release();
					return START_NOT_STICKY;
				}
			}
			
			// Counted before the package checks, so each later exit can reset it or decrement it.
			this.pending++;
			
			String appToSpeech = "";
			appToSpeech = intent.getStringExtra("packageName");
			
			if(appToSpeech == null)
			{
				this.release();
				this.pending = 0;
				return START_NOT_STICKY;
			}
			
			if(this.isAppEnabled(appToSpeech))
			{
			
				// mAppName is static, so every instance shares it, and speakMessage reads it.
				mAppName = AnnouncerUtils.fetchAppName(this.getApplicationContext(), appToSpeech);
				this.mTickerMessage = intent.getStringExtra("notificationTicker");
				this.message = intent.getStringExtra("messagetoplay");
				this.messageOption = intent.getStringExtra("messageoption");

				this.settings = AppSettings2.GetInstance(this.getApplicationContext());
				
				if(this.settings != null)
				{
					boolean callAnnouncerActive = this.settings
													.getSettingsBoolean("annoucer_call");
					
					boolean smsAnnouncerActive = this.settings
													.getSettingsBoolean("annoucer_sms");
					
					// An active call or SMS announcer takes priority. Pending is cleared and the
					// service stops without announcing.
					if(callAnnouncerActive || smsAnnouncerActive)
					{
						this.pending = 0;
						this.release();
						return START_NOT_STICKY;
					}
				}

				// localeCode only sets word order and the localized texts; onInit reads the engine
				// language from the default preferences on its own.
				this.localeCode = this.settings.getSettingsStringDefault("select_locale", AnnouncerUtils.DEFAULT_LANG);
				
				if(prefs != null)
				{
					// A new engine replaces the static one for every accepted request. Speech
					// starts from onInit once the engine is ready, so the method returns at once.
					tts = new TextToSpeech(mContext, this);
		
					return START_NOT_STICKY;
				}
			}
			else
			{
				// If the package is not enabled, pending is zeroed and the service stops.
				this.pending = 0;
			}
			this.release();
		}
		
		return START_NOT_STICKY;
	}

	class ProgressListener extends UtteranceProgressListener{

		@Override
		public void onStart(String utteranceId) {

		}

		@Override
		public void onDone(String utteranceId) {
			if((utteranceId != null) && (utteranceId.equals("Done")))
			{
				// spoken counts speakMessage calls, so equality means the last repeat has
				// finished. E.g. repeatCount 2 with interval 1000 gives: speak, wait 1 s, speak,
				// then decrement pending.
				if(spoken == repeatCount)
				{
					pending--;
					
					if(pending == 0)
						release();
				}
				else
				{
					queueHandler.sendEmptyMessageDelayed(111, interval);
				}
			}
		}

		@Override
		public void onError(String utteranceId) {
		}
	}

	/**
	 * Same logic as ProgressListener.onDone, for platforms below ICE_CREAM_SANDWICH_MR1.
	 */
	class CompletionListener implements TextToSpeech.OnUtteranceCompletedListener
	{
		@Override
		public void onUtteranceCompleted(String utteranceId) {
			if((utteranceId != null) && (utteranceId.equals("Done")))
			{
				if(spoken == repeatCount)
				{
					pending--;

					if(pending == 0)
						release();
				}
				else
				{
					queueHandler.sendEmptyMessageDelayed(111, interval);
				}
			}
		}
	}
	
	class QueueHandler implements Handler.Callback
	{
		@Override
		public boolean handleMessage(Message msg) {
				
			if(msg.what == 111)
			{
				// Using >= also covers a repeatCount of zero or less, which finishes the request
				// without speaking.
				if(spoken >= repeatCount)
				{
					finishSpeech();
				}
				else
				{
					speakMessage();
				}
			}
			
			return true;
		}
	}
	
	class FlipListener implements SensorEventListener {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent sensorEvent) {
			// values[2] is the z-axis acceleration in m/s², about -9.8 face down. The int cast
			// truncates toward zero, so -8.5 becomes -8 and passes while -7.9 becomes -7 and does
			// not.
			int orientation = (int) sensorEvent.values[2];
			if (orientation <= -8) { // device turned face down
				if(tts != null)
				{
					tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
					tts.stop();
					tts.shutdown();
				}
				// Shutting the engine and stopping the service ends every pending request at once.
				release();
			}
		}
	}
	class InitHandler implements Handler.Callback
	{

		@Override
		public boolean handleMessage(Message msg) {
			
			// Message 100 comes from onInit after delay; 300 reports an unavailable language
			// through a notification.
			switch(msg.what)
			{
				case 100:
					startSpeech();
					break;
				case 300:
					// selected language is not available
					AnnouncerUtils.createNotification(mContext, localeName, true);
					break;
			}
			
			return true;
		}
		
	}
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			
			if (tts != null) {
				SharedPreferences		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				final Locale			savedLocale;
				
				savedLocale = prefs == null? null:AnnouncerUtils.checkLocal(this.getApplicationContext(),
							prefs.getString("select_locale", AnnouncerUtils.DEFAULT_LANG), tts);
				
				int		result;
				
				// result starts at -1, below LANG_AVAILABLE (0), so an exception from the check
				// counts as unavailable.
				result = -1;
				
				try {
        	  		result = tts.isLanguageAvailable(savedLocale);
        	    }
        	    catch (Exception ex) {
        	    	
        	    }
				
				// LANG_AVAILABLE and the higher results, which mean country or variant support,
				// all count as usable.
				if (result >= TextToSpeech.LANG_AVAILABLE)
				{
					if(savedLocale == null)
					{
						try  {
					  		tts.setLanguage(Locale.US);
							
						}
						catch (Exception ex)
						{
							tts.setLanguage(Locale.US);
						}
					}
					else
					{
						tts.setLanguage(savedLocale);
					}
				}
				else if (savedLocale != null)
				{
					// selected language is not available
					this.localeName = savedLocale.getDisplayLanguage(savedLocale) + 
									   " (" + savedLocale.getDisplayCountry() + ")";
					
		            // An unavailable language does not stop speech; the engine keeps its current
		            // language, and the notice follows 2 s later.
		            this.initHandler.sendEmptyMessageDelayed(300, 2000);
				}
				
				// Routes speech to the music stream, the same stream whose volume startSpeech
				// sets.
				this.params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
				this.params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "smartannnouncer23057");
				
				this.initHandler.sendEmptyMessageDelayed(100, this.delay);
			}
		}
	}

	@Override
	public void onDestroy() {

		try
		{
			// Runs only if startSpeech changed the level, so the user's own volume comes back when
			// the service ends.
			if ((this.volumeChanged) && (this.audioManager != null))
			{
				this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.originalVolume, 0);
			}
		}
		
		catch(Exception ex) {}
		if(tts != null)
		{
			
			tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
			tts.stop();
			tts.shutdown();
		}

		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/** The text-to-speech engine. */
	private static TextToSpeech tts;
	
	private Sensor						sensor;
	private SensorManager				sensorManager;
	private boolean						hasSensor, turnToMute;
	private SensorEventListener			sensorListener;
	private float						pitch, speechRate;
	private String						pitchText, speechRateText, intervalText;
	private String						volumeText, repeatText;
	private AudioManager				audioManager;
	/**
	 * interval is in milliseconds; repeatCount is how many times each message is spoken.
	 */
	private int							originalVolume, interval, repeatCount;
	private boolean						volumeChanged;
	private AppSettings2               settings;
	
	/**
	 * initHandler receives 100 and 300, and queueHandler receives 111. Both are built in the
	 * constructor on the looper of the constructing thread.
	 */
	Handler								initHandler, queueHandler;
	private int							delay;
	/**
	 * Requests accepted by onStartCommand and not yet finished.
	 */
	private int							pending;
	
	private String						message, midMessage;
	private String						messageOption, localeCode;
	public static String				mAppName;
	private String						localeName;
	public	 String				mTickerMessage;
	private int							spoken;
	private static String			lastMessage;
	private static String			lastAppName;
	private SharedPreferences			prefs;
	private	boolean						onlyOnHeadphones;
	
	HashMap<String,String>				params;
	
	public final String	CHANGE_VOLUME_DATA = "volume_settings";
	public final String	PITCH_RATE = "speech_pitch_key";
	public final String	REPEAT_NUM = "repeat_num";
	public final String	SPEECH_RATE = "speech_rate_key";
	public final String	TURN_TO_MUTE = "turn_over_to_mute";
	public final String	UNKNOWN_NUMBERS = "what_numbers";
	public static Context mContext;

	
	private boolean                  speakAppContent;

	/**
	 * Instantiates a new notification service.
	 */
	public NotificationSer() {
		
		super();
		
		this.sensorListener = new FlipListener();
		
		initHandler = new Handler(new InitHandler());
		queueHandler = new Handler(new QueueHandler());
		
		
		// Milliseconds between engine readiness and startSpeech.
		this.delay = 1000;
		this.pending = 0;
		
		this.messageOption = "";
		
		this.spoken = 0;
		this.message = "";
		
		this.params = new HashMap<String, String>();
		this.speakAppContent = true;
	}

}
