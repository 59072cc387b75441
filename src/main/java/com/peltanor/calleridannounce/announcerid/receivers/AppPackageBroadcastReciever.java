package com.peltanor.calleridannounce.announcerid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peltanor.calleridannounce.announcerid.service.DBManageSer;

/**
 * It is BroadcastReceiver for receiving Package actions.
 * This class is called when Application installed/uninstalled/upgraded.
 */
public class AppPackageBroadcastReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The data URI has the form "package:<name>", so the scheme-specific part is the package
        // name.
        String packageName = intent.getData().getSchemeSpecificPart();
        String action = intent.getAction();
        // DBManageSer receives the package name and "pkgtrack" set to "install" or "uninstall".
        Intent servintent = new Intent(context, DBManageSer.class);
        // Application updates are ignored, as are the removed and added broadcasts flagged as
        // replacing that come with them
        if (!action.equals(Intent.ACTION_PACKAGE_REPLACED)
                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            // To catch one application's Installation
            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                servintent.putExtra("pkgname", packageName);
                servintent.putExtra("pkgtrack", "install");
                context.startService(servintent);
            }
            // To catch one application's uninstallation
            else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                servintent.putExtra("pkgname", packageName);
                servintent.putExtra("pkgtrack", "uninstall");
                context.startService(servintent);

            }
        }

    }


}
