/*
 * Entry point that asks for one group of runtime permissions, chosen by the "ToLaunch" string
 * extra, before opening a screen. The choice sets both the permission array and the next intent.
 * Unless PermissionChecker.getPermissionCheck returns true for the group, it skips the prompt;
 * either way it then starts nextIntent and finishes, so this activity never stays on screen.
 */
package com.peltanor.calleridannounce.announcerid.annoucer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.peltanor.calleridannounce.announcerid.preferences.PermissionChecker;

/**
 * Asks for the permission group named by the "ToLaunch" extra ("CallAnc" call, "SMSANC" SMS,
 * none all) and then opens the matching screen, whatever the answer.
 */
public class AppPremissionReq extends Activity {

    private static final int PERMISSION_REQ_CODE = 101;

    /**
     * Set in onCreate before any path can reach launchNext, which both the direct branch and the
     * permission callback call.
     */
    private Intent nextIntent;

    private void launchNext() {
        startActivity(nextIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing or unknown extra (null included) falls through to the "All" group and the main
        // screen.
        String toLaunch = getIntent().getStringExtra("ToLaunch");
        String group;
        String[] permissions;
        if ("CallAnc".equals(toLaunch)) {
            group = "Call";
            permissions = PermissionChecker.mCallReqPermissions;
            nextIntent = new Intent(this, AppCallSettings.class);
        } else if ("SMSANC".equals(toLaunch)) {
            group = "SMS";
            permissions = PermissionChecker.mSMSReqPermissions;
            nextIntent = new Intent(this, AppSmsSettings.class);
        } else {
            group = "All";
            permissions = PermissionChecker.mAllReqPermissions;
            nextIntent = new Intent(this, AppMainScreen.class);
        }

        // The prompt appears only when this returns true for the group; otherwise the next screen
        // opens at once.
        if (PermissionChecker.getPermissionCheck(group, getApplicationContext())) {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQ_CODE);
        } else {
            launchNext();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant results are not checked: the next screen opens even after a denial.
        launchNext();
    }
}
