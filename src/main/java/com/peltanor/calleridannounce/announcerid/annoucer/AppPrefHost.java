/*
 * Shared base of the settings screens. A subclass passes a title id and supplies its fragment
 * through createFragment. onCreate applies the selected theme and the saved UI language, adds a
 * banner, wires up the toolbar and puts the fragment in fragment_container on first creation only.
 * Back and the toolbar's up arrow both lead to onBackPressed, so each way out also lowers the ads
 * counter.
 */
package com.peltanor.calleridannounce.announcerid.annoucer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.peltanor.calleridannounce.announcerid.AdConfig;
import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.helpers.LocaleHelper;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

/**
 * A settings screen: toolbar with up navigation, banner, and the subclass's preference fragment in
 * fragment_container.
 */
public abstract class AppPrefHost extends AppCompatActivity {

    /**
     * Fixed at construction, since Android builds activities with a no-argument constructor; each
     * subclass's constructor supplies it.
     */
    private final int titleId;

    protected AppPrefHost(int titleId) {
        this.titleId = titleId;
    }

    /**
     * Called only when there is no saved state, so the fragment it returns must be able to rebuild
     * itself after recreation without this method.
     */
    protected abstract Fragment createFragment();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Falls back to "en" when no UI language has been stored yet.
        super.attachBaseContext(LocaleHelper.onAttach(newBase, "en"));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the activity has begun finishing, on both the back key and the up arrow.
        AnnouncerUtils.decAdsCounter();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView inflate any view, or the
        // screen comes up in the manifest theme.
        super.setTheme(AnnouncerUtils.ThemeSelected);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callannouncer_pref_frame_layout);

        final AdView adView = new AdView(this, AdConfig.FB_BANNER_PUB_ID, AdSize.BANNER_HEIGHT_50);
        ((RelativeLayout) findViewById(R.id.adViewContainer)).addView(adView);
        adView.loadAd();

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_view));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(titleId);

        // After a rotation or process restore the fragment manager brings the old fragment back,
        // so adding another here would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, createFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is treated as back so it passes through the same ads counter step.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
