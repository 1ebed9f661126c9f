/*
 * Turns activity resume and pause callbacks into usage statistics that are handed to a
 * DataManager: launch counts, page views, foreground seconds, per-page network time and page-view
 * events. onResume counts a launch on the first resume of the instance, and again when the app
 * returns after more than 30 seconds paused; it also records the resume time and the page. onPause
 * adds the seconds since resume to the used time and closes the page. A shorter pause is carried
 * as idle time into the next used-time update. onPeriodicSave flushes the used time while resumed
 * and restarts the measurement. All state lives in the fields of one instance per application
 * context.
 */
package com.dortefen.wmdalite.logic;

import android.content.Context;
import android.text.TextUtils;

import com.dortefen.wmdalite.CommonUtils;
import com.dortefen.wmdalite.datastruct.bean.EventParameter;
import com.dortefen.wmdalite.datastruct.bean.FullHeader;
import com.dortefen.wmdalite.datastruct.bean.UpdateAppUsedInfo;
import com.dortefen.wmdalite.json.JsonHelper;
import com.dortefen.wmdalite.manager.DataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SaveDataLogic {

    private static final Map<Context, SaveDataLogic> instances = new HashMap<Context, SaveDataLogic>();
    private final Context mContext;

    /**
     * These hold seconds since the epoch and activity strings set by onPageStart and onPageEnd. A
     * page view is saved only when both strings match.
     */
    public long pageStartTime;
    public long pageEndTime;
    public String startedPage;
    public String endedPage;

    /**
     * False until the first onResume of this instance, which counts one launch and sets it.
     * Nothing in this class resets it.
     */
    private boolean sameSession;

    private String currentPage;
    private long lastUpdateTime;
    private long resumeTime;
    private long pauseTime;
    /**
     * Seconds of a short pause (30 or less) to add to the next used-time update. It is reset to 0
     * once added, or when the pause was long.
     */
    private long idleTime;
    private boolean resumed;

    /**
     * 私有化构造函数，防止外部调用
     */
    private SaveDataLogic(Context context) {
        this.mContext = context;
    }

    /**
     * 单例模式，当前类中的方法都是通过单例来调用，不在当前类中直接调用
     */
    public static SaveDataLogic getInstance(Context context) {
        if (null == context) {
            return null;
        }

        SaveDataLogic instance = null;
        synchronized (instances) {
            Context applicationContext = context.getApplicationContext();
            instance = instances.get(applicationContext);

            if (null == instance) {
                instance = new SaveDataLogic(applicationContext);
                instances.put(applicationContext, instance);
            }
        }
        return instance;
    }

    /**
     * 更新网络状态数据信息
     */
    public void updateNetInfo() {
        try {
            // The seconds since the last network update, or since the resume that set
            // lastUpdateTime, are credited to the current page. The stamp then moves to now so the
            // same period is not counted twice.
            long currTime = (long) (System.currentTimeMillis() / 1000.0);
            long delta = currTime - getLastUpdateTime();
            setLastUpdateTime(currTime);
            DataManager.getInstance(mContext).updateNetStat(new FullHeader.NetStat(getCurrentPage(), delta));
        } catch (Exception e) {
            CommonUtils.logError("SaveDataLogic", "updateNetInfo exception: " + e.toString());
        }
    }

    /**
     * 统计页面浏览时间
     */
    public void savePageViewEvent(String url, DataManager dataManager) {
        try {
            String nowTime = "" + CommonUtils.currentTimeSeconds();
            ArrayList<FullHeader.KeyValue> kvList = new ArrayList<FullHeader.KeyValue>();
            kvList.add(new FullHeader.KeyValue("url", url));
            // The duration uses the stamps from onPageStart and onPageEnd. Example: start 100 and
            // end 160 give "60".
            long usedTime = pageEndTime - pageStartTime;
            kvList.add(new FullHeader.KeyValue("used", "" + usedTime));

            // The page view record has an empty name and the url and duration as key-values.
            EventParameter eventParam = new EventParameter("", EventParameter.EVNET_PAGE,
                    nowTime, kvList);

            JSONObject eventString = JsonHelper.toJSONObject(eventParam);
            dataManager.saveEvent(eventString.toString());
        } catch (Exception e) {
            CommonUtils.logError("SaveDataLogic", "savePageViewEvent exception: " + e.toString());
        }
    }


    /**
     * 更新app的启动信息，启动次数加一
     */
    public void updateAppOpenCount(DataManager dataManager) {
        // counting openTimes
        try {
            // Only the first flag is set here, with zero seconds. The page-view update sets only
            // the last flag, and the used-time update passes only seconds.
            dataManager.updateAppUsedInfo(new UpdateAppUsedInfo(true, 0, false));
        } catch (Exception e) {
            CommonUtils.logError("SaveDataLogic", "updateAppOtimes exception: " + e.toString());
        }
    }

    /**
     * 更新app页面浏览量，pv加1
     */
    public void updateAppPageViews(DataManager dataManager) {
        // counting PV
        try {
            dataManager.updateAppUsedInfo(new UpdateAppUsedInfo(false, 0, true));
        } catch (Exception e) {
            CommonUtils.logError("SaveDataLogic", "updateAppPV exception: " + e.toString());
        }
    }

    /**
     * 更新app使用时间
     */
    public void saveAppUsedTime(DataManager dataManager) {
        // counting Used Time
        long currTime = (long) (System.currentTimeMillis() / 1000.0);
        // Example: resumed at 1000, now 1045 and an idleTime of 20 from a short pause give 65
        // seconds. idleTime is then cleared so it is added only once.
        long delta = currTime - getResumeTime();
        long usedSeconds = delta + idleTime;
        idleTime = 0;

        try {
            dataManager.updateAppUsedInfo(new UpdateAppUsedInfo(false, usedSeconds, false));
        } catch (Exception e) {
            CommonUtils.logError("SaveDataLogic", "saveAppUsed exception: " + e.toString());
        }
    }

    /**
     * 保存更新事件数据
     */
    public void saveEventData(DataManager dataManager, EventParameter eventData) {

        try {
            JSONObject eventString = JsonHelper.toJSONObject(eventData);
            dataManager.saveEvent(eventString.toString());

        } catch (Exception e) {
            CommonUtils.logError("SaveDataLogic", "saveEventData exception: " + e.toString());
        }
    }


    /**
     * activity resume事件回调处理，获取数据
     */
    public void onResume(DataManager dataManager, Context activity) {
        CommonUtils.logDebug("SaveDataLogic", "isSameSession: " + sameSession);
        if (!sameSession) {
            // 每次应用程序在前台的情况下记录一次
            updateAppOpenCount(dataManager);
            sameSession = true;
        }

        resumed = true;
        // The resume time also becomes the last network update stamp, so network time is measured
        // from this resume.
        setResumeTime((long) (System.currentTimeMillis() / 1000.0));
        setCurrentPage(CommonUtils.getPageName(activity));
        setLastUpdateTime(getResumeTime());

        // pauseTime is 0 until the first onPause, so the first resume skips the idle check.
        if (getPauseTime() != 0) {
            // 应用在后台的情况下再打开会触发一次
            idleTime = (long) (getResumeTime()) - getPauseTime();

            // Example: paused at 1000 and resumed at 1040 gives 40 > 30, so this is a new launch
            // with no idle carry. Resumed at 1020, the 20 seconds are kept and added on the next
            // used-time update.
            if (idleTime > 30L) {
// 在此时间间隔中的都认为是一次启动，超过时间作为新启动
                idleTime = 0;

                // send Session
                updateAppOpenCount(dataManager);
            }
        }

        if (CommonUtils.trackPageViews) {
            // activity.toString() identifies the page here, not getPageName as used for network
            // statistics, so page-view events carry that string as their url.
            onPageStart(dataManager, activity.toString());
        }
    }

    /**
     * activity pause事件回调，更新数据
     */
    public void onPause(DataManager dataManager, Context activity) {

        // The next onResume reads this pause stamp to measure the time spent in the background.
        setPauseTime((long) (System.currentTimeMillis() / 1000.0));

        saveAppUsedTime(dataManager);
        String pageName = CommonUtils.getPageName(activity);
        // Network time is credited only when the pausing activity is the page that was resumed
        // last.
        if (!TextUtils.isEmpty(getCurrentPage()) && pageName.equals(getCurrentPage())) {
            updateNetInfo();
        }

        if (CommonUtils.trackPageViews) {
            onPageEnd(dataManager, activity.toString());
        }

        resumed = false;
    }


    /**
     * 页面开始
     */
    public void onPageStart(DataManager dataManager, String page) {

        pageStartTime = (long) (System.currentTimeMillis() / 1000.0);
        startedPage = page;

        updateAppPageViews(dataManager);

    }

    /**
     * 页面结束统计
     */
    public void onPageEnd(DataManager dataManager, String page) {

        pageEndTime = (long) (System.currentTimeMillis() / 1000.0);
        endedPage = page;

        // Start and end must name the same activity string. If a different activity pauses,
        // nothing is saved and the old start stays until the next onPageStart.
        if (!TextUtils.isEmpty(startedPage) && startedPage.equals(endedPage)) {
            savePageViewEvent(endedPage, dataManager);
        }
    }

    /**
     * 周期统计回调处理
     */
    public void onPeriodicSave(DataManager dataManager) {

        // Runs only while resumed. The used time so far is flushed and resumeTime restarts, so the
        // later onPause counts only the remainder.
        if (resumed) {
            saveAppUsedTime(dataManager);
            setResumeTime((long) (System.currentTimeMillis() / 1000.0));
            // The current page is the one resumed last.
            if (!TextUtils.isEmpty(getCurrentPage())) {
                updateNetInfo();
            }
        }
    }


    public String getCurrentPage() {
        return currentPage;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setCurrentPage(String currentPage) {
        this.currentPage = currentPage;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public long getPauseTime() {
        return pauseTime;
    }

    public long getResumeTime() {
        return resumeTime;
    }

    public void setResumeTime(long resumeTime) {
        this.resumeTime = resumeTime;
    }

    public void setPauseTime(long pauseTime) {
        this.pauseTime = pauseTime;
    }

    public boolean isResumed() {
        return resumed;
    }

}
