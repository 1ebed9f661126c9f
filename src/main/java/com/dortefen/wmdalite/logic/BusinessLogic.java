/*
 * Decides when stored events are passed to DataManager for sending, and first obtains a device id
 * when none is stored. sendEvents checks for a stored id. With one, it sends once
 * isTimeForSendEvent allows it. Without one, it uses a MultiInstanceSyncLogic marker in shared
 * preferences so that one process requests the id over HTTP while the others register a listener
 * that polls the "device_id" preference. There is one instance per application context, kept in a
 * static map.
 */
package com.dortefen.wmdalite.logic;

import android.content.Context;
import android.text.TextUtils;

import com.dortefen.wmdalite.CommonUtils;
import com.dortefen.wmdalite.datastruct.DataStructManager;
import com.dortefen.wmdalite.http.HttpClient;
import com.dortefen.wmdalite.json.JsonHelper;
import com.dortefen.wmdalite.network.RequestError;
import com.dortefen.wmdalite.manager.DataManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 *  为deviceID业务逻辑类
 *  
 */
public class BusinessLogic {

    /**
     * Maps each application context to its instance. Access is guarded by synchronizing on the map
     * itself.
     */
    private static final Map<Context, BusinessLogic> instances = new HashMap<Context, BusinessLogic>();
    private final Context mContext;

    /**
     * 私有化构造函数，防止外部调用
     */
    private BusinessLogic(Context context) {
        this.mContext = context;
    }

    /**
     * 按ApplicationContext获取单例
     */
    public static BusinessLogic getInstance(Context context) {
        // A null context yields null, so callers must check the result.
        if (null == context) {
            return null;
        }

        BusinessLogic instance = null;
        synchronized (instances) {
            // Because the key is the application context, an activity and its application share
            // one instance.
            Context applicationContext = context.getApplicationContext();
            instance = instances.get(applicationContext);

            if (null == instance) {
                // The instance keeps the application context used as the key.
                instance = new BusinessLogic(applicationContext);
                instances.put(applicationContext, instance);
            }
        }
        return instance;
    }

    /**
     * 发送事件
     */
    public void sendEvents() {
        // When an id is already stored, sending depends only on the timing check and the id is not
        // requested again.
        if (!TextUtils.isEmpty(DataStructManager.getInstance(mContext).getDeviceId())) {
            if (isTimeForSendEvent()) {
                DataManager.getInstance(mContext).sendEvents(0L);
            }

        } else {
            // isAccessed returns false when the marker is unset, older than 300 seconds or written
            // by this same process. In those cases this process claims the marker and requests the
            // id itself. Example: if another process set it 100 seconds ago, this process waits on
            // the listener instead.
            if(!MultiInstanceSyncLogic.getInstance(mContext).isAccessed("get_device_id_point", 300L)) {
                MultiInstanceSyncLogic.getInstance(mContext).setAccessed("get_device_id_point", true);
                requestDeviceId();
            } else {
                // The callback runs on the MultiInstanceSyncLogic timer thread once the
                // "device_id" preference is non-empty, and it sends only if the timing check
                // passes at that moment.
                MultiInstanceSyncLogic.getInstance(mContext).registerListener("get_device_id_point", "device_id", new  MultiInstanceSyncLogic.SyncCallback() {
                    
                    @Override
                    public void onResult(Object result) {
                        CommonUtils.logDebug("BusinessLogic", "AvalibleListner onAvalible deviceID:" + result);
                        if (isTimeForSendEvent()) {
                            DataManager.getInstance(mContext).sendEvents(0L);
                        }
                    }
                });
            }
        }

    }

    /**
     * Serializes the device id parameters to JSON and posts them asynchronously, with the app id
     * as the Authorization header. In offline mode it logs the body and returns without making a
     * request.
     */
    private void requestDeviceId() {
        JSONObject object = JsonHelper.toJSONObject(DataStructManager.getInstance(mContext).getDeviceIdParameter());
        CommonUtils.logDebug("BusinessLogic", "getDeviceID string:" + object.toString()); 
        if (CommonUtils.offlineMode) {
            return;
        }
        HttpClient.postAsyncWithHeader(mContext, CommonUtils.deviceIdUrl, new HttpClient.ResponseCallback() {
            @Override
            public void onError(RequestError error) {

                CommonUtils.logError("BusinessLogic", "getDeviceID postAsyn fail: " + error.toString());
            }

            @Override
            public synchronized void onSuccess(JSONObject resultObj) {

                try {
                    // A null body is dropped, and no device id is stored.
                    if (resultObj == null){
                        return;
                    }
                    
                    CommonUtils.logDebug("BusinessLogic", "getDeviceID postAsyn success:" + resultObj.toString());

                    // Only a msgcode of "0" counts as success. getString throws if msgcode or
                    // devid is missing; that lands in the catch and is only logged.
                    if ("0".equalsIgnoreCase(resultObj.getString("msgcode"))) {

                        DataStructManager.getInstance(mContext).setDeviceId(resultObj.getString("devid"));
                       
                        if (isTimeForSendEvent()) {
                            DataManager.getInstance(mContext).sendEvents(0L);
                        }
                    }

                } catch (Exception e) {
                    CommonUtils.logError("BusinessLogic", "getDeviceID onResponse error: " + e.toString());
                }

            }

        }, object, "Authorization", DataStructManager.getInstance(mContext).getAppId());
    }

    /**
     * 判断是否符合发送条件,达到时间间隔
     */
    public boolean isTimeForSendEvent() {
        // Starts as false, so a missing id, no network or any exception all report not ready.
        boolean support = false;
        try {
            if (TextUtils.isEmpty(DataStructManager.getInstance(mContext).getDeviceId())) {
                CommonUtils.logDebug("BusinessLogic", "isTimeForSendEvent device id is empty:" + support);
                return support;
            }
            
            if (!CommonUtils.isNetworkConnected(mContext)) {
                CommonUtils.logDebug("BusinessLogic", "isTimeForSendEvent network is not connected:" + support);
                return support;
            }

            // 汇报时间
            long reportTime = DataStructManager.getInstance(mContext).getReportTime();
            
            // Ready when more than 1800 seconds separate now from the last report time in either
            // direction, when more than 20 events are stored, or in debug mode. Example:
            // reportTime 1000 and now 2900 give 1900 > 1800, so the result is true.
            support = (Math.abs(CommonUtils.currentTimeSeconds() - reportTime) > 1800L) || DataManager.getInstance(mContext).getEventCount() > 20 || CommonUtils.DEBUG;
            
        } catch (Exception e) {
            CommonUtils.logError("BusinessLogic", "isTimeForSendEvent exception: " + e.toString());
        }

        return support;
    }

}
