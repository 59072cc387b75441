package com.peltanor.calleridannounce.announcerid.annoucer;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.peltanor.calleridannounce.announcerid.AdConfig;
import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.helpers.LocaleHelper;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.timesettings.SmsSettingsFragment;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

/**
 * Settings screen for SMS announcements, hosting SmsSettingsFragment.
 */
public class AppSmsSettings extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase, "en"));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AnnouncerUtils.decAdsCounter();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.setTheme(AnnouncerUtils.ThemeSelected);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callannouncer_pref_frame_layout);

        final AdView adView = new AdView(this, AdConfig.FB_BANNER_PUB_ID, AdSize.BANNER_HEIGHT_50);
        ((RelativeLayout) findViewById(R.id.adViewContainer)).addView(adView);
        adView.loadAd();

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_view));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.sms_settings);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new SmsSettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
