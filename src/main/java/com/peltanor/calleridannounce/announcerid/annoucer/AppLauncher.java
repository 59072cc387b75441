/*
 * Chooses the next screen from two stored flags and hands off to it through a delayed Handler
 * message. The first launch also sets the stored announcement volume once, guarded by the
 * "edit_volume" flag.
 */
package com.peltanor.calleridannounce.announcerid.annoucer;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;

/**
 * Splash screen. After a 300 ms delay it opens AppMainScreen or AppSplashScreen, and it adjusts the
 * stored announcement volume once.
 */
public class AppLauncher extends AppCompatActivity {

	private Handler handler;
	private Intent launchIntent = null;
	private AppSettings2 settings;

	public AppLauncher()
	{
		// The no-argument Handler binds to the Looper of the thread that constructs the activity,
		// so handleMessage runs on that thread.
		handler = new LaunchHandler();
	}

	private void launchNextScreen()
	{
		startActivity(launchIntent);
		finish();
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.callannouncer_splash);

		settings = AppSettings2.GetInstance(getApplicationContext());
		boolean firstLaunchDone = settings.getSettingsBoolean(AppSettings2.PREF_KEY_APP_IST_LAUNCH);
		boolean languageSetupComplete = settings.getSettingsBoolean(AppSettings2.PREF_KEY_LANG_SETUP);
		// AppMainScreen is opened only when both stored flags are true. Otherwise the user goes
		// through AppSplashScreen.
		launchIntent = (firstLaunchDone && languageSetupComplete) ? new Intent(this, AppMainScreen.class) : new Intent(this, AppSplashScreen.class);

		// The flag defaults to true and is saved as false right away, so this block runs at most
		// once per install.
		if (settings.getSettingsBooleanDefault("edit_volume",true)) {
			settings.saveSettingsBoolean("edit_volume", false);
			// 15 is the fallback used when the audio service cannot be read.
			int maxVolume = 15;
			try {
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			}catch (Exception ignored){}

			// Four fifths of the maximum in integer steps: a maximum of 15 gives 3*4 = 12, 25
			// gives 20, and 7 gives 1*4 = 4.
			int targetVolume = (maxVolume / 5) * 4;
			String storedVolume = settings.getSettingsStringDefault("volume_settings", null);

			if (storedVolume != null) {
				int value;
				try {
					value = Integer.parseInt(storedVolume);
				} catch (Exception exception) {
					exception.printStackTrace();
					// An unreadable stored value counts as 0, so it is replaced by the target
					// below.
					value = 0;
				}
				// The stored volume is only ever raised: with a target of 12, "10" becomes "12",
				// while "14" stays "14".
				if (targetVolume > value) {
					settings.saveSettingsString("volume_settings", targetVolume + "");
				} else {
					settings.saveSettingsString("volume_settings", value + "");
				}
			} else {
				settings.saveSettingsString("volume_settings", targetVolume + "");
			}
		}

		// Message code 2002 is the only code the handler acts on; after 300 ms it starts
		// launchIntent and finishes this screen.
		handler.sendEmptyMessageDelayed(2002, 300);
	}

	@Override
	protected void onDestroy() {
		// A hand-off still pending when this screen goes (back, rotation) is dropped with it.
		handler.removeMessages(2002);
		super.onDestroy();
	}

	class LaunchHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case 2002:
					launchNextScreen();
					break;
			}
		}
	}
}
