/*
 * Builds a WebView in code, makes it the activity's whole content, and loads the address held in
 * the url_rules string resource into it; no layout file is inflated.
 */
package com.ralvivia.digitallandscape.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.ralvivia.digitallandscape.R;

/**
 * Shows the sweepstakes rules page.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getString(R.string.url_rules));
    }
}
