package com.peltanor.calleridannounce.announcerid;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltanor.calleridannounce.announcerid.preferences.AnnouncerUtils;

/**
 * Shows the privacy policy page in a WebView; links stay inside this screen.
 */
public class AppPrivacy_Policy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // With no client of its own, a tapped link would leave for an external browser instead of
        // staying in this WebView.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(AnnouncerUtils.PRIVACY_URL);
    }
}
