/*
 * Wraps the app's default SharedPreferences behind one shared instance. The string constants are
 * the stored keys, each get method reads a key with its own fallback value, and the save and
 * remove methods write through a fresh editor that is committed at once. Callers first obtain the
 * object from GetInstance, then pass a key constant to a getter or setter. Every caller works on
 * the same preference file, so a value saved by one caller is what any later getter returns.
 */
package com.peltanor.calleridannounce.announcerid.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppSettings2 {
	public static final String INSTALL_OFF_LANGUAGE = "offline_lang";
	public static final String PLAY_IN_HEADPHONES = "only_on_headphones";

	public static final String PLAY_IN_NORMAL = "play_Normal";
	public static final String PLAY_IN_VIBRATE = "play_vibrate";
	public static final String PLAY_IN_SILENT = "play_silent";

	public static final String SELECT_THEME = "theme_select";
	public static final String SELECT_LANGUAGE = "select_locale";
	public static final String ALL_END_HRS = "end_hrs_ad";
	public static final String ALL_START_HRS = "start_hrs_ad";
	public static final String CALLER_SPEAKING = "annoucer_call";
	public static final String SMS_SPEAKING = "annoucer_sms";
	public static final String GLOBAL_ENABLE = "global_enable";
	public static final String CHANGE_VOLUME_DATA = "volume_settings";
	/**
	 * Holds the same stored key as ENABLE_TIME_TALKER, so both constants read and write a single
	 * value.
	 */
	public static final String TIME_SPEAKING = "enable_time_tts";
	public static final String ALL_SILENT_HRS = "silent_hrs_audioa";
	/**
	 * These three keys and IS_TERMS_ACCEPTED are not final, so code can reassign them at run time.
	 * Each call uses whatever key they hold at that moment.
	 */
	public static String PREF_KEY_LANG_SETUP = "lang_setup1";
	public static String PREF_KEY_APP_IST_LAUNCH = "ist_time_sixteen1";
	public static String PREF_KEY_APP_IST_MAIN = "ist_time_main";
	public final static String ENABLE_CALL_TALKER = "enable_tts_settings";
	public final static String ENABLE_SMS_TALKER = "enable_tts_sms_settings";
	public final static String ENABLE_BAT_TALKER = "enable_bat_tts";
	public final static String ENABLE_DATA_TALKER = "enable_data_tts";
	public final static String ENABLE_TIME_TALKER = "enable_time_tts";
	public final static String ENABLE_APP_TALKER = "enable_app_tts";
	public final static String PREF_KEY_CALL_ANALYZIER = "call_analyze";
	public static String IS_TERMS_ACCEPTED = "privacy_Accepted";

	private SharedPreferences prefs;
	/**
	 * Replaced by a new editor from prefs.edit() on every save or remove, so no edits carry over
	 * from one call to the next.
	 */
	private SharedPreferences.Editor editor;
	private static AppSettings2 instance;

	private AppSettings2(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Creates the single instance lazily on the first call, and the Context passed then picks the
	 * preference file. Later calls ignore their argument and return the same object.
	 */
	public static AppSettings2 GetInstance(Context context) {
		if (instance == null) {
			instance = new AppSettings2(context);
		}
		return instance;
	}

	/**
	 * A key that was never stored reads as true here, while getSettingsBoolean reads the same
	 * missing key as false. The false branch applies only when prefs is null.
	 */
	public boolean getCallLogValue(String ref) {
		if (prefs != null) {
			return prefs.getBoolean(ref, true);
		}
		return false;
	}

	/**
	 * A missing key yields "12", and "10" is returned only when prefs is null.
	 */
	public String getFontString(String pref) {
		if (prefs != null) {
			return prefs.getString(pref, "12");

		}
		return "10";
	}

	public Boolean getSettingsBoolean(String ref) {
		if (prefs != null) {
			return prefs.getBoolean(ref, false);
		}
		return false;
	}

	public Boolean getSettingsBooleanDefault(String ref, boolean defVal) {
		if (prefs != null) {
			return prefs.getBoolean(ref, defVal);
		}
		return defVal;
	}

	/**
	 * A missing key yields "Center"; null is returned only when prefs is null.
	 */
	public String getSettingsPosString(String ref) {
		if (prefs != null) {
			return prefs.getString(ref, "Center");
		}
		return null;
	}

	/**
	 * A missing key yields "ICS"; null is returned only when prefs is null.
	 */
	public String getSettingsString(String ref) {
		if (prefs != null) {
			return prefs.getString(ref, "ICS");
		}
		return null;
	}

	public String getSettingsStringDefault(String ref, String defVal) {
		if (prefs != null) {
			return prefs.getString(ref, defVal);
		}
		return defVal;
	}

	/**
	 * Reads true until saveistboolean stores false under the same key, so a first-run flag is true
	 * on a fresh install.
	 */
	public boolean getistLaunch(String ist_time) {
		if (prefs != null) {
			return prefs.getBoolean(ist_time, true);
		}
		return false;
	}

	/**
	 * commit writes synchronously before returning, so a getter called right afterwards sees the
	 * change. Once a key is removed, each getter again returns its own default.
	 */
	public void removeEntry(String ref) {

		editor = prefs.edit();
		editor.remove(ref);
		editor.commit();
	}

	/**
	 * putBoolean takes a primitive, so a null val is unboxed and throws NullPointerException
	 * before anything is written.
	 */
	public void saveSettingsBoolean(String ref, Boolean val) {
		editor = prefs.edit();
		editor.putBoolean(ref, val);
		editor.commit();
	}

	public void saveSettingsString(String ref, String val) {
		editor = prefs.edit();
		editor.putString(ref, val);
		editor.commit();
	}

	public void saveistboolean(String ist_time, boolean val) {
		editor = prefs.edit();
		editor.putBoolean(ist_time, val);
		editor.commit();
	}
}
