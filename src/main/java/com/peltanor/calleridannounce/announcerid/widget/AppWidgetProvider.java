/*
 * Draws a home-screen widget that shows whether each kind of announcement is on, and turns taps on
 * the widget into broadcasts. Each refresh path (onEnabled, onUpdate, and an update broadcast
 * caught in onReceive) builds a fresh RemoteViews from one layout. It sets the icons from stored
 * settings, attaches the tap intents, and pushes the result to all widgets of this provider.
 * getEnabledState combines settings and permission checks into a six-slot array, of which the
 * widget reads only the first four slots.
 */
package com.peltanor.calleridannounce.announcerid.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.annoucer.AnnouncerApp;
import com.peltanor.calleridannounce.announcerid.preferences.PermissionChecker;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;

public class AppWidgetProvider extends android.appwidget.AppWidgetProvider {

	public AppWidgetProvider() {
		super();
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.callannouncer_widget_layout);
		applyStateImages(remoteViews, context);
		// Register an onClickListener
		bindButtonClicks(remoteViews, context);
		pushWidgetUpdate(context, remoteViews);
	}

	/**
	 * Tappable areas come in pairs, a label and an image, and both members of a pair share one
	 * code, so tapping either sends the same action. Codes 10 to 14 are turned into action strings
	 * by buildButtonPendingIntent.
	 */
	private void bindButtonClicks(final RemoteViews views, final Context context) {
		views.setOnClickPendingIntent(R.id.wgt_launch_app, buildButtonPendingIntent(context, 10));
		views.setOnClickPendingIntent(R.id.wgt_caller_pref_image5, buildButtonPendingIntent(context, 10));
		views.setOnClickPendingIntent(R.id.wgt_caller_pref, buildButtonPendingIntent(context, 11));
		views.setOnClickPendingIntent(R.id.wgt_caller_pref_image1, buildButtonPendingIntent(context, 11));
		views.setOnClickPendingIntent(R.id.wgt_sms_pref, buildButtonPendingIntent(context, 12));
		views.setOnClickPendingIntent(R.id.wgt_caller_pref_image2, buildButtonPendingIntent(context, 12));
		views.setOnClickPendingIntent(R.id.wgt_time_pref, buildButtonPendingIntent(context, 13));
		views.setOnClickPendingIntent(R.id.wgt_caller_pref_image3, buildButtonPendingIntent(context, 13));
		views.setOnClickPendingIntent(R.id.wgt_all_app, buildButtonPendingIntent(context, 14));
		views.setOnClickPendingIntent(R.id.wgt_caller_pref_image4, buildButtonPendingIntent(context, 14));
	}

	/**
	 * The global switch is read from the default shared preferences and defaults to true. When it
	 * is off, every icon and state indicator shows disabled, whatever the per-type settings say.
	 */
	private void applyStateImages(final RemoteViews views, final Context context) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (sp == null) {
			return;
		}
		if (sp.getBoolean("global_enable", true)) {
			views.setImageViewResource(R.id.wgt_caller_pref_image5, R.drawable.callannouncer_ic_switch_on_wid);
			// Slots are read out of order: index 3 is time, 2 is app, 0 is caller and 1 is SMS,
			// and each slot sets both an icon and an on/off indicator.
			boolean enabledArr[] = getEnabledState(context);
			if (enabledArr[3]) {
				views.setImageViewResource(R.id.wgt_caller_pref_image3, R.drawable.widget_timeannounce);
				views.setImageViewResource(R.id.wgt_time_state, R.drawable.on_state);
			} else {
				views.setImageViewResource(R.id.wgt_caller_pref_image3, R.drawable.widget_timeannounce_disabled);
				views.setImageViewResource(R.id.wgt_time_state, R.drawable.off_state);
			}
			if (enabledArr[2]) {
				views.setImageViewResource(R.id.wgt_caller_pref_image4, R.drawable.widget_appannounce);
				views.setImageViewResource(R.id.wgt_app_state, R.drawable.on_state);
			} else {
				views.setImageViewResource(R.id.wgt_caller_pref_image4, R.drawable.widget_appannounce_dis);
				views.setImageViewResource(R.id.wgt_app_state, R.drawable.off_state);
			}
			if (enabledArr[0]) {
				views.setImageViewResource(R.id.wgt_caller_pref_image1, R.drawable.widget_callannounce);
				views.setImageViewResource(R.id.wgt_caller_state, R.drawable.on_state);
			} else {
				views.setImageViewResource(R.id.wgt_caller_pref_image1, R.drawable.widget_callannounce_dis);
				views.setImageViewResource(R.id.wgt_caller_state, R.drawable.off_state);
			}
			if (enabledArr[1]) {
				views.setImageViewResource(R.id.wgt_caller_pref_image2, R.drawable.widget_smsannounce);
				views.setImageViewResource(R.id.wgt_sms_state, R.drawable.on_state);
			} else {
				views.setImageViewResource(R.id.wgt_caller_pref_image2, R.drawable.widget_smsannounce_disabled);
				views.setImageViewResource(R.id.wgt_sms_state, R.drawable.off_state);
			}
		} else {
			views.setImageViewResource(R.id.wgt_caller_pref_image5, R.drawable.callannouncer_ic_switch_off_wid);
			views.setImageViewResource(R.id.wgt_caller_pref_image3, R.drawable.widget_timeannounce_disabled);
			views.setImageViewResource(R.id.wgt_time_state, R.drawable.off_state);
			views.setImageViewResource(R.id.wgt_caller_pref_image4, R.drawable.widget_appannounce_dis);
			views.setImageViewResource(R.id.wgt_app_state, R.drawable.off_state);
			views.setImageViewResource(R.id.wgt_caller_pref_image1, R.drawable.widget_callannounce_dis);
			views.setImageViewResource(R.id.wgt_caller_state, R.drawable.off_state);
			views.setImageViewResource(R.id.wgt_caller_pref_image2, R.drawable.widget_smsannounce_disabled);
			views.setImageViewResource(R.id.wgt_sms_state, R.drawable.off_state);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// A new RemoteViews is built on every update rather than kept in a field, because
		// pushWidgetUpdate replaces the whole widget view each time.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.callannouncer_widget_layout);
		applyStateImages(remoteViews, context);
		// Register an onClickListener
		bindButtonClicks(remoteViews, context);
		pushWidgetUpdate(context, remoteViews);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only ACTION_APPWIDGET_UPDATE causes a redraw here. super.onReceive still runs for every
		// intent afterwards, and for an update broadcast that carries widget ids it may also call
		// onUpdate, which pushes the views a second time.
		if (null != intent) {
			if (null != intent.getAction()) {
				if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
					updateUiWidgetFromApp(context);
				}
			}
		}
		super.onReceive(context, intent);
	}

	/**
	 * Maps a code to an action string. For example, 10 gives LAUNCHAPP_SET, 13 gives TIME_SET and
	 * 14 gives ALLAPPS_SET, and any code outside 10 to 14 falls through to UPDATE_WIDGET. All
	 * codes use request code 0 with FLAG_UPDATE_CURRENT. Because the intents differ by action,
	 * each code still gets its own PendingIntent rather than overwriting another.
	 */
	public static PendingIntent buildButtonPendingIntent(final Context context, final int btnId) {
		Intent intent = new Intent();
		intent.setAction(btnId == 10 ? "ardent.androidapps.action.LAUNCHAPP_SET" :
				(btnId == 11 ? "ardent.androidapps.action.CALLER_SET" :
						(btnId == 12 ? "ardent.androidapps.action.SMS_SET" :
								(btnId == 13 ? "ardent.androidapps.action.TIME_SET" :
										(btnId == 14 ?
												"ardent.androidapps.action.ALLAPPS_SET" :
												"ardent.androidapps.action.UPDATE_WIDGET")))));
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Returns the enabled state of each announcement type:
	 * caller, SMS, app name, time, battery and data. All are false when announcing is globally off.
	 */
	public static boolean[] getEnabledState(Context context) {
		AppSettings2 settings = AppSettings2.GetInstance(context);
		// Every slot starts false, so a null settings object or a global switch that is off
		// returns six false values.
		boolean[] states = new boolean[]{false, false, false, false, false, false};
		if (settings == null) {
			return states;
		}
		if (settings.getSettingsBooleanDefault("global_enable", true)) {
			// Setup the boolean array
			if (PermissionChecker.areExplicitPermissionsRequired()) {
				if (PermissionChecker.getPermissionCheck("Call", context)) {
					// The Call permission has been denied
					states[0] = false;
				} else {
					// Read the call settings preference.
					states[0] =
							settings.getSettingsBooleanDefault("enable_tts_settings", true);
				}
				if (PermissionChecker.getPermissionCheck("SMS", context)) {
					// The SMS permission has been denied
					states[1] = false;
				} else {
					// Read the SMS Settings preference.
					states[1] =
							settings.getSettingsBooleanDefault("enable_tts_sms_settings", true);
				}
			} else {
				states[0] =
						settings.getSettingsBooleanDefault("enable_tts_settings", true);
				states[1] =
						settings.getSettingsBooleanDefault("enable_tts_sms_settings", true);
			}

			// The app-announcement slot also needs notification listener access. That access is
			// checked with the application context from AnnouncerApp, not the context passed in.
			boolean listenerAccessOn = AnnouncerUtils.isNotificationListenerSettingsOn(AnnouncerApp.getInstance().getApplicationContext());
			if (listenerAccessOn) {
				states[2] =
						settings.getSettingsBooleanDefault("enable_app_tts", false);
			} else {
				states[2] = false;
			}
			// Time announcements default to off, while battery and data default to on. Slots 4 and
			// 5 are filled here but are not read by applyStateImages.
			states[3] =
					settings.getSettingsBooleanDefault("enable_time_tts", false);
			states[4] =
					settings.getSettingsBooleanDefault("enable_bat_tts", true);
			states[5] =
					settings.getSettingsBooleanDefault("enable_data_tts", true);
		}
		return states;
	}

	/**
	 * Does the same work as onUpdate, but binds the clicks before setting the images and pushes
	 * with the application context. The order is harmless, because both steps only record actions
	 * on the same RemoteViews before it is sent.
	 */
	public void updateUiWidgetFromApp(Context context) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.callannouncer_widget_layout);
		bindButtonClicks(remoteViews, context);
		applyStateImages(remoteViews, context);
		pushWidgetUpdate(context.getApplicationContext(), remoteViews);
	}

	public static void pushWidgetUpdate(Context context, RemoteViews remoteViews) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		// updateAppWidget with a ComponentName replaces the full view of every widget of this
		// provider. Callers must therefore set all images and click intents first, since anything
		// left unset is lost from the widget.
		widgetManager.updateAppWidget(new ComponentName(context, AppWidgetProvider.class), remoteViews);
	}
}
