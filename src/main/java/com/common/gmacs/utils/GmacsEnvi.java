/*
 * Static holder for the application context and UI thread. Both stay null until initialize runs,
 * so initialize must come before print or any other reader of appContext.
 */
package com.common.gmacs.utils;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.common.gmacs.BuildConfig;

/**
 * The SDK's environment: the application context and the UI thread, set once by
 * Gmacs.initialize.
 */
public class GmacsEnvi {
    private static final String TAG = GmacsEnvi.class.getSimpleName();

    public static Context appContext;

    public static Thread uiThread;

    public static void initialize(Application application) {
        appContext = application.getApplicationContext();
        // The main looper's thread is kept as the UI thread.
        uiThread = Looper.getMainLooper().getThread();
    }

    public static void print() {
        GLog.d(TAG, "VERSION_NAME:" + BuildConfig.VERSION_NAME + ";VERSION_CODE:" + BuildConfig.VERSION_CODE
                + ";package:" + appContext.getPackageName());
    }
}
