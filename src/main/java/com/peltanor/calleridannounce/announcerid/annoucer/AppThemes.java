/*
 * Theme picker. onCreate builds one ThemeItem per entry in AnnouncerUtils.ThemeAvaliable, with its
 * colour and whether it matches the stored choice, and shows them in a list under a banner. A tap
 * goes to pickTheme, which stores the name and has AnnouncerUtils.selectTheme apply it, then
 * finishes. The picker itself never redraws in the new theme; screens created or repainted after
 * that pick it up.
 */
package com.peltanor.calleridannounce.announcerid.annoucer;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.peltanor.calleridannounce.announcerid.AdConfig;
import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.helpers.LocaleHelper;
import com.peltanor.calleridannounce.announcerid.models.ThemeItem;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;
import com.peltanor.calleridannounce.announcerid.viewholders.ThemeViewHolder;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the colour themes. A pick is saved under "theme_select" and applied at once, then the
 * screen closes so the main screen repaints in it on resume.
 */
public class AppThemes extends AppCompatActivity {

    /**
     * Filled in onCreate and read by ThemeAdapter and pickTheme, which use the same index, so the
     * list must stay in ThemeAvaliable order while the screen is up.
     */
    private List<ThemeItem> themeItems;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase, "en"));
    }

    /**
     * The order matters: the name is stored first so that selectTheme, reading the settings, sees
     * the new choice before the screen closes.
     */
    private void pickTheme(int position) {
        AppSettings2.GetInstance(getApplicationContext()).saveSettingsString(AppSettings2.SELECT_THEME,
                themeItems.get(position).getThemeName());
        // Given the application context so the result outlives this finishing activity.
        AnnouncerUtils.selectTheme(getApplicationContext());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the views are inflated in the current theme.
        super.setTheme(AnnouncerUtils.ThemeSelected);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callannouncer_themes);

        RelativeLayout adViewContainer = (RelativeLayout) findViewById(R.id.adViewContainer);
        AdView adView = new AdView(this, AdConfig.FB_BANNER_PUB_ID, AdSize.BANNER_HEIGHT_50);
        adViewContainer.addView(adView);
        adView.loadAd();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_view);
        toolbar.setTitle(R.string.select_thm);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // With nothing stored yet, the first available theme counts as chosen, so it is marked on
        // first use.
        String current = AppSettings2.GetInstance(getApplicationContext()).getSettingsStringDefault(
                AppSettings2.SELECT_THEME, AnnouncerUtils.ThemeAvaliable[0]);
        themeItems = new ArrayList<>();
        for (String name : AnnouncerUtils.ThemeAvaliable) {
            ThemeItem item = new ThemeItem();
            item.setThemeName(name);
            // The second argument 1 chooses which colour of the theme fills the row's background.
            item.setResourcebg(AnnouncerUtils.getThemeColor(name, 1));
            // At most one row is marked, and exactly one when the stored name is one of the
            // available names.
            item.setThemeSel(name.equals(current));
            themeItems.add(item);
        }

        RecyclerView themeList = (RecyclerView) findViewById(R.id.theme_list);
        themeList.setLayoutManager(new LinearLayoutManager(this));
        themeList.setAdapter(new ThemeAdapter());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen without choosing, leaving the stored theme as it was.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner class so its rows can read themeItems and call pickTheme on the activity.
     */
    class ThemeAdapter extends RecyclerView.Adapter<ThemeViewHolder> {

        @Override
        public int getItemCount() {
            return themeItems.size();
        }

        @Override
        public void onBindViewHolder(final ThemeViewHolder holder, int position) {
            ThemeItem item = themeItems.get(position);
            holder.getThname().setText(item.getThemeName());
            holder.getThbg().setBackgroundResource(item.getResourcebg());
            // INVISIBLE keeps the tick's space so row text lines up whether or not it is marked.
            holder.getSelectedIcon().setVisibility(item.isThemeSel() ? View.VISIBLE : View.INVISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time so it matches the row's current place in
                    // themeItems.
                    pickTheme(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ThemeViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.callannouncer_theme_item, parent, false));
        }
    }
}
