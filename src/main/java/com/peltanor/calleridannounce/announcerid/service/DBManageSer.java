/*
 * Keeps a package table in step with app installs and removals, driven by intent extras. Each
 * start reads the package name and an install or uninstall status and either inserts a new row or
 * deletes that package's row. The service then stops itself.
 */
package com.peltanor.calleridannounce.announcerid.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;

import com.peltanor.calleridannounce.announcerid.database.PackageDatabaseHelper;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;

import java.util.ArrayList;
import java.util.List;

public class DBManageSer extends Service {
	/**
	 * Both extras must be present, otherwise nothing is written. Any exception is swallowed so
	 * that stopSelf still runs.
	 */
	private void handleIntent(Intent inputIntent) {
	    
	    try {
	        
	        String appPackage = inputIntent.getStringExtra("pkgname");
            String packageStatus=inputIntent.getStringExtra("pkgtrack");
            
            if (packageStatus!=null && appPackage!=null) {
                
                if (packageStatus.equals("install")) {
                    //new installed package is recorded
                    PackageDatabaseHelper db=new PackageDatabaseHelper(getApplicationContext());
                    List<ContentValues> insertContentValue=new ArrayList<ContentValues>();
                    insertContentValue.clear();
                    // A new package is stored with its resolved app label and zero in both its
                    // icon and enable columns, as a one-row list passed to the bulk insert.
                    ContentValues values=new ContentValues();
                    values.put("pkg_name", appPackage);
                    values.put("pkg_label", AnnouncerUtils.fetchAppName(getApplicationContext(), appPackage));
                    values.put("pkg_icon", 0);
                    values.put("pkg_enable", 0);
                    
                    insertContentValue.add(values);
                    db.blukInsert(insertContentValue);
                    db.close();        
                    
                }
                
                // A status other than "install" or "uninstall" writes nothing.
                if (packageStatus.equals("uninstall")) {
                    
                    //package uninstall and removed database
                    removePackage(appPackage);
                    
                }
                
            }
            
	        
        } catch (Exception e) {
        }
		
		stopSelf();
	}
    // remove an uninstalled package from the database
    private void removePackage(String packagename){
        // Opens its own helper and closes it after the delete.
        PackageDatabaseHelper db=new PackageDatabaseHelper(getApplicationContext());
        
        db.delete(packagename);
            
        db.close();        
        
    }
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		 // A null intent skips the work and also the stopSelf call inside handleIntent.
		 if (intent != null) {            
	            handleIntent(intent);
	     }
		return START_NOT_STICKY;
	}	

}
