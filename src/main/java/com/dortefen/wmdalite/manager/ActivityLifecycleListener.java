/*
 * Registered as the application's lifecycle callback, it passes each activity resume and pause to
 * ActivityLifeLogic along with the shared context and DataManager. The other callbacks do nothing.
 * The DataManager is looked up once, in the constructor.
 */
package com.dortefen.wmdalite.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dortefen.wmdalite.logic.ActivityLifeLogic;

/**
 * Reports each activity's resume and pause to ActivityLifeLogic.
 */
public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    private final Context mContext;

    private final DataManager mDataManager;

    public ActivityLifecycleListener(Context context) {
        mContext = context;
        // DataManager.getInstance keys on the application context, so this listener shares the
        // single store used elsewhere in the SDK.
        mDataManager = DataManager.getInstance(context);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityLifeLogic.onActivityResumed(mContext, mDataManager, activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ActivityLifeLogic.onActivityPaused(mContext, mDataManager, activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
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
}
