/*
 * Sends the app's store link as plain text through the system share chooser, with the app name as
 * subject, and closes at once, so this activity shows nothing of its own.
 */
package com.peltanor.calleridannounce.announcerid.annoucer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.peltanor.calleridannounce.announcerid.R;

/**
 * Offers the app's store link to a sharing app of the user's choice, then closes.
 */
public class AppShareClass extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        // The link is built from this build's package name.
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_apps)));
        // Finishing right after starting the chooser means returning from the share does not come
        // back to an empty screen.
        finish();
    }
}
