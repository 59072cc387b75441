package com.peltanor.calleridannounce.announcerid.annoucer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;
import com.peltanor.calleridannounce.announcerid.service.LocaleService;

/**
 * First-run screen, also opened by the "language changed" notification. It marks the first launch
 * as seen, starts LocaleService for the default speech locale and hands on to the language and
 * theme setup, which sets the language flag at Done.
 */
public class AppSplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate inflates anything.
        super.setTheme(AnnouncerUtils.ThemeSelected);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callannouncer_splash);

        // This is saved before handing on, so the first launch counts as seen even if the setup is
        // abandoned.
        AppSettings2.GetInstance(getApplicationContext())
                .saveistboolean(AppSettings2.PREF_KEY_APP_IST_LAUNCH, true);
        startService(new Intent(this, LocaleService.class));
        startActivity(new Intent(this, AppLocaleLanguage.class));
        // Finishing means back from the setup never returns to this screen.
        finish();
    }
}
