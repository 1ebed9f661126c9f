/*
 * One instance per application context. After install, each activity resume triggers a depth-first
 * walk of the window's view tree, and each WebView found is hooked through MdaManager. WebViews
 * whose chrome client is already an EventWebChromeClient are skipped, so repeated resumes don't
 * hook the same view again.
 */
package com.dortefen.wmdalite.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Hooks the app's WebViews: at each activity resume, every WebView in the activity that isn't
 * hooked yet gets the event client through MdaManager.hookWebView, around its own client.
 */
public class AppHookManager {

    /**
     * The map is keyed by application context; getInstance normalizes any context to that key.
     */
    private static final Map<Context, AppHookManager> instances = new HashMap<Context, AppHookManager>();
    private final Context mContext;
    private boolean installed;

    private AppHookManager(Context context) {
        mContext = context;
    }

    public static AppHookManager getInstance(Context context) {
        synchronized (instances) {
            Context appContext = context.getApplicationContext();
            AppHookManager instance = instances.get(appContext);
            if (null == instance) {
                instance = new AppHookManager(appContext);
                instances.put(appContext, instance);
            }
            return instance;
        }
    }

    public synchronized void install() {
        // The flag makes install idempotent, so a second call doesn't register a second lifecycle
        // callback.
        if (installed) {
            return;
        }
        installed = true;
        ((Application) mContext.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Scanning on every resume catches WebViews added since the activity was last
                // resumed.
                hookWebViews(activity.getWindow().getDecorView());
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void hookWebViews(View view) {
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            if (!(webView.getWebChromeClient() instanceof EventWebChromeClient)) {
                // The WebView's current chrome client is passed along so the event client can wrap
                // it.
                MdaManager.getInstance(mContext).hookWebView(webView, webView.getWebChromeClient());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // A WebView's own children are not searched, because the WebView branch above handles
            // the view without recursing.
            for (int i = 0; i < group.getChildCount(); i++) {
                hookWebViews(group.getChildAt(i));
            }
        }
    }
}
