/*
 * Hands out WebappViews for webapp urls from two static caches and refills them. getWebview
 * removes a ready view from loadedViews or takes a blank one through takeView, then calls preload
 * so the next open of that webapp can be served at once. preload records in-flight keys in
 * preloading. Through generation, it drops results that finish after clearWebviewCache.
 */
package com.webapp.core;

import android.app.Activity;
import android.content.MutableContextWrapper;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pool of WebappViews. The first level holds views that have loaded a webapp, keyed by its url
 * without the "#page" part, so opening that webapp again only changes the page; after each open
 * the webapp is preloaded again. The second level holds blank views made in advance, because
 * making a WebView is slow. Views are made on a MutableContextWrapper that is moved onto the
 * activity taking the view.
 */
public class WebappViewPool {
    private static final String tag = WebappViewPool.class.getSimpleName();

    /**
     * Keyed by webappKey; a view is removed when handed out, so the caller owns it and it is never
     * handed out twice.
     */
    private static final Map<String, WebappView> loadedViews = new HashMap<>();
    private static final Set<String> preloading = new HashSet<>();
    private static final List<WebappView> spareViews = new LinkedList<>();
    // Raised by clearWebviewCache, so a preload started before it is dropped when it finishes.
    private static int generation = 0;

    /**
     * A loaded view goes straight to onFinish; otherwise onLoad gets a new view and onFinish
     * follows when its page has loaded or failed. The preload starts once the page is loaded, so
     * that it does not download the webapp's file a second time while the first download runs.
     */
    public static void getWebview(final Activity activity, final String webappUrl, final OnWebappViewListener listener) {
        WebappView view = loadedViews.remove(webappKey(webappUrl));
        if (view != null) {
            // The view's context wrapper is moved onto activity next; the cast holds because
            // takeView and initSecondLevelCache only build views on a MutableContextWrapper.
            Log.d(tag, "使用已加载的WebappView: " + webappUrl);
            ((MutableContextWrapper) view.getContext()).setBaseContext(activity);
            listener.onFinish(view, true);
            // The map entry was just removed, so this starts a new preload for the same key.
            preload(activity, webappUrl);
        } else {
            view = takeView(activity);
            listener.onLoad(view);
            view.loadWebapp(webappUrl, new Callback() {
                @Override
                public void callback(WebappView webappView, boolean success) {
                    listener.onFinish(webappView, success);
                    // The view just handed to the caller is not stored, so preload finds no entry
                    // and loads a second view for later.
                    preload(activity, webappUrl);
                }
            });
        }
    }

    public static void clearWebviewCache() {
        generation++;
        // Keys in flight are forgotten at once, so a new preload may start before the old ones
        // report back.
        preloading.clear();
        for (WebappView view : loadedViews.values()) {
            view.destroy(false);
        }
        loadedViews.clear();
        Log.d(tag, "清除WebappView缓存");
    }

    public static void initSecondLevelCache(Activity activity) {
        if (spareViews.isEmpty()) {
            // Holds at most one blank view; takeView does not refill it, so it stays empty until
            // this is called again.
            spareViews.add(new WebappView(new MutableContextWrapper(activity)));
        }
    }

    public static void clearSecondLevelCache(Activity activity) {
        for (WebappView view : spareViews) {
            view.destroy(false);
        }
        spareViews.clear();
    }

    private static void preload(Activity activity, String webappUrl) {
        final String key = webappKey(webappUrl);
        // An existing entry or a load already in flight for the key skips the preload.
        if (loadedViews.containsKey(key) || preloading.contains(key)) return;
        preloading.add(key);
        final int gen = generation;
        takeView(activity).loadWebapp(webappUrl, new Callback() {
            @Override
            public void callback(WebappView webappView, boolean success) {
                // After clearWebviewCache the key may belong to a newer preload, so only a load
                // from the current generation clears it.
                if (gen == generation) preloading.remove(key);
                if (success && gen == generation) {
                    loadedViews.put(key, webappView);
                    Log.d(tag, "WebappView预加载完成: " + key);
                } else {
                    // Failed or outdated loads are destroyed instead of being cached.
                    webappView.destroy(false);
                }
            }
        });
    }

    private static WebappView takeView(Activity activity) {
        if (spareViews.isEmpty()) {
            return new WebappView(new MutableContextWrapper(activity));
        }
        // A spare view was made on another activity's wrapper, so its base context is switched to
        // activity before use.
        WebappView view = spareViews.remove(0);
        ((MutableContextWrapper) view.getContext()).setBaseContext(activity);
        return view;
    }

    private static String webappKey(String webappUrl) {
        int hash = webappUrl.indexOf('#');
        // E.g. "a/index.html#/home" becomes "a/index.html"; a url without '#' is its own key.
        return hash >= 0 ? webappUrl.substring(0, hash) : webappUrl;
    }
}
