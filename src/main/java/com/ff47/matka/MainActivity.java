package com.ff47.matka;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the site in a WebView, at the "url" extra that a notification hands on.
 */
public class MainActivity extends Activity {

    private static final String HOME_URL = "https://app.example/";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        // A plain client keeps the pages in this WebView.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        loadUrl(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadUrl(intent);
    }

    // A missing or empty url opens the home page.
    private void loadUrl(Intent intent) {
        String url = intent.getStringExtra("url");
        webView.loadUrl(url == null || url.isEmpty() ? HOME_URL : url);
    }
}
