/*
 * Lets the user pick the text-to-speech language from the lists held in AnnouncerUtils and turns
 * that choice into stored settings. onCreate fills the list and checks the row that matches the
 * saved "select_locale" value. A row click saves the new locale together with a batch of
 * announcement texts in that language, then opens AppTtsSettingsTest. The install button opens the
 * engine's voice-data installer and sets awaitingTtsData; on return, onResume creates a fresh
 * TextToSpeech, and onInit, which acts only while that flag is set, refreshes the list, re-checks
 * the saved row and clears the flag. Banner and interstitial ads are loaded in onCreate and freed
 * in onDestroy.
 */
package com.peltanor.calleridannounce.announcerid.annoucer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.peltanor.calleridannounce.announcerid.AdConfig;
import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.helpers.LocaleHelper;
import com.peltanor.calleridannounce.announcerid.helpers.LocaleStrings;
import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;
import com.peltanor.calleridannounce.announcerid.preferences.AppSettings2;
import com.peltanor.calleridannounce.announcerid.preferences.LocalizedMessages;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.Locale;

public class AppLanguageSetUp extends AppCompatActivity
        implements TextToSpeech.OnInitListener {

    /**
     * Created only in onResume after an install attempt and null otherwise; any earlier engine is
     * shut down and cleared before it is replaced, and again in onDestroy.
     */
    private TextToSpeech tts;
    private Context context;
    private ListView listView;
    private AppSettings2 settings;
    private ArrayAdapter<String> languageAdapter;
    private String selectedLocaleName;
    private Locale selectedLocale;
    private boolean initialized = false;
    /**
     * awaitingTtsData stays true from the moment the installer is launched until onInit has
     * refreshed the list, and it gates both engine creation in onResume and the work done in
     * onInit.
     */
    private boolean awaitingTtsData = false, localeSelected = false;
    private Toolbar toolbar;
    private AdView adView;
    private InterstitialAd interstitialAd;

    /**
     * The interstitial is created and loaded once, from onCreate. The listener shows it as soon as
     * it loads, so the ad appears without any user action.
     */
    private void loadInterstitialAd()
    {
        interstitialAd=new InterstitialAd(this, AdConfig.FB_INTRESTITIAL_AD_PUB_ID);
        interstitialAd.loadAd();
        try {
            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // The closed ad is destroyed and the reference dropped, so onDestroy has no ad
                    // left to free.
                    ad.destroy();
                    interstitialAd = null;
                }

                // Load failures are ignored, so interstitialAd keeps its reference and onDestroy
                // still destroys it.
                @Override
                public void onError(Ad ad, AdError adError) {

                }

                @Override
                public void onAdLoaded(Ad ad) {
                    ((InterstitialAd) ad).show();
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });
        } catch (Exception ignored) {}
        }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(LocaleHelper.onAttach(newBase, "en"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callannouncer_language_setup);
        context = getApplicationContext();
        toolbar=(Toolbar)findViewById(R.id.toolbar_view);
        setSupportActionBar(toolbar);
        // Both flags start false on every creation, so a recreated screen does not restart the
        // engine in onResume until the install button is pressed again.
        initialized = awaitingTtsData = false;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        listView=(ListView)findViewById(R.id.lang_list);
        RelativeLayout adViewContainer = (RelativeLayout) findViewById(R.id.adViewContainer);
        adView = new AdView(this, AdConfig.FB_BANNER_PUB_ID, AdSize.BANNER_HEIGHT_50);
        adViewContainer.addView(adView);
        adView.loadAd();
        Button installButton=(Button)findViewById(R.id.inst_more_lang);
        settings = AppSettings2.GetInstance(getApplicationContext());
        // Cleared here so that a true value left over from an earlier run does not make onResume
        // close this screen as soon as it opens.
        settings.saveSettingsBoolean("finishActivityTest",false);
        languageAdapter = new ArrayAdapter<>(this,android.R.layout.simple_list_item_single_choice,android.R.id.text1,
                AnnouncerUtils.listItemsEntry);
        listView.setAdapter(languageAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Finds the saved value's row by a case-insensitive match. With values ["en_US","fr_FR"],
        // a saved "FR_fr" stops the loop at 1. A saved "de_DE" runs it to 2, which equals size and
        // becomes -1, so no row is checked.
        String savedLocaleName=settings.getSettingsStringDefault("select_locale", "en_US");
        if (savedLocaleName != null)
        {
            int position;
            // A null value list counts as empty: the loop is skipped, position stays 0, which
            // equals size, and so it means "not found".
            int size = (AnnouncerUtils.listItemsValue!= null) ? AnnouncerUtils.listItemsValue.size() : 0;

            for (position = 0; position < size; position++ )
            {
                if (savedLocaleName.equalsIgnoreCase( AnnouncerUtils.listItemsValue.get(position)))
                    break;
            }

            if (position == size) { position = -1; }

            if (position != -1)
            {

                listView.setItemChecked(position, true);
                listView.setSelection(position);
                selectedLocaleName = savedLocaleName;
                // The locale map is keyed by the list's own spelling of the value, not by the
                // saved string, so a match that differs only in case still finds its entry.
                selectedLocale = AnnouncerUtils.listItemLocale.get( AnnouncerUtils.listItemsValue.get(position) );
            }

        }
        listView.setOnItemClickListener(new LanguageItemClickListener());
        installButton.setBackgroundResource(AnnouncerUtils.Button);
        installButton.setOnClickListener(new InstallTtsClickListener());
        loadInterstitialAd();
    }

    class LanguageItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id)
        {
            // These locals shadow the fields of the same names, so a click leaves the fields set
            // in onCreate unchanged.
            String selectedLocaleName = AnnouncerUtils.listItemsValue.get(position);
            Locale selectedLocale = AnnouncerUtils.listItemLocale.get( AnnouncerUtils.listItemsValue.get(position) );
            // A value with no entry in the locale map falls back to Locale.US, and a null value
            // falls back to "en_US", before anything is stored.
            if (selectedLocale == null) {selectedLocale = Locale.US; }
            if (selectedLocaleName == null) {selectedLocaleName = "en_US"; }
            settings.saveSettingsString("select_locale", selectedLocaleName);
            localeSelected = true;
            settings.saveSettingsBoolean("check1st_time",false);
            LocalizedMessages lm = LocalizedMessages.getInstance();
            // The call and SMS texts come from LocalizedMessages resource ids chosen by the
            // converted locale string, and getString then resolves those ids against this
            // activity's configuration.
            String message = getString(lm.getCallMessage(AnnouncerUtils.strFromLocale(selectedLocaleName)));
            String messageSms = getString(lm.getSmsMessage(AnnouncerUtils.strFromLocale(selectedLocaleName)));
            // Each announcement text is first requested in the selected locale; when LocaleStrings
            // returns null, getString supplies the text from this activity's own configuration.
            String timeMsg = LocaleStrings.getStringByLocal( getApplicationContext(), R.string.time_msg, selectedLocale);
            if (timeMsg == null) { timeMsg = getString(R.string.time_msg); }

            String batLow = LocaleStrings.getStringByLocal( getApplicationContext(), R.string.low_battery, selectedLocale);
            if (batLow == null) { batLow = getString(R.string.low_battery); }
            // Every text is stored under a short fixed key ("bat_low", "bat_step", "chg_dis" and
            // so on) that readers of AppSettings2 use to find it.
            settings.saveSettingsString("bat_low", batLow);

            String toAnnounce = LocaleStrings.getStringByLocal( getApplicationContext(), R.string.bat_step_toanounce, selectedLocale);
            if (toAnnounce == null) { toAnnounce = getString(R.string.bat_step_toanounce); }
            settings.saveSettingsString("bat_step", toAnnounce);

            String chargerDisconnected = LocaleStrings.getStringByLocal( getApplicationContext(), R.string.disconnected_charging, selectedLocale);
            if (chargerDisconnected == null) { chargerDisconnected = getString(R.string.disconnected_charging); }
            settings.saveSettingsString("chg_dis", chargerDisconnected);

            String chargingUsb = LocaleStrings.getStringByLocal( getApplicationContext(), R.string.charging_usb, selectedLocale);
            if (chargingUsb == null) { chargingUsb = getString(R.string.charging_usb); }
            settings.saveSettingsString("chg_con_usb", chargingUsb);

            String chargingWl = LocaleStrings.getStringByLocal( getApplicationContext(), R.string.charging_wl, selectedLocale);
            if (chargingWl == null) { chargingWl = getString(R.string.charging_wl); }
            settings.saveSettingsString("chg_con_wr", chargingWl);

            String charging = LocaleStrings.getStringByLocal( getApplicationContext(), R.string.charging, selectedLocale);
            if (charging == null) { charging = getString(R.string.charging); }
            settings.saveSettingsString("chg_con_chrg", charging);

            String chargingAc = LocaleStrings.getStringByLocal( getApplicationContext(), R.string.charging_ac, selectedLocale);
            if (chargingAc == null) { chargingAc = getString(R.string.charging_ac); }
            settings.saveSettingsString("chg_con_ac", chargingAc);

            String dataOn = LocaleStrings.getStringByLocal( getApplicationContext(), R.string.data_connected, selectedLocale);
            if (dataOn == null) { dataOn = getString(R.string.data_connected); }
            settings.saveSettingsString("data_on", dataOn);

            String dataOff = LocaleStrings.getStringByLocal( getApplicationContext(), R.string.data_disconnected, selectedLocale);
            if (dataOff == null) { dataOff = getString(R.string.data_disconnected); }
            settings.saveSettingsString("data_off", dataOff);

            // The time, call and SMS texts are stored last, just before the test screen is opened.
            settings.saveSettingsString("start_time_msg", timeMsg);
            settings.saveSettingsString("start_text", message);
            settings.saveSettingsString("start_text_sms", messageSms);
            // This screen stays open underneath; when the user comes back, onResume closes it if
            // it finds the stored "finishActivityTest" flag set to true.
            startActivity(new Intent(getApplicationContext(),AppTtsSettingsTest.class));

        }
    }

    /*Install Languages*/
    class InstallTtsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // When offline, the installer is not attempted and a short toast shows the
            // data_disconnected text instead.
            if (AnnouncerUtils.haveNetworkConnection(getApplicationContext())){
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    ResolveInfo resolveInfo =
                            pm.resolveActivity(installIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    // If no activity handles the install action, nothing happens and
                    // awaitingTtsData stays false.
                    if (resolveInfo != null) {
                        // The flag is set before the installer starts so that onResume, which runs
                        // on return, sees it and creates the engine.
                        awaitingTtsData = true;
                        startActivity(installIntent);
                    }
                }
            }else {
                Toast.makeText(getApplicationContext(), R.string.data_disconnected, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (tts != null)
        {
            tts.shutdown();
            tts = null;
        }
        // adView is always created in onCreate, so it needs no null check here.
        adView.destroy();
        // Null once the ad has been dismissed, because the dismiss callback has already destroyed
        // it.
        if (interstitialAd != null)
        {
            interstitialAd.destroy();
        }

    }

    @Override
    public void onInit(int status) {
        // When the engine fails to start, nothing is done and the flag stays set, so the next
        // onResume shuts this engine down and creates another one.
        if ( (status == TextToSpeech.SUCCESS) && awaitingTtsData)
        {

            // The dialog is shown for the duration of the list rebuild and is dismissed as soon as
            // the new adapter is set.
            ProgressDialog pd = new ProgressDialog(this);
            pd.show();
            // createList receives the ready engine; a new adapter is then built over
            // listItemsEntry, so the list shows whatever that array holds after the call.
            AnnouncerUtils.createList(context, tts);
            languageAdapter = new ArrayAdapter<>(AppLanguageSetUp.this, android.R.layout.simple_list_item_single_choice, android.R.id.text1,
                    AnnouncerUtils.listItemsEntry);
            listView.setAdapter(languageAdapter);
            pd.dismiss();

            // The same case-insensitive search as in onCreate, except that here it only re-checks
            // the row and leaves selectedLocaleName and selectedLocale as they were.
            String savedLocaleName=settings.getSettingsStringDefault("select_locale", "en_US");
            if (savedLocaleName != null)
            {
                int position;
                int size = (AnnouncerUtils.listItemsValue != null) ? AnnouncerUtils.listItemsValue.size() : 0;

                for (position = 0; position < size; position++ )
                {
                    if (savedLocaleName.equalsIgnoreCase( AnnouncerUtils.listItemsValue.get(position)))
                        break;
                }

                if (position == size) { position = -1; }

                if (position != -1)
                {
                    listView.setItemChecked(position, true);
                    listView.setSelection(position);
                }

            }
            // Cleared only after the refresh, so later resumes do not restart the engine until
            // another install attempt.
            awaitingTtsData = false;
        }




        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up navigation decrements the shared ads counter before closing; other items go
                // to the default handling.
                AnnouncerUtils.decAdsCounter();
                finish();
                return true;
            default:
        return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The title is set on every resume.
        getSupportActionBar().setTitle(R.string.locale);
        // The flag is reset before finishing so that the next opening of this screen is not closed
        // at once; the check for awaitingTtsData below still runs in the same call.
        if (settings.getSettingsBooleanDefault("finishActivityTest",false)) {
            settings.saveSettingsBoolean("finishActivityTest",false);
            finish();
        }
        // Back from installing voice data: restart the engine so the language list is rebuilt
        if (awaitingTtsData)
        {
            if (tts != null)
            {
                tts.shutdown();
                tts = null;
            }
            // Passing this activity as the listener routes the engine's start result to onInit.
            tts = new TextToSpeech(context, this);
        }
    }

}
