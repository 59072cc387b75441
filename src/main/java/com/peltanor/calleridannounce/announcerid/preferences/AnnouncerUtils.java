/*
 * Static helpers and app-wide state for the announcer app, all kept in public static fields that
 * other classes read directly. createList fills the parallel language lists and the default locale
 * from what the given TextToSpeech engine supports, and checkLocal later maps a stored locale
 * string back to a usable Locale. selectTheme turns the stored theme name into style, drawable and
 * color values, and checkVersion sets the platform flags and dialog theme. The remaining methods
 * check network and notification-listener access, test the silent-hours window, post the
 * language-changed notification, refresh widgets, and look up app names, icons and the asset font.
 */
package com.peltanor.calleridannounce.announcerid.preferences;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.annoucer.AppSplashScreen;
import com.peltanor.calleridannounce.announcerid.widget.AppWidgetProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AnnouncerUtils
{
	public static final String SANNOUCER = "SmartAnnouncer";
	public static final String PRIVACY_URL = "http://policy.example/privacy.html";
	public static Locale DEFAULT_LOCALE;
	/**
	 * Stays null until createList runs, which sets it together with DEFAULT_LOCALE.
	 */
	public static String DEFAULT_LANG = null;
	/**
	 * Maps a Locale's toString form, such as "fr_FR", to the Locale itself; filled by createList
	 * alongside the two lists below.
	 */
	public static HashMap<String, Locale> listItemLocale = new HashMap<String, Locale>();
	/**
	 * Holds display labels and listItemsValue holds locale strings; createList appends to both in
	 * the same step, so equal indexes describe the same locale.
	 */
	public static List<String> listItemsEntry = new ArrayList<String>();
	public static List<String> listItemsValue = new ArrayList<String>();
	public static final int SDK_VERSION = Build.VERSION.SDK_INT;
	public static boolean Time = true;
	public static int[] Resource = {R.drawable.callanouce_blue, R.drawable.callannouncer_smsanouce_blue,
			R.drawable.system_app_blue, R.drawable.timer_main_blue, R.drawable.callannouncer_battery_blue,
			R.drawable.data_blue, R.drawable.callannouncer_speakericon_blue, R.drawable.language_settings,R.drawable.callannouncer_profile_setting,R.drawable.callannouncer_change_theme_main,R.drawable.callannouncer_rate_us_blue};

	public static boolean AndroidGB;
	public static boolean AndroidICS;
	public static boolean AndroidL;
	public static int DialogTheme;
	public static int Button = R.drawable.callannouncer_buttonselector;
	public static int PlayDrawable = R.drawable.callannouncer_playtest;
	public static final String PACKAGE_NAME = "pkgname";
	public static final String PACKAGE_TRACK = "pkgtrack";
	public static final String PACKAGE_INSTALLED = "install";
	public static final String PACKAGE_UNINSTALLED = "uninstall";
	/**
	 * getThemeColor and selectTheme compare stored theme names against these entries by index, so
	 * reordering them changes which colors a name maps to; index 0 is also the default name in
	 * selectTheme.
	 */
	public static String[] ThemeAvaliable = { "Blue", "Red", "Green", "Pink", "Yellow" };
	public static int ActionBarColor = 0;
	/**
	 * These colors stay 0 until selectTheme resolves them for a known theme name.
	 */
	public static int StatusBarColor = 0;
	public static int AccentColor = 0;
	public static int ThemeSelected = R.style.AppTheme_Default;
	public static int ThemeSelectedDialog = R.style.AppTheme_Dialog_blue;
	public static int ThemeSelectedFits = R.style.AppTheme_Default_FitSystem;
	/**
	 * When it is 0 or below, showAds allows an ad and sets it back to 4; decAdsCounter lowers it
	 * by one.
	 */
	public static int AdsCounter = 0;

	public static final boolean DEBUG = false;
	public static final int OVERLAY_PERMISSION_REQ_CODE = 1234;
	public static void updateWidgets(Context context)
	{
		// The explicit component makes the update broadcast reach only this app's widget provider.
		Intent intent = new Intent(context.getApplicationContext(), AppWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		ComponentName widgetComponent = new ComponentName(context, AppWidgetProvider.class);
		int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// Widgets that back a collection view with android.R.id.list are told to reload its
			// data; this call is only made on Honeycomb and later.
			widgetManager.notifyAppWidgetViewDataChanged(widgetIds, android.R.id.list);
		}
		// The ids of every placed instance go into the broadcast so the provider updates them all;
		// with no widgets placed the array is empty and the broadcast is still sent.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
		context.sendBroadcast(intent);

	}

	@SuppressWarnings("deprecation")
	public static boolean haveNetworkConnection(Context context)
	{

		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;
		try
		{

			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// From Marshmallow on, a non-null active network counts as connected; older versions
			// instead scan every network and accept any one that reports connected.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				Network active = cm.getActiveNetwork();
				if (active != null)
				{
					return true;
				}
				else
				{
					return false;
				}

			}
			NetworkInfo[] netInfo = cm.getAllNetworkInfo();
			for (NetworkInfo ni : netInfo)
			{
				if (ni.isConnected())
				{
					return true;
				}
			}
		}
		catch (Exception e)
		{}

		// Reached only when no connected network is found on older versions or an exception is
		// thrown; both flags are never set, so this returns false.
		return haveConnectedWifi || haveConnectedMobile;

	}

	public static int dpToPx(Context context, float dp)
	{
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Adds 0.5 before rounding; for example 10 dp at density 2.0 gives 20.5, which rounds to
		// 21 px.
		return Math.round(dp * displayMetrics.density + 0.5f);
	}

	public static int pxtoDip(Context context, int px)
	{
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Subtracts 0.5 and truncates; for example 21 px at density 2.0 gives 20.5 / 2 = 10.25,
		// returned as 10.
		return (int) ((px - 0.5f) / displayMetrics.density);
	}

	public static void createList(Context context, TextToSpeech tts)
	{

		Locale DeviceLanguage = context.getResources().getConfiguration().locale;
		// Clears the shared lists in place, so callers holding references to them see the rebuilt
		// contents.
		if (listItemsEntry != null)
			listItemsEntry.clear();
		if (listItemsValue != null)
			listItemsValue.clear();
		if (listItemLocale != null)
			listItemLocale.clear();
		boolean deviceLocaleFound = false;
		List<String> holder;

		Locale loc = null;
		Locale[] locales = Locale.getAvailableLocales();
		holder = new ArrayList<String>();
		// for each available locale
		for (Locale l : locales)
		{
			// With no engine every locale is skipped, the lists stay empty and the defaults fall
			// back to en_US.
			if (tts == null) {
				continue;
			}
			// If the engine throws, resp keeps LANG_NOT_SUPPORTED and the locale is left out.
			int resp = TextToSpeech.LANG_NOT_SUPPORTED;
			try {
				resp  = tts.isLanguageAvailable(l);

			}catch (Exception e){

			}

			 // continue if not available or holder already contains it

			if (resp >= TextToSpeech.LANG_AVAILABLE
					&& !holder.contains(l.getDisplayCountry() + l.getDisplayLanguage()))
			{

				// create and add the enrty and value
				listItemsEntry.add(l.getDisplayLanguage(l) + " (" + l.getDisplayCountry() + ")");
				listItemsValue.add(l + "");

				// add the locale to our holder
				holder.add(l.getDisplayCountry() + l.getDisplayLanguage());

				listItemLocale.put(l + "", l);
				// The device locale only counts as found if it passed the engine check and was not
				// dropped as a duplicate.
				if (DeviceLanguage.equals(l) && !deviceLocaleFound)
				{
					deviceLocaleFound = true;

				}

			}

		}

		// *********Default Local for First Setting
		String currentLocale = "";

		// For example, a device set to de_DE that the engine supports gives DEFAULT_LANG "de_DE";
		// an unsupported device locale gives "en_US" and Locale.US.
		if (deviceLocaleFound)
		{
			currentLocale = DeviceLanguage + "";
			loc = DeviceLanguage;
		}
		else
		{
			currentLocale = "en_US";
			loc = Locale.US;

		}
		DEFAULT_LOCALE = loc;
		DEFAULT_LANG = currentLocale;
	}

	public static boolean isNotificationListenerSettingsOn(Context context)
	{
		// The enabled-listener setting is not read before Jelly Bean MR2, so older versions always
		// report false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			return false;
		final String flat;
		try
		{
			String pkgName = context.getPackageName();
			// The secure setting holds flattened component names such as "pkg/cls" joined by
			// colons; access is on when any entry belongs to this app's package.
			flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
			if (!TextUtils.isEmpty(flat))
			{
				final String[] names = flat.split(":");
				for (String s : names)
				{
					final ComponentName cn = ComponentName.unflattenFromString(s);
					if (cn != null)
					{
						if (TextUtils.equals(pkgName, cn.getPackageName()))
						{
							return true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			return false;
		}
		return false;
	}

	/**
	 * Returns a color resource id, not a resolved color. A color of 0 picks the dark primary and 1
	 * the primary, so ("Green", 1) gives greenPrimaryColor; a null or unknown theme gives
	 * blueDarkPrimaryColor.
	 */
	public static int getThemeColor(String theme, int color)
	{
		if (theme == null)
		{
			// return blue
			return R.color.blueDarkPrimaryColor;
		}
		else if (theme.equals(ThemeAvaliable[0]))
		{
			// blue
			if (color == 0)
			{
				return R.color.blueDarkPrimaryColor;
			}
			else if (color == 1)
			{
				return R.color.bluePrimaryColor;
			}
			return R.color.blueDarkPrimaryColor;
		}
		else if (theme.equals(ThemeAvaliable[1]))
		{

			// red
			if (color == 0)
			{
				return R.color.redDarkPrimaryColor;
			}
			else if (color == 1)
			{
				return R.color.redPrimaryColor;
			}

		}
		else if (theme.equals(ThemeAvaliable[2]))
		{
			// green
			if (color == 0)
			{
				return R.color.greenDarkPrimaryColor;
			}
			else if (color == 1)
			{
				return R.color.greenPrimaryColor;
			}
		}
		else if (theme.equals(ThemeAvaliable[3]))
		{
			// pink
			if (color == 0)
			{
				return R.color.pinkDarkPrimaryColor;
			}
			else if (color == 1)
			{
				return R.color.pinkPrimaryColor;
			}
		}
		else if (theme.equals(ThemeAvaliable[4]))
		{
			// yellow
			if (color == 0)
			{
				return R.color.yellowDarkPrimaryColor;
			}
			else if (color == 1)
			{
				return R.color.yellowPrimaryColor;
			}
		}
		// Also reached for Red, Green, Pink or Yellow when color is neither 0 nor 1.
		return R.color.blueDarkPrimaryColor;
	}

	/**
	 * Finds the available Locale whose toString equals the stored string and returns it if the
	 * engine supports it; a null string, no match or no support gives Locale.US.
	 */
	public static Locale checkLocal(Context context, String shprefLocal, TextToSpeech tts)
	{
		Locale loc = Locale.US;
		Locale[] locales = Locale.getAvailableLocales();
		if (shprefLocal == null)
		{
			return Locale.US;
		}
		for (Locale l : locales)
		{
			if (shprefLocal.equals(l + ""))
			{
				int resp = TextToSpeech.LANG_NOT_SUPPORTED;
				try {
					 resp = tts.isLanguageAvailable(l);

				}catch (Exception e){
					// An engine that throws, including a null tts, makes the whole lookup return
					// Locale.US.
					return Locale.US;
				}

				if (resp >= TextToSpeech.LANG_AVAILABLE)
				{
					return l;
				}
			}

		}

		return loc;
	}

	public static void createNotification(Context mContext, String strLnaguageChange,
			boolean islockScreen)
	{
		try
		{

			NotificationManager mNotificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			boolean updatenoti = false;

			AppSettings2 ps = AppSettings2.GetInstance(mContext);
			// The notification is built only when the settings instance is missing or its
			// "lang_notioff" flag is set; otherwise nothing is posted.
			if (ps == null || ps.getSettingsBoolean("lang_notioff"))
			{
				updatenoti = true;
			}
			else
			{
				updatenoti = false;
			}

			if (updatenoti)
			{
				Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.annoucer_launcher);
				String titile = mContext.getResources().getString(R.string.lang_changed);
				String msg = mContext.getResources().getString(R.string.language_changed);
				// The language_changed string is used as a format with the new language name as
				// its argument, and the result becomes the expanded big-text body.
				String titile_for = String.format(mContext.getResources().getString(R.string.language_changed),
						strLnaguageChange);
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);

				mBuilder.setTicker(
						mContext.getResources().getString(R.string.lang_changed) + " to English");
				mBuilder.setContentTitle(titile);
				mBuilder.setContentText(msg);
				mBuilder.setSmallIcon(R.drawable.noti_lang);
				mBuilder.setLargeIcon(icon);

				// The current time cast to int serves as the request code, and FLAG_CANCEL_CURRENT
				// replaces any earlier pending intent that matches.
				PendingIntent pending = PendingIntent.getActivity(mContext,
						(int) System.currentTimeMillis(),
						new Intent(mContext, AppSplashScreen.class),
						PendingIntent.FLAG_CANCEL_CURRENT);

				mBuilder.addAction(R.drawable.noti_lang_small,
						mContext.getResources().getString(R.string.app_name), pending);
				mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(titile_for));

				mBuilder.setAutoCancel(true);
				mBuilder.setContentIntent(pending);
				mBuilder.setWhen(System.currentTimeMillis());

				// Above KitKat the collapsed text is replaced by the formatted message, and the
				// notification gets high priority and public visibility on the lock screen.
				if (Build.VERSION.SDK_INT > (Build.VERSION_CODES.KITKAT))
				{

					mBuilder.setCategory(Notification.CATEGORY_MESSAGE).setPriority(
							Notification.PRIORITY_HIGH).setContentText(titile_for).setVisibility(
									Notification.VISIBILITY_PUBLIC);
					// When islockScreen is true the full-screen intent is null; otherwise it opens
					// the splash screen.
					if (islockScreen)
					{
						mBuilder.setFullScreenIntent(null, true);
					}
					else
					{
						mBuilder.setFullScreenIntent(pending, true);
					}
				}

				// The fixed id 11 makes each new language notification replace the one before.
				mNotificationManager.notify(11, mBuilder.build());
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static boolean CheckTimeinSlot(String time, Context ctx, boolean useTimeSettings)
	{
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(ctx);
		if (preference == null)
		{
			return false;
		}
		// The useTimeSettings flag picks which of the two preference key sets is read. When it is
		// false, the "_ad" / "_audioa" keys are used.
		boolean timeslot = preference.getBoolean(useTimeSettings ? "silent_hrs" : "silent_hrs_audioa", false);
		if (!timeslot)
		{
			return false;
		}
		else
		{
			// check here
			String start_hrs = preference.getString(useTimeSettings ? "start_hrs" : "start_hrs_ad", "00:00");
			int h = AnnouncerUtils.getHour(start_hrs);
			int m = AnnouncerUtils.getMinute(start_hrs);

			// Times become milliseconds since midnight; for example "22:30" gives 22*3600000 +
			// 30*60000 = 81000000.
			long start = (h * 60 * 60 * 1000) + (m * 60 * 1000);

			String end_hrs = preference.getString(useTimeSettings ? "end_hrs" : "end_hrs_ad", "00:00");
			h = AnnouncerUtils.getHour(end_hrs);
			m = AnnouncerUtils.getMinute(end_hrs);

			long end = (h * 60 * 60 * 1000) + (m * 60 * 1000);

			h = AnnouncerUtils.getHour(time);
			m = AnnouncerUtils.getMinute(time);

			long cur = (h * 60 * 60 * 1000) + (m * 60 * 1000);

			// With start 22:00 and end 06:00, a current time of 23:30 matches the first test and
			// 05:00 the second, while 12:00 matches neither. In this branch the end minute itself
			// is excluded.
			if (end < start)
			{
				// slot wraps past midnight
				if (cur >= start)
				{
					// current time is in range
					return true;
				}
				else if (cur < end)
				{
					return true;
				}

			}
			else
			{

				// Both ends are inclusive here; for example start 09:00 and end 17:00 include
				// 17:00. Equal start and end match only that single minute.
				if (cur >= start && cur <= end)
				{
					// current time is in range
					return true;
				}

			}

		}

		return false;
	}

	public static int getHour(String hrs)
	{
		// Expects "HH:mm"; for example "08:30" gives 8. Text before the colon that is not a number
		// throws NumberFormatException.
		String hr = hrs.split(":")[0];
		return Integer.parseInt(hr);

	}

	public static int getMinute(String hrs)
	{
		// For example "08:30" gives 30; a string without a colon throws
		// ArrayIndexOutOfBoundsException.
		String min = hrs.split(":")[1];
		return Integer.parseInt(min);
	}

	/**
	 * Reads the same "lang_notioff" key that createNotification checks, here from the default
	 * shared preferences; it defaults to false.
	 */
	public static boolean isLanguageNotificationOn(Context ctx)
	{
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(ctx);
		if (preference != null)
			return preference.getBoolean("lang_notioff", false);
		else
			return false;
	}

	public static void selectTheme(Context mCtx)
	{
		// A missing stored value falls back to "Blue", so a first run applies the blue theme.
		String theme = AppSettings2.GetInstance(mCtx).getSettingsStringDefault("theme_select",
				ThemeAvaliable[0]);

		// A null or unrecognized name leaves every theme static unchanged, still at its earlier or
		// declared blue value.
		if (theme == null)
		{
			return;
		}
		else if (theme.equals(ThemeAvaliable[0]))
		{
			// blue
			Button = R.drawable.callannouncer_buttonselector;
			PlayDrawable = R.drawable.callannouncer_playtest;
			ThemeSelected = R.style.AppTheme_Default;
			ThemeSelectedFits = R.style.AppTheme_Default_FitSystem;
			ThemeSelectedDialog = R.style.AppTheme_Dialog_blue;
			// Before Marshmallow the single-argument getColor is used; from Marshmallow on the
			// overload that takes a theme is called with null.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			{
				StatusBarColor = mCtx.getResources().getColor(R.color.blueDarkPrimaryColor);
				ActionBarColor = mCtx.getResources().getColor(R.color.bluePrimaryColor);
				AccentColor = mCtx.getResources().getColor(R.color.blueAccentColor);
			}
			else
			{
				StatusBarColor = mCtx.getResources().getColor(
						R.color.blueDarkPrimaryColor, null);
				ActionBarColor = mCtx.getResources().getColor(R.color.bluePrimaryColor, null);
				AccentColor = mCtx.getResources().getColor(R.color.blueAccentColor, null);
			}
		}
		else if (theme.equals(ThemeAvaliable[1]))
		{
			// red

			PlayDrawable = R.drawable.callannouncer_playtestred;
			Button = R.drawable.callannouncer_buttonselectorred;
			ThemeSelected = R.style.AppTheme_Red;
			ThemeSelectedFits = R.style.AppTheme_Red;
			ThemeSelectedDialog = R.style.AppTheme_Dialog_red;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			{
				StatusBarColor = mCtx.getResources().getColor(R.color.redDarkPrimaryColor);
				ActionBarColor = mCtx.getResources().getColor(R.color.redPrimaryColor);
				AccentColor = mCtx.getResources().getColor(R.color.redAccentColor);
			}
			else
			{
				StatusBarColor = mCtx.getResources().getColor(
						R.color.redDarkPrimaryColor, null);
				ActionBarColor = mCtx.getResources().getColor(R.color.redPrimaryColor, null);
				AccentColor = mCtx.getResources().getColor(R.color.redAccentColor, null);
			}

		}
		else if (theme.equals(ThemeAvaliable[2]))
		{
			// green
			PlayDrawable = R.drawable.callannouncer_playtestgreen;
			ThemeSelected = R.style.AppTheme_Green;
			ThemeSelectedFits = R.style.AppTheme_Green;
			ThemeSelectedDialog = R.style.AppTheme_Dialog_green;
			Button = R.drawable.callannouncer_buttonselectorgreen;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			{
				StatusBarColor = mCtx.getResources().getColor(R.color.greenDarkPrimaryColor);
				ActionBarColor = mCtx.getResources().getColor(R.color.greenPrimaryColor);
				AccentColor = mCtx.getResources().getColor(R.color.greenAccentColor);
			}
			else
			{
				StatusBarColor = mCtx.getResources().getColor(
						R.color.greenDarkPrimaryColor, null);
				ActionBarColor = mCtx.getResources().getColor(R.color.greenPrimaryColor, null);
				AccentColor = mCtx.getResources().getColor(R.color.greenAccentColor, null);
			}

		}
		else if (theme.equals(ThemeAvaliable[3]))
		{
			// pink
			PlayDrawable = R.drawable.callannouncer_playtestpink;
			Button = R.drawable.callannouncer_buttonselectorpink;
			ThemeSelected = R.style.AppTheme_Pink;
			ThemeSelectedFits = R.style.AppTheme_Pink;
			ThemeSelectedDialog = R.style.AppTheme_Dialog_pink;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			{
				StatusBarColor = mCtx.getResources().getColor(R.color.pinkDarkPrimaryColor);
				ActionBarColor = mCtx.getResources().getColor(R.color.pinkPrimaryColor);
				AccentColor = mCtx.getResources().getColor(R.color.pinkAccentColor);
			}
			else
			{
				StatusBarColor = mCtx.getResources().getColor(
						R.color.pinkDarkPrimaryColor, null);
				ActionBarColor = mCtx.getResources().getColor(R.color.pinkPrimaryColor, null);
				AccentColor = mCtx.getResources().getColor(R.color.pinkAccentColor, null);
			}

		}
		else if (theme.equals(ThemeAvaliable[4]))
		{
			// yellow
			PlayDrawable = R.drawable.callannouncer_playtest;
			ThemeSelected = R.style.AppTheme_Yellow;
			ThemeSelectedFits = R.style.AppTheme_Yellow;
			ThemeSelectedDialog = R.style.AppTheme_Dialog_yellow;
			Button = R.drawable.callannouncer_buttonselectoryellow;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			{
				StatusBarColor = mCtx.getResources().getColor(R.color.yellowDarkPrimaryColor);
				ActionBarColor = mCtx.getResources().getColor(R.color.yellowPrimaryColor);
				AccentColor = mCtx.getResources().getColor(R.color.yellowAccentColor);
			}
			else
			{
				StatusBarColor = mCtx.getResources().getColor(
						R.color.yellowDarkPrimaryColor, null);
				ActionBarColor = mCtx.getResources().getColor(R.color.yellowPrimaryColor, null);
				AccentColor = mCtx.getResources().getColor(R.color.yellowAccentColor, null);
			}

		}

	}

	public static void checkVersion()
	{
		// Sets exactly one of the three flags per call and never clears them. Below Honeycomb
		// DialogTheme is not assigned and keeps its previous value, 0 if nothing set it.
		if (AnnouncerUtils.SDK_VERSION >= Build.VERSION_CODES.LOLLIPOP)
		{
			AndroidL = true;
			DialogTheme = android.R.style.Theme_Material_Light_Dialog;
		}
		else if (AnnouncerUtils.SDK_VERSION < Build.VERSION_CODES.HONEYCOMB)
		{
			AndroidGB = true;

		}
		else
		{
			AndroidICS = true;
			DialogTheme = android.R.style.Theme_Holo_Light_Dialog;
		}
	}

	// allows an ad once the counter has run down, then resets it
	public static boolean showAds()
	{
		// For example, from 0 this returns true and sets 4, then four calls to decAdsCounter bring
		// it back to 0 before the next ad is allowed.
		if (AdsCounter > 0)
		{
			return false;
		}
		else
		{
			AdsCounter = 4;
			return true;
		}
	}

	public static void decAdsCounter()
	{
		AdsCounter--;
	}

	public static String strFromLocale(String inputLocale)
	{
		if (inputLocale != null)
		{
			// The -1 limit keeps trailing empty parts; for example "en_US" gives ["en", "US"] and
			// this returns "en". Only null falls through to "en".
			String[] locale = inputLocale.split("_", -1);
			if (locale.length >= 1)
			{
				return locale[0];
			}
		}
		return "en";
	}

	public static String[] strsFromLocale(String inputLocale)
	{
		if (inputLocale != null)
		{
			// For example "de_DE" gives ["de", "DE"]; only null input gives the ["en", "US"]
			// default.
			String[] locale = inputLocale.split("_", -1);
			if (locale.length >= 1)
			{
				return locale;
			}
		}
		return new String[] { "en", "US" };
	}

	public static String fetchAppName(Context mCtx, String pkgName)
	{
		String name = null;
		PackageManager pacMan = mCtx.getPackageManager();
		try
		{
			// An unknown package throws NameNotFoundException, which makes the method return null.
			ApplicationInfo aInfo = pacMan.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
			if (aInfo != null)
			{
				// The label may be any CharSequence, such as styled text.
				name = pacMan.getApplicationLabel(aInfo).toString();
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			name = null;
			e.printStackTrace();
		}
		return name;
	}

	public static Drawable fetchAddonIcon(Context mCtx, String app)
	{
		Drawable icon = null;
		try
		{
			// Any failure, such as an unknown package, gives null.
			icon = mCtx.getPackageManager().getApplicationIcon(app);
		}
		catch (Exception e)
		{
			icon = null;
			e.printStackTrace();
		}
		return icon;
	}

	public static Typeface getFont(Context mCtx)
	{
		try
		{
			// Loads the font from the app's assets; a missing or unreadable file gives null.
			return Typeface.createFromAsset(mCtx.getResources().getAssets(),
					"Roboto-Condensed.ttf");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	@SuppressLint("NewApi")
	public static Drawable getIconFromPackageName(String pkgname, Context ctx)
	{

		Drawable drawable = null;
		PackageManager manager = ctx.getPackageManager();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		{
			try
			{
				// Reads the target app's own resources so its launcher icon can be loaded at a
				// chosen density rather than at the screen's density.
				PackageInfo packageInfo = manager.getPackageInfo(pkgname, 0);
				Resources resourcesForApplication = ctx.createPackageContext(pkgname,
						Context.CONTEXT_IGNORE_SECURITY).getResources();
				int density[] = new int[] { DisplayMetrics.DENSITY_XHIGH,
						DisplayMetrics.DENSITY_HIGH,
						DisplayMetrics.DENSITY_TV };
				// Tries XHIGH, then HIGH, then TV density, returning the first drawable found; a
				// density that is missing is skipped.
				for (int i = 0; i < density.length; i++)
				{
					try
					{
						drawable = resourcesForApplication.getDrawableForDensity(
								packageInfo.applicationInfo.icon, density[i]);
						if (drawable != null)
							return drawable;
					}
					catch (Resources.NotFoundException e)
					{

					}
				}

			}
			catch (Exception e)
			{

			}
		}
		// Used when no density-specific icon was found, any lookup above failed, or the version is
		// below ICE_CREAM_SANDWICH_MR1; it returns null if this also fails.
		try
		{
			return manager.getApplicationIcon(pkgname);
		}
		catch (Exception ex)
		{
			drawable = null;
			ex.printStackTrace();
		}
		return drawable;

	}
}
