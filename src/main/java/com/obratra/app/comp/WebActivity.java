/*
 * Opens a URL passed as an Intent extra in a WebView with JavaScript on. The page's title is
 * copied into the screen's title view, and the back key walks the WebView's history before leaving
 * the screen. startActivity puts the URL in; web is set up in onCreate and read by onBackPressed.
 */
package com.obratra.app.comp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obratra.R;
import com.obratra.app.core.BaseActivity;

/**
 * In-app browser for help pages; the page's title becomes the screen title.
 */
public class WebActivity extends BaseActivity {

    /**
     * Assigned in onCreate, before any back press can reach onBackPressed.
     */
    private WebView web;

    public static void startActivity(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_web);

        web = getView(R.id.web, WebView.class);
        web.getSettings().setJavaScriptEnabled(true);
        // Links open inside this screen rather than in the system browser.
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Called for every page load, so the title follows navigation, going back
                // included.
                getView(R.id.title, TextView.class).setText(title);
            }
        });
        // Loaded only after both clients are set, so the first page's title and links are already
        // handled this way.
        web.loadUrl(getIntent().getStringExtra("url"));
    }

    /**
     * Back walks the page history first, and leaves the screen on the first page.
     */
    @Override
    public void onBackPressed() {
        if (web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
