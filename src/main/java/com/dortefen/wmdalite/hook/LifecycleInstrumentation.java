/*
 * Instrumentation subclass that HookManager installs. For each Activity resume and pause it calls
 * ActivityLifeLogic with the context and a shared DataManager, then lets the base Instrumentation
 * carry out the lifecycle call.
 */
package com.dortefen.wmdalite.hook;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;

import com.dortefen.wmdalite.logic.ActivityLifeLogic;
import com.dortefen.wmdalite.manager.DataManager;

public class LifecycleInstrumentation extends Instrumentation{

    private final Context mContext;

    private final DataManager dataManager;

    Instrumentation originalInstrumentation;

    public LifecycleInstrumentation(final Context context, final Instrumentation original) {
        mContext = context;
        // Looked up once at construction, so every callback passes the same manager.
        dataManager = DataManager.getInstance(mContext);
        originalInstrumentation = original;
    }

    @Override
    public void callActivityOnResume(Activity activity){
        // Runs before super, so the logic sees the Activity before its own onResume executes; the
        // pause path follows the same order.
        ActivityLifeLogic.onActivityResumed(mContext, dataManager, activity);
        super.callActivityOnResume(activity);
    }

    @Override
    public void callActivityOnPause(Activity activity){
        ActivityLifeLogic.onActivityPaused(mContext, dataManager, activity);
        super.callActivityOnPause(activity);
    }
}
