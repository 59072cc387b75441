/*
 * Runs a seven-slide onboarding flow and decides where to go once the user leaves it. onCreate
 * adds six layout-based SlideFragment pages followed by a FinalSlide, then reads the boolean
 * "launch" extra into launchRequested. The done and skip handlers both call the superclass first
 * and then openNextScreen. openNextScreen either just finishes the activity or, when
 * launchRequested is set, starts the permission request screen or the main screen as a fresh task
 * before finishing.
 */
package com.peltanor.calleridannounce.announcerid.appintro;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.annoucer.AppMainScreen;
import com.peltanor.calleridannounce.announcerid.annoucer.AppPremissionReq;
import com.peltanor.calleridannounce.announcerid.preferences.PermissionChecker;
import com.github.paolorotolo.appintro.AppIntro2;

public final class AppIntro extends AppIntro2 {

    /**
     * Stays false unless the starting intent carries launch=true, so in that case the intro only
     * closes and returns to whatever opened it.
     */
    private boolean launchRequested = false;

    private void openNextScreen() {

        if (launchRequested) {
            Intent nextIntent;
            // The permission screen comes first whenever the checker says explicit permissions are
            // needed; otherwise the main screen opens directly.
            if (PermissionChecker.areExplicitPermissionsRequired()) {
                nextIntent = new Intent(this.getApplicationContext(), AppPremissionReq.class);
                // FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older devices get just
                // NEW_TASK and CLEAR_TOP; the main-screen branch below makes the same split.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            } else {
                nextIntent = new Intent(this.getApplicationContext(), AppMainScreen.class);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            }
            // The next screen is started before finish so that it replaces the intro rather than
            // leaving nothing on screen.
            this.startActivity(nextIntent);
            this.finish();
        } else {
            this.finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides appear in the order they are added, with FinalSlide last.
        addSlide(SlideFragment.newInstance(R.layout.callannouncer_intro));
        addSlide(SlideFragment.newInstance(R.layout.callannouncer_intro2));
        addSlide(SlideFragment.newInstance(R.layout.callannouncer_intro3));
        addSlide(SlideFragment.newInstance(R.layout.callannouncer_intro4));
        addSlide(SlideFragment.newInstance(R.layout.callannouncer_intro6));
        addSlide(SlideFragment.newInstance(R.layout.callannouncer_intro8));
        addSlide(new FinalSlide());


        Intent startIntent = this.getIntent();
        if (startIntent != null) {
            launchRequested = startIntent.getBooleanExtra("launch", false);
        }
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        openNextScreen();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        openNextScreen();
    }
}
