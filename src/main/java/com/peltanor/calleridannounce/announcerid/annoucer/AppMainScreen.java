/*
 * Runs the app's home screen: a pager of status pages with dot indicators, a three-column grid of
 * setting tiles, a global on/off switch and a navigation drawer, all read from and written to the
 * shared settings store. On first launch it steps the user through an app-language dialog, which
 * restarts the process, and then a speech-language dialog, using stored flags to remember which
 * step is done. A text-to-speech engine is started in onCreate; only when it reports success are
 * the default spoken phrases written to settings. Some tiles first show a loaded interstitial ad
 * and open their screen from the ad's dismiss callback, keyed by pendingAdAction. While the
 * activity is resumed, a self-reposting handler message auto-rotates the status pager every four
 * seconds.
 */
package com.peltanor.calleridannounce.announcerid.annoucer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.peltanor.calleridannounce.announcerid.AppPrivacy_Policy;
import com.peltanor.calleridannounce.announcerid.AdConfig;
import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.adapter.SettingsAdapter;
import com.peltanor.calleridannounce.announcerid.adapter.StatusPagerAdapter;
import com.peltanor.calleridannounce.announcerid.appintro.AppIntro;
import com.peltanor.calleridannounce.announcerid.helpers.LocaleHelper;
import com.peltanor.calleridannounce.announcerid.helpers.LocaleStrings;
import com.peltanor.calleridannounce.announcerid.helpers.StatusCollector;
import com.peltanor.calleridannounce.announcerid.helpers.WidgetController;
import com.peltanor.calleridannounce.announcerid.listeners.ItemSelectListener;
import com.peltanor.calleridannounce.announcerid.models.SettingItem;
import com.peltanor.calleridannounce.announcerid.models.StatusItem;
import com.peltanor.calleridannounce.announcerid.navigation.NavigationDrawerCallbacks;
import com.peltanor.calleridannounce.announcerid.navigation.NavigationDrawerFragment;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;
import com.peltanor.calleridannounce.announcerid.preferences.GridSpacingDecoration;
import com.peltanor.calleridannounce.announcerid.preferences.LocalizedMessages;
import com.peltanor.calleridannounce.announcerid.preferences.PermissionChecker;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This is the main activity of the App, which displays details like 
 * CallAnnoucer service + SMS Service Status.
 * Also it displays other sections for the user to tweak the feature.
 * Also it holds various listeners for feature to be operational.
 *
 */
