package com.peltanor.calleridannounce.announcerid.preferences;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Checks the runtime permission groups the announcer needs.
 */
public class PermissionChecker {

	/**
	 * Call announcing needs both the phone state and contacts permissions.
	 */
	public static String[] mCallReqPermissions = {
		"android.permission.READ_PHONE_STATE",
		"android.permission.READ_CONTACTS",
	};
	public static String[] mSMSReqPermissions = {
		"android.permission.READ_SMS",
    };
	/**
	 * Union of the call and SMS lists, for checking everything at once.
	 */
	public static String[] mAllReqPermissions = {
		"android.permission.READ_PHONE_STATE",
		"android.permission.READ_CONTACTS",
		"android.permission.READ_SMS",
    };

	/**
	 * True on Marshmallow and above, where these permissions are granted at runtime rather than at
	 * install.
	 */
	public static boolean areExplicitPermissionsRequired() {

		/**
		 * Even though package manager for pre-Marshmallow Android specifes the
		 * permission as neceesary. It ic considered available for apps on
		 * previous version of Android.
		 * 
		 */

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return true;

		return false;
	}
	
	// Returns true if any permission of the requested group is still missing
	public static boolean getPermissionCheck(String intrestedFor, Context c){	
		
		String[] requiredPermissions = null;	
		// The group name must match exactly, in case: "SMS", "Call" or "All". Any other value
		// finds nothing to check and so returns false.
		if(intrestedFor.equals("SMS")){
			requiredPermissions = mSMSReqPermissions;
		} else if(intrestedFor.equals("Call")){
			requiredPermissions = mCallReqPermissions;
		} else if(intrestedFor.equals("All")){
			requiredPermissions = mAllReqPermissions;
		}
		
	if (requiredPermissions != null)
		for (String permission : requiredPermissions) {
			// Stops at the first permission not granted; it does not report which one.
			if (ContextCompat.checkSelfPermission(c, permission) != PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		}
		return false;
	}

	
}
