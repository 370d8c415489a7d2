/*
 * Keeps every WebView that loadUrl is called on in a static list. finishLoads in WebappJobsTest
 * drains this list to fetch and finish each page, and open() clears it first because static state
 * outlives a test.
 */
package com.obratra.webapp;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView, noting each one asked to load a page, so that a test can play the WebView's
 * part for it. Set for all tests in robolectric.properties: a pooled WebView outlives its test.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    static final List<WebView> loading = new ArrayList<>();
    @RealObject
    WebView real;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        // The view is added after the super call, so the shadow's last loaded URL is already set
        // when finishLoads reads it.
        loading.add(real);
    }
}
