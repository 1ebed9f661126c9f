/*
 * Keeps one manager per application context that holds the device description, the app credentials
 * and a location provider, and turns them into request payloads for an analytics service.
 * startLocating has to run first, because it sets the app key, the app id and the static
 * encryption key that later calls use. The device id is kept encrypted with that key in shared
 * preferences, and so is the last saved device description. getDeviceIdParameter and getReportInfo
 * both refresh the IP and the last known location before they build their payload. getReportInfo
 * sends the full device description only when it differs from the saved copy.
 */
package com.dortefen.wmdalite.datastruct;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.dortefen.wmdalite.CommonUtils;
import com.dortefen.wmdalite.crypto.AesCrypto;
import com.dortefen.wmdalite.datastruct.bean.DeviceIDParameter;
import com.dortefen.wmdalite.datastruct.bean.DeviceInfo;
import com.dortefen.wmdalite.datastruct.bean.FullHeader;
import com.dortefen.wmdalite.json.JsonHelper;
import com.dortefen.wmdalite.manager.LocationProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DataStructManager {

    private final Context mContext;

    /**
     * Keyed by application context, so every Activity context of one app maps to the same manager;
     * access is guarded by synchronizing on the map itself.
     */
    private static final Map<Context, DataStructManager> instances = new HashMap<Context, DataStructManager>();

    /**
     * Brand, IMEI, MAC, model, OS version and IP are filled in once by the constructor. appver and
     * pn are set later by startLocating and setPn, and ip and location are refreshed each time a
     * payload is built.
     */
    public DeviceInfo deviceInfo = new DeviceInfo();

    private String userId;

    private String appId;

    private String appKey;

    /**
     * Static, so every manager instance shares it; getDeviceId and setDeviceId in all instances
     * use the value from the most recent startLocating call.
     */
    public static String encryptKey;

    /**
     * Cached id that getReportInfo reads directly. Only setDeviceId sets it, or getDeviceId when a
     * stored value exists, so it stays null until one of those runs.
     */
    private String deviceId;

    public LocationProvider locator;

    private boolean enabled;

    private JSONObject cachedJson;

    /**
     * Only getInstance calls this, and it always passes the application context, so mContext never
     * holds an Activity.
     */
    private DataStructManager(Context context) {
        deviceInfo.brand = CommonUtils.getBrand();
        deviceInfo.imei = CommonUtils.getImei(context);
        deviceInfo.mac = CommonUtils.getMac(context);
        deviceInfo.devtmodel = CommonUtils.getDeviceModel();
        deviceInfo.osver = CommonUtils.getOsVersion();
        deviceInfo.ip = CommonUtils.getIpAddress(context);

        mContext = context;
    }

    /**
     * Returns null for a null context. Otherwise the lookup and the creation happen under the map
     * lock, so two threads asking at once get the same object.
     */
    public static DataStructManager getInstance(final Context context) {
        if (null == context) {
            return null;
        }

        synchronized (instances) {
            final Context applicationContext = context.getApplicationContext();
            DataStructManager instance = instances.get(applicationContext);
            if (null == instance) {
                instance = new DataStructManager(applicationContext);
                instances.put(applicationContext, instance);
            }
            return instance;
        }
    }

    /**
     * Stores the credentials even when location permission is missing, so later payload calls
     * still carry the app key. Locating starts only when both coarse and fine location permissions
     * are granted. Otherwise a non-null callback receives onFinish(false, "failed") immediately.
     */
    public void startLocating(final String appKey, final String appId, String encryptKey, boolean enabled, final LocationProvider.LocationCallback callback) {
        deviceInfo.appver = CommonUtils.getAppVersion(mContext);
        this.appId = appId;
        this.appKey = appKey;
        DataStructManager.encryptKey = encryptKey;
        this.enabled = enabled;
        cachedJson = null;

        // The provider is created once and reused, so repeated startLocating calls do not create a
        // second LocationProvider.
        if (locator == null) {
            locator = new LocationProvider(mContext);
        }

        if (CommonUtils.hasPermission(mContext,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                && CommonUtils.hasPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION)) {

            locator.start(true, callback); // 开始定位

        } else {
            if (callback != null) {
                // 定位失败
                callback.onFinish(false, "failed");
            }
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPn(String packageName) {
        deviceInfo.pn = packageName;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * 获取上次的上传报表的时间
     */
    public long getReportTime() {
        // 0 is returned in two cases: when there is no context, and when no time was ever stored.
        long time = 0;
        if (mContext == null) {
            return time;
        }
        SharedPreferences sp = CommonUtils.getSharedPreferences(mContext);
        return sp.getLong("report_time", time);
    }

    /**
     * 设置上传报表接口的时间
     */
    public void setReportTime(long time) {
        if (mContext == null) {
            return;
        }
        SharedPreferences sp = CommonUtils.getSharedPreferences(mContext);
        SharedPreferences.Editor ed = sp.edit();
        ed.putLong("report_time", time);
        // commit writes synchronously, so the time is persisted before this method returns.
        ed.commit();
    }

    /**
     * 解密获取DeviceID
     */
    public String getDeviceId() {
        String defValue = "";
        if (mContext == null) {
            return defValue;
        }
        SharedPreferences sp = CommonUtils.getSharedPreferences(mContext);
        String encId = sp.getString("device_id", defValue);
        // An absent or empty stored value is returned as it is, and the deviceId field is left
        // untouched.
        if (TextUtils.isEmpty(encId)) {
            return encId;
        }
        // If decryption fails, the error is logged and the id counts as missing.
        try {
            encId = AesCrypto.decrypt(encryptKey, encId);
        } catch (Exception e) {
            CommonUtils.logError("DataStructManager", "getDeviceID error:" + e.toString());
            encId = defValue;
        }
        // The field receives the decrypted id, or the empty string when decryption threw.
        deviceId = encId;
        return encId;
    }

    /**
     * 加密存储DeviceID
     */
    public void setDeviceId(String deviceId) {
        if (mContext == null) {
            return;
        }
        // The field is updated before encryption, so it holds the new id even if encryption or the
        // write fails and the old encrypted value stays in preferences.
        this.deviceId = deviceId;
        try {
            SharedPreferences sp = CommonUtils.getSharedPreferences(mContext);
            SharedPreferences.Editor ed = sp.edit();
            String encryDeviceId = AesCrypto
                    .encrypt(encryptKey, this.deviceId);
            ed.putString("device_id", encryDeviceId);
            ed.commit();
        } catch (Exception e) {
            CommonUtils.logError("DataStructManager", "setDeviceID error:" + e.toString());
        }

    }

    /**
     * 获取DeviceID的请求参数
     */
    public DeviceIDParameter getDeviceIdParameter() {
        // Refreshes IP and location on the shared deviceInfo, then persists it as the baseline
        // that getReportInfo compares against.
        fillDeviceInfo(deviceInfo);
        saveDeviceInfo();
        DeviceIDParameter parameter = new DeviceIDParameter(1, appKey, deviceInfo);
        return parameter;
    }

    /**
     * 获取通用上传日志的数据格式
     */
    public JSONObject getReportInfo(int type, long beginTime, long endTime, ArrayList<FullHeader.NetStat> packageInfo,
                                    ArrayList<String> keyValue) {
        // Starts as an empty DeviceInfo and is swapped for the shared deviceInfo only when that
        // differs from the saved copy, which then becomes the new baseline. For example, if only
        // appver changed since the last save, equals returns false and the whole description is
        // sent. If loading or comparing throws, the empty object is kept.
        DeviceInfo reportDeviceInfo = new DeviceInfo();
        try {
            DeviceInfo lastDeviceInfo = loadDeviceInfo();
            if (!deviceInfo.equals(lastDeviceInfo)) {
                reportDeviceInfo = deviceInfo;
                saveDeviceInfo();
            }

        } catch (Exception e) {
            CommonUtils.logError("DataStructManager", "getReportInfo exception: " + e.toString());
        }

        // Whichever object was chosen gets the IP, and the location too when a locator exists, so
        // even the otherwise empty description carries both.
        fillDeviceInfo(reportDeviceInfo);
        String extra = "";
        if (mContext != null) {
            extra = CommonUtils.getReportExtra(mContext);
        }
        return JsonHelper.toReportJSONObject(1, appKey, deviceId, userId, reportDeviceInfo, type, beginTime, endTime, packageInfo,
                extra, keyValue);

    }

    /**
     * Without a locator, location is left as it was. With one, a new Location is attached every
     * time, and its lat and lon stay null while no fix is known.
     */
    private void fillDeviceInfo(final DeviceInfo reportDeviceInfo) {
        if (reportDeviceInfo == null) {
            return;
        }
        reportDeviceInfo.ip = CommonUtils.getIpAddress(mContext);
        if (locator != null) {
            final Location location = locator.getLastLocation();
            reportDeviceInfo.location = new DeviceInfo.Location();
            if (location != null) {
                reportDeviceInfo.location.lat = String.valueOf(location
                        .getLatitude());
                reportDeviceInfo.location.lon = String.valueOf(location
                        .getLongitude());
            }
        }

    }

    private void saveDeviceInfo() {
        if (deviceInfo == null) {
            return;
        }
        // Nothing is written when toJSONObject returns null.
        JSONObject json = JsonHelper.toJSONObject(deviceInfo);
        if (json != null) {
            String infoStr = json.toString();
            SharedPreferences sp = CommonUtils.getSharedPreferences(mContext);
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("device_info", infoStr);
            ed.commit();
        }
    }

    /**
     * Returns null when no device description has been saved yet.
     */
    private DeviceInfo loadDeviceInfo() {
        DeviceInfo info = null;
        SharedPreferences sp = CommonUtils.getSharedPreferences(mContext);
        String defValue = "";
        String jsonStr = sp.getString("device_info", defValue);
        CommonUtils.logDebug("DEVICE_INFO", jsonStr);
        if (!TextUtils.isEmpty(jsonStr)) {
            info = JsonHelper.parseObject(jsonStr, DeviceInfo.class);
        }

        return info;
    }
}
