/*
 * Public entry point of the analytics library, with one instance kept per application context.
 * init sets the debug flag and initializes CommonUtils. It starts DataStructManager locating,
 * whose completion callback triggers BusinessLogic.sendEvents, and it installs activity tracking
 * and, when requested, the app hook. trackEvent, beginEvent and endEvent hand their data to
 * SaveDataLogic together with the DataManager this instance holds. hookWebView lets page script
 * reach trackEvent through EventWebChromeClient.
 */
package com.dortefen.wmdalite.manager;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dortefen.wmdalite.CommonUtils;
import com.dortefen.wmdalite.datastruct.DataStructManager;
import com.dortefen.wmdalite.datastruct.bean.EventParameter;
import com.dortefen.wmdalite.datastruct.bean.FullHeader;
import com.dortefen.wmdalite.hook.HookManager;
import com.dortefen.wmdalite.logic.BusinessLogic;
import com.dortefen.wmdalite.logic.SaveDataLogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 管理类，提供对外方法
 */
public class MdaManager {

    /**
     * Registry keyed by application context. It is read and written only while synchronized on
     * itself in getInstance.
     */
    private static final Map<Context, MdaManager> instances = new HashMap<Context, MdaManager>();
    private final Context mContext;
    private final DataManager dataManager;

    /**
     * Calling the constructor directly creates an instance outside the registry, bound to whatever
     * context is passed.
     */
    public MdaManager(Context context) {
        this.mContext = context;
        this.dataManager = DataManager.getInstance(mContext);
    }

    /**
     * 按ApplicationContext获取全局单例对象。
     *
     * @param context 上下文对象
     * @return singleton instance
     */
    public static MdaManager getInstance(Context context) {
        // A null context yields null instead of an exception, so callers must check the result.
        if (null == context) {
            return null;
        }
        // Holding the lock across lookup and insert means that concurrent first calls all receive
        // the same instance.
        synchronized (instances) {
            Context appContext = context.getApplicationContext();
            MdaManager inst = instances.get(appContext);
            if (null == inst) {
                // The instance keeps the application context, so it holds on to no activity.
                inst = new MdaManager(appContext);
                instances.put(appContext, inst);
            }
            return inst;
        }
    }

    /**********************************************************************************************
     * 统计事件
     *
     * @param eventName 事件名称
     * @param map 参数
     */
    public void trackEvent(String eventName, Map<String, String> map) {
        // A null map gives an empty parameter list. Each map entry becomes one KeyValue, in the
        // map's iteration order.
        ArrayList<FullHeader.KeyValue> keyValues = new ArrayList<>();
        if (null != map) {
            for (String key : map.keySet()) {
                keyValues.add(new FullHeader.KeyValue(key, map.get(key)));
            }
        }
        // Each call records one manual event, stamped with the current time.
        EventParameter event = new EventParameter(eventName, EventParameter.EVNET_MANU, CommonUtils.getCurrentTime(), keyValues);
        // Each event first triggers SaveDataLogic's periodic save and is then saved. Both calls
        // use the same DataManager.
        SaveDataLogic.getInstance(mContext).onPeriodicSave(dataManager);
        SaveDataLogic.getInstance(mContext).saveEventData(dataManager, event);
    }

    /**********************************************************************************************
     * MDA 初始化
     * @param appId Application ID
     * @param channel 渠道号
     * @param pageChannel 子渠道号
     * @param debug true 测试模式(打印logcat) false 正常模式
     * @param needHookAPP 是否需要hook主APP
     */
    public void init(String appId, String channel, String pageChannel, boolean debug, boolean needHookAPP) {
        try {
            // The debug flag is set before CommonUtils.initialize and every later step of init
            // run.
            CommonUtils.DEBUG = debug;
            CommonUtils.initialize(mContext);
            // sendEvents runs only from this callback and ignores the success flag. Its exceptions
            // are logged so they do not escape the callback.
            DataStructManager.getInstance(mContext).startLocating(appId, channel, pageChannel, needHookAPP, new LocationProvider.LocationCallback(){
                @Override
                public void onFinish(boolean success, String msg) {
                    CommonUtils.logInfo("WBMdaManager", "init RecordLocationCallback onFinish");
                    try {
                        //初始化
                        BusinessLogic.getInstance(mContext).sendEvents();
                    } catch (Exception e) {
                        CommonUtils.logError("WBMdaManager", "BusinessLogic init exception: " + e.toString());
                    }
                }
            });
            
            // 注册Activity生命周期
            if (Build.VERSION.SDK_INT >= 16) {
                ((Application) mContext.getApplicationContext()).registerActivityLifecycleCallbacks(new ActivityLifecycleListener(mContext));
            } else {
                // Devices below SDK 16 take the HookManager path instead of registering lifecycle
                // callbacks.
                HookManager.installActivityHook(mContext);
            }
            
            // The app hook is optional and is installed against the application context.
            if (needHookAPP) {
                AppHookManager.getInstance(mContext.getApplicationContext()).install();
            }

        } catch (Exception e) {
            // Any exception is logged and swallowed, so every step after the failing one is
            // skipped without notice to the caller.
            CommonUtils.logError("WBMdaManager", "init exception:"+e.toString());
        }
    }

    /**********************************************************************************************
     * 页面开始
     *
     * @param className 页面名称
     */
    public void beginEvent(String className) {
        // Null page names are ignored, as are all calls while CommonUtils.disabled is set. The
        // same checks guard endEvent, but trackEvent and updateInfo check neither.
        if (null != className && !CommonUtils.disabled) {
            SaveDataLogic.getInstance(mContext).onPageStart(dataManager, className);
        }
    }
    
    /**********************************************************************************************
     * 页面结束
     *
     * @param className 页面名称
     */
    public void endEvent(String className) {
        if (null != className && !CommonUtils.disabled) {
            SaveDataLogic.getInstance(mContext).onPageEnd(dataManager, className);
        }
    }

    /**********************************************************************************************
     * 更新用户信息
     *
     * @param pn 信息
     */
    public void updateInfo(String pn) {
        // Forwards the value to DataStructManager without validation.
        DataStructManager.getInstance(mContext).setPn(pn);
    }

    /**
     * 开启JS并替换WebChromeClient，用于接收H5上报的事件
     *
     * @param webView 目标WebView
     * @param webChromeClient 原WebChromeClient，可为null
     */
    public void hookWebView(WebView webView, WebChromeClient webChromeClient) {
        // JavaScript must be on for page script to call prompt(). The new wrapper replaces
        // whatever client the view had, so the caller must pass the current client to keep its
        // behaviour.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new EventWebChromeClient(mContext, webChromeClient));
    }
}