public class AppMainScreen extends AppCompatActivity 
implements
TextToSpeech.OnInitListener,
ViewPager.OnPageChangeListener,
ItemSelectListener,
NavigationDrawerCallbacks
{
	/**
	 * Application context, used for the speech engine and for intents started from ad callbacks.
	 */
	private Context appContext;
	private RelativeLayout backdropLayout;
	private TextToSpeech tts;
	/**
	 * Source of the per-feature enabled flags shown on the first six tiles and of the switch label
	 * text.
	 */
	private WidgetController enabledStateHelper;

	private ViewPager statusPager;
	private List<StatusItem> statusItems;

	private RecyclerView settingsRecycler;
	private ImageView enableAllImage;
	private List<SettingItem> settingItems;
	private Toolbar toolbar;
	private AppSettings2 settingsStore;

	private SwitchCompat enableSwitch;
	private LinearLayout dotsLayout;

	private NavigationDrawerFragment drawerFragment;

	/**
	 * Number of status pages. setupDots sets it, and onPageSelected and makeStatusBannerChange use
	 * it as their upper bound.
	 */
	private int dotCount;
	private ImageView[] dotViews;

	/**
	 * bannerCycleState is the rotation direction: 0 means forward and dotCount means backward.
	 * bannerIndex is the next page to show.
	 */
	private int bannerCycleState = 0, bannerIndex = 0;
	/**
	 * Theme name read in onCreate; onResume compares the stored theme against it to decide whether
	 * to repaint the bars.
	 */
	private String selectedTheme;

	/**
	 * Row picked in a locale dialog, or -1 when no dialog has set it yet.
	 */
	private int localeDialogChoice = -1;
	private SettingsAdapter settingsAdapter = null;
	private boolean startupHandled = false;
	private Handler bannerHandler = new BannerHandler();
	private StatusPagerAdapter statusAdapter = null;
	/**
	 * Tile labels in grid order. Index i labels the tile built from AnnouncerUtils.Resource[i] and
	 * is the position handled by the matching case in onItemClickLaunch, e.g. 3 is time settings
	 * and 10 is rate.
	 */
	public static int[] mResourceStrings = {
		R.string.call_settings,
		R.string.sms_settings,
		R.string.other_apps,
		R.string.time_settings,
		R.string.bat_set,
		R.string.data_set,

		R.string.action_settings,
		R.string.locale,
		R.string.profilesettings,

		R.string.select_thm,
		R.string.rate_apps,
	};
	/**
	 * Most recent call or SMS intent that was started, including the permission-request screen.
	 */
	Intent callSettingsIntent,lastIntent;

	/**
	 * Maps drawer positions 0 to 5 to screens. Position 3 only shows the rate dialog, position 5
	 * opens this package's store page through an ACTION_VIEW intent, and any other position does
	 * nothing.
	 */
	private void openScreen(int pos) {
		Intent launchIntent;
		switch (pos) {
		case 0: {
			launchIntent = new Intent(this, AppSettingsStarts.class);
			launchIntent.putExtra("launchAct", true);
			break;
		}
		case 1: {
			launchIntent = new Intent(this, AppIntro.class);
			break;
		}
		case 2: {
			launchIntent = new Intent(this, AppShareClass.class);
			break;
		}
		case 3: {
			showRateDialog();
			return;
		}
		case 4: {
			launchIntent = new Intent(this, AppPrivacy_Policy.class);
			break;
		}
		case 5: {
			launchIntent = new Intent(Intent.ACTION_VIEW);
			launchIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
			break;
		}
		default:
			return;
		}
		startActivity(launchIntent);
	}

	/**
	 * Tints the image with the given colour and skips a null view, so a layout without the image
	 * still works.
	 */
	private void tintImage(ImageView img, int color) {
		if (img != null) {
			img.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
	}

	/**
	 * Converts density-independent pixels to whole pixels for this screen. For example, at density
	 * 2.0, 1 dp becomes 2 px, and at 1.5 it rounds 1.5 up to 2.
	 */
	private int dpToPx(int dp) {
		Resources r = getResources();
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
	}

	/**
	 * Writes the default spoken phrases at most once. The populateString flag is cleared before
	 * any work, so a later call returns at once even if this run is cut short. The phrases are
	 * written only when data_on has never been stored, so values the user already has are kept.
	 */
	private void populateDefaultStrings() {
		boolean populatestrings = settingsStore.getSettingsBooleanDefault("populateString", true);
		if (populatestrings) {
			settingsStore.saveSettingsBoolean("populateString", false);
			String dataOn = settingsStore.getSettingsStringDefault("data_on", null);
			if (dataOn == null) {
				String appLocal = settingsStore.getSettingsStringDefault("select_locale", "en_US");
				// The stored locale code picks the language for the phrases; a code with no entry
				// in the map falls back to US English.
				Locale textLocale = AnnouncerUtils.listItemLocale.get(appLocal);
				if (textLocale == null) {
					textLocale = Locale.US;
				}
				String callSaid=getString(LocalizedMessages.getInstance().
						getCallMessage(AnnouncerUtils.strFromLocale(appLocal) ));
				String smsSaid=getString(LocalizedMessages.
						getSmsMessage(AnnouncerUtils.strFromLocale(appLocal) ));
				
				// Each phrase is looked up in the chosen locale, and the app's current-language
				// string is used whenever that lookup returns null.
				String strContent = LocaleStrings.getStringByLocal(getApplicationContext(), R.string.time_msg, textLocale);
				String timeSaidText = (strContent == null ? getString(R.string.time_msg) : strContent);

				strContent = LocaleStrings.getStringByLocal(getApplicationContext(), R.string.low_battery, textLocale);
				String statusText = (strContent == null ? getString(R.string.low_battery) : strContent);
				settingsStore.saveSettingsString("bat_low", statusText);

				strContent = LocaleStrings.getStringByLocal(getApplicationContext(), R.string.bat_step_toanounce, textLocale);
				statusText = (strContent == null ? getString(R.string.bat_step_toanounce) : strContent);
				settingsStore.saveSettingsString("bat_step", statusText);

				strContent = LocaleStrings.getStringByLocal(getApplicationContext(), R.string.disconnected_charging, textLocale);
				statusText = (strContent == null ? getString(R.string.disconnected_charging) : strContent);
				settingsStore.saveSettingsString("chg_dis", statusText);

				strContent = LocaleStrings.getStringByLocal(getApplicationContext(), R.string.charging_usb, textLocale);
				statusText = (strContent == null ? getString(R.string.charging_usb) : strContent);
				settingsStore.saveSettingsString("chg_con_usb", statusText);

				strContent = LocaleStrings.getStringByLocal(getApplicationContext(), R.string.charging_wl, textLocale);
				statusText = (strContent == null ? getString(R.string.charging_wl) : strContent);
				settingsStore.saveSettingsString("chg_con_wr", statusText);

				strContent = LocaleStrings.getStringByLocal(getApplicationContext(), R.string.charging, textLocale);
				statusText = (strContent == null ? getString(R.string.charging) : strContent);
				settingsStore.saveSettingsString("chg_con_chrg", statusText);

				strContent = LocaleStrings.getStringByLocal(getApplicationContext(), R.string.charging_ac, textLocale);
				statusText = (strContent == null ? getString(R.string.charging_ac) : strContent);
				settingsStore.saveSettingsString("chg_con_ac", statusText);

				strContent = LocaleStrings.getStringByLocal(getApplicationContext(), R.string.data_connected, textLocale);
				statusText = (strContent == null ? getString(R.string.data_connected) : strContent);
				settingsStore.saveSettingsString("data_on", statusText);

				strContent = LocaleStrings.getStringByLocal(getApplicationContext(), R.string.data_disconnected, textLocale);
				statusText = (strContent == null ? getString(R.string.data_disconnected) : strContent);
				settingsStore.saveSettingsString("data_off", statusText);

				settingsStore.saveSettingsString("start_time_msg",timeSaidText);
				settingsStore.saveSettingsString("start_text",callSaid);
				settingsStore.saveSettingsString("start_text_sms",smsSaid);
			}
		}
	}

	/**
	 * Rebuilds one dot image per status page and marks the first as selected. It must run after
	 * statusAdapter is set, because the count comes from it.
	 */
	private void setupDots() {
		if (statusAdapter != null) {
			dotCount = statusAdapter.getCount();
			if (dotsLayout != null) {
				dotsLayout.removeAllViews();
			}
			dotViews = new ImageView[dotCount];
			ImageView dot = null;
			LinearLayout.LayoutParams params = null;
			for (int i = 0; i < dotCount; i++) {
				dot = new ImageView(this);
				dot.setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// These margins are raw pixels and are not converted with dpToPx.
				params.setMargins(4, 0, 4, 0);
				dotsLayout.addView(dot, params);
				dotViews[i] = dot;
			}
			dotViews[0].setImageDrawable(getResources().getDrawable(R.drawable.callannouncer_selecteditem_dot));
		}
	}

	/**
	 * Rebuilds the tile list from scratch, one item per icon resource. Only the first six tiles,
	 * the toggleable features, take an on/off flag from the helper; the rest keep the item's
	 * default. mResourceStrings needs at least as many entries as AnnouncerUtils.Resource.
	 */
	private void loadSettingItems() {
		settingItems.clear();
		SettingItem item = null;
		boolean[] values = enabledStateHelper.getEnabledState();
		for (int i = 0; i < AnnouncerUtils.Resource.length; i++) {
			item = new SettingItem();
			item.setRsc(AnnouncerUtils.Resource[i]);
			item.setSettingname(getResources().getString(mResourceStrings[i]));
			if (i < 6) {
				item.setSettignOn(values[i]);
			}
			settingItems.add(item);
		}
	}

	/**
	 * Sets the switch label from global_enable, copies each current feature flag onto the tile at
	 * the same index, and asks the grid to redraw.
	 */
	private void refreshSwitchState() {
		boolean[] values = enabledStateHelper.getEnabledState();
		if (settingsStore.getSettingsBoolean("global_enable")) {
			enableSwitch.setText(R.string.call_annoucer_enabled);
		} else {
			enableSwitch.setText(R.string.call_annoucer_disabled);
		}
		if (values != null && values.length > 0) {
			for (int k = 0; k < values.length; k++) {
				settingItems.get(k).setSettignOn(values[k]);
			}
		}
		settingsAdapter.notifyDataSetChanged();
	}



	/**
	 * Speech-language prompt that cannot be dismissed with back. Its OK clears both
	 * change_lang_again and change_lang_1st, so onCreate will not show it again, and then opens
	 * the language setup screen.
	 */
	@SuppressLint("ResourceType")
	private void showTtsLanguageDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(getString(R.string.select_tts_lang) + "\n\n" + 
				getString(R.string.tts_langauge_ann) + "\n");
		builder.setTitle(R.string.tts_languages);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (settingsStore != null) {
					boolean changeAgain = settingsStore.getSettingsBooleanDefault("change_lang_again", false);
					if (changeAgain) {
						settingsStore.saveSettingsBoolean("change_lang_again", false);
					}
				}

				if (settingsStore != null) {
					boolean changeLangFirst  = settingsStore.getSettingsBooleanDefault("change_lang_1st", true);
					if (changeLangFirst) {
						settingsStore.saveSettingsBoolean("change_lang_1st", false);
					}
				}

				dialog.dismiss();
				startActivity(new Intent(AppMainScreen.this,AppLanguageSetUp.class));
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * First-run app-language picker; it is cancelable. The loop sets selected to the index of the
	 * persisted code, e.g. "en" as the first value gives 0, and that index becomes the default
	 * choice. OK stores the chosen code, clears check_lang and restarts the app so
	 * attachBaseContext applies the new language. On the next onCreate, check_lang is false, so
	 * the speech-language dialog follows.
	 */
	@SuppressLint("ResourceType")
	private void showLocaleDialog() {
		final String[] locales = getResources().getStringArray(R.array.localeLangValues);
		String defaultLocale = LocaleHelper.getPersistedData(getApplicationContext(), "en");
		int selected = 0;
		for (String lang : locales) {
			if (defaultLocale.equals(lang)) {
				break;
			}
			selected++;
		}
		localeDialogChoice = selected;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_locale);

		builder.setSingleChoiceItems(R.array.localeLangent, selected, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				localeDialogChoice = which;
			}
		});
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (localeDialogChoice != -1) {
					LocaleHelper.persist(getApplicationContext(), locales[localeDialogChoice]);
					if (settingsStore != null) {
						settingsStore.saveSettingsBoolean("check_lang", false);
					}
					dialog.dismiss();
					try {
						// The restart task plus process exit makes the app start fresh under the
						// new locale. If this throws, for example when the package has no launch
						// intent, only this activity is recreated.
						startActivity(Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent()));
						Runtime.getRuntime().exit(0);
					} catch (Exception e) {
						finish();
						Intent intent = new Intent(AppMainScreen.this, AppMainScreen.class);
						startActivity(intent);
					}
				}
			}
		});
		// Cancelling also counts as answering the first-run prompt: check_lang is cleared, and the
		// speech-language dialog is shown right away if it has not been handled yet.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (settingsStore != null) {
					boolean checkLang = settingsStore.getSettingsBooleanDefault("check_lang", true);
					if (checkLang) {
						settingsStore.saveSettingsBoolean("check_lang", false);
						boolean changeLangFirst  = settingsStore.getSettingsBooleanDefault("change_lang_1st", true);
						if (changeLangFirst) {
							showTtsLanguageDialog();
						}
					}
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Same picker opened from the locale tile. On OK it sets change_lang_again instead of clearing
	 * check_lang, so after the restart onCreate shows the speech-language dialog once more.
	 * Cancelling changes nothing.
	 */
	@SuppressLint("ResourceType")
	private void showLocaleDialogAgain() {
		final String[] locales = getResources().getStringArray(R.array.localeLangValues);
		String defaultLocale = LocaleHelper.getPersistedData(getApplicationContext(), "en");
		int selected = 0;
		for (String lang : locales) {
			if (defaultLocale.equals(lang)) {
				break;
			}
			selected++;
		}
		localeDialogChoice = selected;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_locale);

		builder.setSingleChoiceItems(R.array.localeLangent, selected, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				localeDialogChoice = which;
			}
		});
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (localeDialogChoice != -1) {
					LocaleHelper.persist(getApplicationContext(), locales[localeDialogChoice]);
					if (settingsStore != null) {
						settingsStore.saveSettingsBoolean("change_lang_again", true);
					}
					dialog.dismiss();
					try {
						startActivity(Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent()));
						Runtime.getRuntime().exit(0);
					} catch (Exception e) {
						finish();
						Intent intent = new Intent(AppMainScreen.this, AppMainScreen.class);
						startActivity(intent);
					}
				}
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shown when the speech engine fails to start. It cannot be dismissed except through OK, which
	 * closes this screen.
	 */
	@SuppressLint("ResourceType")
	protected void showNotSupportedDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setMessage(getResources().getString(R.string.notsupported));
		dialogBuilder.setTitle(getString(R.string.help));
		dialogBuilder.setPositiveButton(android.R.string.ok, new ExitOnOkListener());
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Wraps the base context with the persisted locale, or "en" if none is stored, before any
	 * resources are read. This is why a locale change only takes effect after a restart.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.onAttach(newBase, "en"));
	}

	/**
	 * Shows the custom rate layout; its button sends the user to the store page through
	 * openScreen(5).
	 */
	protected void showRateDialog() {
		View message = LayoutInflater.from(AppMainScreen.this).inflate(R.layout.callannouncer_rate_us_dialog, null);
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(AppMainScreen.this);

		builder.setView(message);
		builder.setTitle(R.string.rate_apps);
		builder.setPositiveButton(R.string.done, new RateOkListener());
		builder.create();
		builder.show();
	}

	/**
	 * Moves the pager one step and reverses at the ends. Going forward it shows bannerIndex and
	 * then increments it; once the index reaches dotCount, the direction flips to backward, which
	 * shows and decrements until the index reaches 0. onPageSelected also overwrites bannerIndex
	 * with the page the pager reports, so manual swipes change where the walk continues.
	 */
	public void makeStatusBannerChange() {
		if (bannerIndex <= dotCount && bannerCycleState == dotCount) {
			statusPager.setCurrentItem(bannerIndex--, true);
			if (bannerIndex == 0) {
				bannerCycleState = 0;
			}
		} else if (bannerIndex >= 0 && bannerCycleState == 0) {
			statusPager.setCurrentItem(bannerIndex++, true);
			if (bannerIndex == dotCount) {
				bannerCycleState = dotCount;
			}
		}
	}

	/**
	 * pendingAdAction records which screen the interstitial dismiss callback should open: 1 call,
	 * 2 time, 3 battery, 4 speech settings, 5 themes.
	 */
	private int selectedItem, pendingAdAction;
	private AdView adBanner;
	private InterstitialAd interstitialAd;

	/**
	 * An open drawer is closed first. Otherwise home-screen widgets are refreshed before the
	 * screen finishes, so they reflect any toggles made here.
	 */
	@Override
	public void onBackPressed() {
		if (drawerFragment.isDrawerOpen()) {
			drawerFragment.closeDrawer();
		} else {
			AnnouncerUtils.updateWidgets(getApplicationContext());
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView, or the inflated views
		// would not use it.
		super.setTheme(AnnouncerUtils.ThemeSelected);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.callannouncer_smart_main_layout);
		toolbar = (Toolbar) findViewById(R.id.toolbar_view);

		AnnouncerUtils.checkVersion();

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		backdropLayout = (RelativeLayout) findViewById(R.id.backdrop_arc_view);
		settingItems = new ArrayList<>();
		statusItems = new ArrayList<>();
		appContext = getApplicationContext();
		// Engine start-up is asynchronous; onInit is called later with the result.
		tts = new TextToSpeech(appContext, this);
		// The helper and the settings store must exist before loadSettingItems, which reads the
		// enabled flags.
		enabledStateHelper = new WidgetController(getApplicationContext());
		settingsStore = AppSettings2.GetInstance(getApplicationContext());
		loadSettingItems();
		selectedTheme = settingsStore.getSettingsStringDefault("theme_select", AnnouncerUtils.ThemeAvaliable[0]);

		drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_drawer);
		// Ties the drawer to the layout and toolbar; drawer picks come back through
		// onNavigationDrawerItemSelected.
		drawerFragment.setup(R.id.fragment_drawer, (DrawerLayout) findViewById(R.id.drawer), toolbar);
		drawerFragment.setNavigationDrawerCallbacks(this);

		settingsRecycler = (RecyclerView) findViewById(R.id.settings_recy);
		enableAllImage = (ImageView) findViewById(R.id.enable_all_image);
		enableSwitch = (SwitchCompat) findViewById(R.id.enable_switch_opt);
		// setting recycler view.
		settingsRecycler.setHasFixedSize(true);
		settingsRecycler.setLayoutManager(new GridLayoutManager(this, 3));
		settingsRecycler.addItemDecoration(new GridSpacingDecoration(3, dpToPx(1), true));
		settingsRecycler.setItemAnimator(new DefaultItemAnimator());
		settingsAdapter = new SettingsAdapter(settingItems, this);
		tintImage(enableAllImage, Color.DKGRAY);
		enableSwitch.setOnCheckedChangeListener(new GlobalSwitchListener());
		settingsRecycler.setAdapter(settingsAdapter);
		statusPager = (ViewPager) findViewById(R.id.pager_introduction);
		dotsLayout = (LinearLayout) findViewById(R.id.viewPagerCountDots);
		RelativeLayout adViewContainer = (RelativeLayout) findViewById(R.id.adViewContainer);
		// A banner ad is added to its container and loaded at once; onDestroy releases it.
		adBanner = new AdView(this,AdConfig.FB_BANNER_PUB_ID , AdSize.BANNER_HEIGHT_50);
		adViewContainer.addView(adBanner);
		adBanner.loadAd();
		interstitialAd = new InterstitialAd(this, AdConfig.FB_INTRESTITIAL_AD_PUB_ID);
		InterstitialAdListener listener = new InterstitialAdListener() {
			@Override
			public void onInterstitialDismissed(Ad ad) {

				if(pendingAdAction==1){

					if(!PermissionChecker.areExplicitPermissionsRequired()){
						callSettingsIntent = new Intent(appContext,AppCallSettings.class);

						startActivity(callSettingsIntent);
						lastIntent=callSettingsIntent;
					}else{

						// Call settings go through the permission-request screen when the checker
						// reports that the call permissions still need asking; the extra names the
						// screen to open afterwards.
						if(PermissionChecker.getPermissionCheck("Call",getApplicationContext())){
							callSettingsIntent = new Intent(appContext,
									AppPremissionReq.class);
							try{
								callSettingsIntent.putExtra("ToLaunch", "CallAnc");
								startActivity(callSettingsIntent);
								lastIntent=callSettingsIntent;
							}catch(Exception ex){
								lastIntent=callSettingsIntent;
								startActivity(new Intent(appContext, AppCallSettings.class));
							}
						}else{
							callSettingsIntent = new Intent(appContext,AppCallSettings.class);
							startActivity(callSettingsIntent);
							lastIntent=callSettingsIntent;
						}
					}
					
					interstitialAd.loadAd();
				}
				if(pendingAdAction==2){
					startActivity(new Intent(appContext,AppTimeSettings.class));
					interstitialAd.loadAd();
				}
				if(pendingAdAction==3){
					startActivity(new Intent(appContext,AppBatSettings.class));
					interstitialAd.loadAd();
				}
				if(pendingAdAction==4){
					Intent ttsIntent = new Intent(appContext,AppTtsSettings.class);
					ttsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(ttsIntent);
					interstitialAd.loadAd();
				}
				if(pendingAdAction==5){
					startActivity(new Intent(appContext,AppThemes.class));
					interstitialAd.loadAd();
				}
				interstitialAd.loadAd();
			}

			@Override
			public void onError(Ad ad, AdError error) {
			}

			@Override
			public void onAdLoaded(Ad ad) {
				
			}

			@Override
			public void onAdClicked(Ad ad) {
				
			}

			@Override
			public void onInterstitialDisplayed(Ad ad) {
				
			}

			@Override
			public void onLoggingImpression(Ad ad) {
				
			}
		};
		interstitialAd.setAdListener(listener);
		interstitialAd.loadAd();

		// First run: check_lang defaults to true, so the locale picker comes first.
		if (settingsStore != null) {
			boolean checkLang = settingsStore.getSettingsBooleanDefault("check_lang", true);
			if (checkLang) {
				showLocaleDialog();
			}
		}

		// The speech-language dialog appears here only once the locale step is finished; otherwise
		// the locale dialog's cancel path or the post-restart launch shows it.
		if (settingsStore != null) {
			boolean changeLangFirst  = settingsStore.getSettingsBooleanDefault("change_lang_1st", true);
			if (changeLangFirst) {
				boolean checkLang = settingsStore.getSettingsBooleanDefault("check_lang", true);
				if(!checkLang){
					showTtsLanguageDialog();
				}
			}
		}

		// Set by the locale tile's picker before its restart, so the speech-language prompt
		// follows a language change.
		boolean changeAgain = settingsStore.getSettingsBooleanDefault("change_lang_again", false);
		if (changeAgain) {
			showTtsLanguageDialog();
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			AnnouncerUtils.createList(getApplicationContext(), tts);
			populateDefaultStrings();
		} else {
			showNotSupportedDialog();
		}
	}

	/**
	 * Handles a tile tap by grid position, in mResourceStrings order. Positions 0, 3, 4, 6 and 9
	 * first store pendingAdAction and, if an interstitial is loaded, only show it; the dismiss
	 * callback then opens the screen. Without a loaded ad they open their screen here. Positions
	 * that break out of the switch share the single startActivity at the end; the rest start or
	 * show something themselves and return.
	 */
	@SuppressLint("ResourceType")
	public void onItemClickLaunch(int pos) {
		selectedItem = -1;
		Intent settingIntent = null;
		switch (pos) {
		case 0: {
			
			selectedItem = pos;
			pendingAdAction=1;
			if(interstitialAd!=null&&interstitialAd.isAdLoaded()){
				interstitialAd.show();
			}else{
			// Same permission routing as the dismiss callback: settings directly when explicit
			// permissions are not required or already granted, otherwise the permission-request
			// screen.
			if(!PermissionChecker.areExplicitPermissionsRequired()){
				callSettingsIntent = new Intent(appContext,AppCallSettings.class);

				startActivity(callSettingsIntent);
				lastIntent=callSettingsIntent;
			}else{

				if(PermissionChecker.getPermissionCheck("Call",getApplicationContext())){
					// pop up
					callSettingsIntent = new Intent(appContext,
							AppPremissionReq.class);
					try{
						callSettingsIntent.putExtra("ToLaunch", "CallAnc");
						startActivity(callSettingsIntent);
						lastIntent=callSettingsIntent;
					}catch(Exception ex){
						lastIntent=callSettingsIntent;
						settingIntent =new Intent(appContext, AppCallSettings.class);
						startActivity(settingIntent);
						}
				}else{
					callSettingsIntent = new Intent(appContext,AppCallSettings.class);
					startActivity(callSettingsIntent);
					lastIntent=callSettingsIntent;
				}
			}
		}
			return;
		}
		case 1: {

			// SMS tile: same routing with the SMS check, but without an ad. The chosen intent is
			// started after the switch.
			if(!PermissionChecker.areExplicitPermissionsRequired()){
				settingIntent = new Intent(this, AppSmsSettings.class);
			}else{

				if(PermissionChecker.getPermissionCheck("SMS",getApplicationContext())){

					// pop up
					lastIntent = new Intent(this,
							AppPremissionReq.class);
					lastIntent.putExtra("ToLaunch", "SMSANC");
					settingIntent = lastIntent;

				}else{
					settingIntent = new Intent(this, AppSmsSettings.class);
				}

			}
			break;
		}

		case 2: {
			// Other-app announcements need API 18 or higher; older devices get an informational
			// dialog.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				settingIntent = new Intent(this, AppSettings.class);
				startActivity(settingIntent);
			} else {
				android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
				dialogBuilder.setMessage(R.string.feature_not_supported);
				dialogBuilder.setTitle(R.string.help);
				dialogBuilder.setPositiveButton(android.R.string.ok, new SettingsNotSupportedListener());
				dialogBuilder.create();
				dialogBuilder.show();
			}
			return;
		}

		case 3: {
			selectedItem = pos;
			pendingAdAction=2;
			if(interstitialAd!=null&&interstitialAd.isAdLoaded()){
				interstitialAd.show();
				return;
			}else{
			settingIntent = new Intent(this, AppTimeSettings.class);
			}
			break;
		}

		case 4: {
			pendingAdAction=3;
			selectedItem = pos;
			if(interstitialAd!=null&&interstitialAd.isAdLoaded()){
				interstitialAd.show();
				return;
			}else{
			settingIntent = new Intent(this, AppBatSettings.class);
			}
			break;
		}

		case 5: {
			// Data-connection settings are offered only below API 24; newer versions get the
			// not-supported dialog.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
				dialogBuilder.setMessage(R.string.feature_not_supported);
				dialogBuilder.setTitle(R.string.help);
				dialogBuilder.setPositiveButton(android.R.string.ok, new DataNotSupportedListener());
				dialogBuilder.create();
				dialogBuilder.show();
			} else {
				settingIntent = new Intent(this, AppDataSettings.class);
				startActivity(settingIntent);
			}
			return;
		}
		case 6: {
			pendingAdAction=4;
			selectedItem = pos;
			
			if(interstitialAd!=null&&interstitialAd.isAdLoaded()){
				interstitialAd.show();
				return;
			}else{
			settingIntent = new Intent(this, AppTtsSettings.class);
			// CLEAR_TOP reuses an existing instance of the speech settings screen in the back
			// stack instead of stacking a second one.
			settingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			break;
		}
		case 7: {
			showLocaleDialogAgain();
			return;
		}
		case 8: {
			settingIntent = new Intent(appContext, AppProfilePreference.class);
			break;
		}
		case 9: {
			pendingAdAction=5;
			selectedItem = pos;
			if(interstitialAd!=null&&interstitialAd.isAdLoaded()){
				interstitialAd.show();
				return;
			}else{
			settingIntent = new Intent(appContext, AppThemes.class);
			}
			break;
		}

		case 10: {
			// Rating needs a connection; without one, a short toast shows the data-disconnected
			// text.
			boolean internet = AnnouncerUtils.haveNetworkConnection(getApplicationContext());
			if (internet) {
				showRateDialog();
			} else {
				Toast.makeText(getApplicationContext(), R.string.data_disconnected, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		default:
			return;
		}
		startActivity(settingIntent);
	}

	@Override
	public void onItemClicked(int position) {
		onItemClickLaunch(position);
	}

	/**
	 * Drives auto-rotation. Each banner message moves the pager one step and posts the same
	 * message again 4000 ms later, so a single post from onResume keeps the loop going until
	 * onPause removes it.
	 */
	class BannerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 23190:
				makeStatusBannerChange();
				bannerHandler.sendEmptyMessageDelayed(23190, 4000);
				break;
			}
		}
	}

	/**
	 * Opens the chosen drawer screen 200 ms later through a new Handler instead of inside the
	 * callback.
	 */
	@Override
	public void onNavigationDrawerItemSelected(final int position) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				openScreen(position);
			}
		}, 200);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * Makes the dot for pos the only highlighted one and syncs bannerIndex, so auto-rotation
	 * continues from the page just shown.
	 */
	@Override
	public void onPageSelected(int pos) {
		for (int i = 0; i < dotCount; i++) {
			dotViews[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
		}
		dotViews[pos].setImageDrawable(getResources().getDrawable(R.drawable.callannouncer_selecteditem_dot));
		bannerIndex = pos;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the status pages each time, so changes made on other screens show up on return.
		this.setReference();
		// Here global_enable defaults to true when unset, while refreshSwitchState reads it
		// through getSettingsBoolean.
		boolean globalEnabled = settingsStore.getSettingsBooleanDefault("global_enable", true);
		settingsAdapter.mEnabled = globalEnabled;

		int finalColor = (globalEnabled ? Color.DKGRAY : Color.LTGRAY);
		enableSwitch.setTextColor(finalColor);
		tintImage(enableAllImage, finalColor);
		enableSwitch.setText(enabledStateHelper.getOptionText(globalEnabled));
		// Switching the state fires GlobalSwitchListener, which stores the same value back and
		// refreshes the tiles again.
		enableSwitch.setChecked(globalEnabled);
		refreshSwitchState();

		// The bars are repainted only when the stored theme differs from the one recorded at
		// creation; the status-bar colour needs API 21, and any failure there is ignored.
		String theme = settingsStore.getSettingsStringDefault("theme_select", AnnouncerUtils.ThemeAvaliable[0]);
		if (theme != null) {
			if (!theme.equals(selectedTheme)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					try
					{
						Window window = getWindow();
						window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
						window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
						window.setStatusBarColor(AnnouncerUtils.StatusBarColor);
					}
					catch(Exception e){

					}
				}

				toolbar.setBackgroundColor(AnnouncerUtils.ActionBarColor);
				backdropLayout.setBackgroundColor(AnnouncerUtils.ActionBarColor);
				selectedTheme = theme;
			}
		}
		// Starts the banner cycle. onPause removes its message, so only one cycle runs.
		bannerHandler.sendEmptyMessageDelayed(23190, 4000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the banner cycle; onResume starts it again.
		bannerHandler.removeMessages(23190);
	}

	@Override
	protected void onDestroy() {
		// Frees the engine and the ads made in onCreate.
		tts.shutdown();
		adBanner.destroy();
		interstitialAd.destroy();
		super.onDestroy();
	}

	/**
	 * Stores the global flag, passes it to the adapter, refreshes labels and tile states, greys
	 * the switch and icon when off, and updates home-screen widgets.
	 */
	class GlobalSwitchListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
			settingsStore.saveSettingsBoolean("global_enable", checked);
			settingsAdapter.mEnabled = checked;
			refreshSwitchState();
			int finalColor = (checked ? Color.DKGRAY : Color.LTGRAY);
			enableSwitch.setTextColor(finalColor);
			tintImage(enableAllImage, finalColor);
			AnnouncerUtils.updateWidgets(getApplicationContext());
		}
	}

	class ExitOnOkListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	}

	class RateOkListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// send to the play store
			openScreen(5);
		}
	}

	class SettingsNotSupportedListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	class DataNotSupportedListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * Replaces the status list with fresh data from a new collector, attaches a new adapter at
	 * page 0, listens for page changes and then rebuilds the dots, which need the new adapter's
	 * count.
	 */
	public void setReference() {
		statusItems.clear();
		statusItems = new StatusCollector(this).getStatusData();
		statusAdapter = new StatusPagerAdapter(statusItems);
		statusPager.setAdapter(statusAdapter);
		statusPager.setCurrentItem(0);
		statusPager.setOnPageChangeListener(this);
		setupDots();
	}
}
