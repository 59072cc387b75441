/*
 * Shows the speech settings screen (banner ad, toolbar with an up button, AudioSettingsFragment)
 * and holds the preference keys that the test screen reads for pitch, rate and volume.
 * doTroubleShoot clears two stored announcer keys and launches the platform check for
 * text-to-speech voice data. onActivityResult answers that check with a toast on success or, when
 * an installer activity resolves, opens the voice data install screen. changeSkin colours the
 * status bar and toolbar from AnnouncerUtils values.
 */
package com.peltanor.calleridannounce.announcerid.annoucer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.peltanor.calleridannounce.announcerid.AdConfig;
import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.helpers.LocaleHelper;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.timesettings.AudioSettingsFragment;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

/**
 * This class is responsible for setting preferences that apply only to Speech
 * Synthesis (services).
 */
public class AppTtsSettings extends AppCompatActivity {

	/**
	 * Preference keys shared with the settings fragment and AppTtsSettingsTest; changing a string
	 * leaves values already stored under the old key unread.
	 */
	public static final String ENABLE_PHONE_MODES = "play_in_modes";

	public static final String TURN_TO_MUTE = "turn_over_to_mute";

	public static final String CHANGE_VOLUME_DATA = "volume_settings";

	public static final String PITCH_RATE = "speech_pitch_key";

	public static final String SPEECH_RATE = "speech_rate_key";

	public static final String PLAY_TEST = "test_settings";

	public static final String TROUBLE_SHOOT = "troubleshoot_app";

	private Toolbar toolbar;

	/**
	 * Request code 0 ties the check launched in doTroubleShoot to onActivityResult, which ignores
	 * any other code.
	 */
	private int checkTtsRequestCode = 0;

	private AdView adView;


	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.onAttach(newBase, "en"));
	}

	/**
	 * The status bar is touched only when AnnouncerUtils.AndroidL is set; any exception, including
	 * one from a toolbar not yet found, is swallowed and the default colours stay.
	 */
	public void changeSkin() {
		try {
			if (AnnouncerUtils.AndroidL) {
				Window window = this.getWindow();
				// A status bar colour is drawn only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
				// the translucent flag cleared.
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

				window.setStatusBarColor(AnnouncerUtils.StatusBarColor);
			}

			toolbar.setBackgroundColor(AnnouncerUtils.ActionBarColor);

		} catch (Exception e) {

		}
	}

	public void doTroubleShoot() {

		final SharedPreferences.Editor prefsEditor = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext())
				.edit();
		// commit writes synchronously, so both keys are gone before the voice data check starts.
		prefsEditor.remove("annoucer_call");
		prefsEditor.remove("annoucer_sms");
		prefsEditor.commit();

		try {
			if (getPackageManager() != null) {
				final Intent checkIntent = new Intent();
				checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				// The check is answered by an installed speech engine; with none,
				// ActivityNotFoundException leads to the not-supported toast.
				startActivityForResult(checkIntent, checkTtsRequestCode);
			}
		} catch (final ActivityNotFoundException anfe) {
			Toast.makeText(getApplicationContext(), R.string.notsupported,
					Toast.LENGTH_LONG).show();
		}

	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		if (requestCode != checkTtsRequestCode)
			return;

		// CHECK_VOICE_DATA_PASS means voice data is present; any other result offers the install
		// screen.
		if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
			Toast.makeText(getApplicationContext(), R.string.begin_app,
					Toast.LENGTH_LONG).show();
		} else {
			try {
				final PackageManager pm = getPackageManager();
				if (pm != null) {
					final Intent installIntent = new Intent();
					installIntent
							.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					// resolveActivity guards the launch, so with no installer nothing opens and no
					// toast is shown.
					if (pm.resolveActivity(installIntent,
							PackageManager.MATCH_DEFAULT_ONLY) != null)
						startActivity(installIntent);
				}
			} catch (final ActivityNotFoundException anfe) {
				Toast.makeText(getApplicationContext(), R.string.notsupported,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AnnouncerUtils.decAdsCounter();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Set before super.onCreate so the layout is inflated with the chosen theme.
		super.setTheme(AnnouncerUtils.ThemeSelected);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.callannouncer_pref_frame_layout);

		final RelativeLayout adViewContainer = (RelativeLayout) findViewById(R.id.adViewContainer);

		adView = new AdView(this, AdConfig.FB_BANNER_PUB_ID, AdSize.BANNER_HEIGHT_50);

		// Add the ad view to your activity layout
		adViewContainer.addView(adView);

		// Request an ad
		adView.loadAd();

		toolbar = (Toolbar) findViewById(R.id.toolbar_view);

		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// display the first fragment
		if (savedInstanceState == null) {
			// find or create the fragment
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(
					"AudioSettings");
			if (fragment == null)
				fragment = new AudioSettingsFragment();

			// add the fragment
			final FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			// Only on a fresh start; after a recreate the restored "AudioSettings" fragment is
			// already in the container.
			transaction.replace(R.id.fragment_container, fragment,
					"AudioSettings");
			transaction.commit();
		}

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up and back both call decAdsCounter once before the screen closes.
			AnnouncerUtils.decAdsCounter();
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		toolbar.setTitle(R.string.action_settings);



	}

}
