/*
 * Forwards activity resume and pause callbacks to the SaveDataLogic instance for the application,
 * passing along the DataManager and the activity, then writes a debug log line.
 */
package com.dortefen.wmdalite.logic;

import android.app.Activity;
import android.content.Context;

import com.dortefen.wmdalite.CommonUtils;
import com.dortefen.wmdalite.manager.DataManager;

/**
 * @desc ActivityLife业务逻辑处理类
 */
public class ActivityLifeLogic {

    /**
     * activity的onResume事件回调
     * @param context 上下文 
     */
    public static void onActivityResumed(Context context, DataManager dataManager, Activity activity) {
        SaveDataLogic.getInstance(context).onResume(dataManager, activity);
        CommonUtils.logDebug("ActivityLifeLogic", "onActivityResumed");
    }

    /**
     * activity的onPause事件回调
     */
    public static void onActivityPaused(Context context, DataManager dataManager, Activity activity) {
        // Pause goes to SaveDataLogic.onPause before logging, which records used time, network
        // time and page-end statistics.
        SaveDataLogic.getInstance(context).onPause(dataManager, activity);
        CommonUtils.logDebug("ActivityLifeLogic", activity.toString() + "onActivityOnPause");
    }

}
