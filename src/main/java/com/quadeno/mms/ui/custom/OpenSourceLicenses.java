/*
 * Shows the bundled licenses.html asset in a WebView with JavaScript and zoom controls enabled,
 * and keeps any link the user follows inside that same WebView.
 */
package com.quadeno.mms.ui.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quadeno.mms.R;
import com.quadeno.mms.ui.BaseTransitionActivity;

@SuppressLint("SetJavaScriptEnabled")
public class OpenSourceLicenses extends BaseTransitionActivity {

    /**
     * Builds the intent that opens this screen.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, OpenSourceLicenses.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_open_source_licenses);
        WebView licenses = (WebView) findViewById(R.id.licenses);
        licenses.setBackgroundColor(Color.WHITE);
        licenses.loadUrl("file:///android_asset/licenses.html");
        licenses.getSettings().setJavaScriptEnabled(true);
        licenses.getSettings().setSaveFormData(true);
        licenses.getSettings().setBuiltInZoomControls(true);

        licenses.setWebViewClient(new LicenseWebViewClient());
    }

    private class LicenseWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the URL here means the link opens in this WebView
            // rather than being handed to another app.
            view.loadUrl(url);
            return true;
        }
    }
}
