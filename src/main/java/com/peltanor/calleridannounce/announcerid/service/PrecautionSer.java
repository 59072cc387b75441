/*
 * Clears the call and SMS announcer flags that make NotificationSer drop announcements, then stops
 * itself. Any failure is ignored, and START_NOT_STICKY is returned in every case.
 */
package com.peltanor.calleridannounce.announcerid.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;

public class PrecautionSer extends Service {

	private AppSettings2				settings;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try
		{
			this.settings = AppSettings2.GetInstance(this.getApplicationContext());
			
			if(this.settings != null)
			{
				this.settings.saveSettingsBoolean("annoucer_call", false);
				this.settings.saveistboolean("annoucer_sms", false);
			}
			
			this.stopSelf();
		}
		catch (Exception ex) { }
		
		return START_NOT_STICKY;
	}

}
