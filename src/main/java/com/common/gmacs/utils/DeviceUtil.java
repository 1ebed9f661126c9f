/*
 * Reads device and network identifiers from system services on GmacsEnvi.appContext and from
 * android.os.Build, querying afresh on every call with nothing cached. Failure handling differs.
 * The Android id, Bluetooth and MAC lookups catch exceptions and fall back to "". The IMEI lookup
 * returns null without a telephony service, and the base-station lookup returns null when it fails
 * or no cell location is known. The phone-number lookup lets exceptions propagate. getUA alone
 * takes a Context, because it builds and destroys a WebView to read the default user agent.
 */
package com.common.gmacs.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.UUID;

/**
 * 设备信息获取工具类；<br>
 * 插入设备的：<br>
 * 1) imie：international mobile equipment identity(国际移动设备识别码)<br>
 * 2) androidid：安卓设备一串64位的标识符码<br>
 * 3) 蓝牙地址<br>
 * 4) 获取MAC地址<br>
 * 5) 获取电话号码、fakeId<br>
 *
 */
public class DeviceUtil {

    private static final String TAG = DeviceUtil.class.getSimpleName();

    /**
     * 返回唯一标识符<br>
     *
     * @return 唯一标识符
     */
    public static String getUUID() {
        // A new random value on each call, not derived from the device, so it identifies nothing
        // about the hardware and two calls practically never agree.
        return UUID.randomUUID().toString();
    }

    /**
     * 返回IMEI = Android Device IMEI - Identity (设备识别码)
     *
     * @return String 返回IMEI的值
     */
    public static String getImei() {
        String imei = null;
        TelephonyManager telephonyManager = (TelephonyManager) GmacsEnvi.appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // getDeviceId needs the READ_PHONE_STATE permission and may return null, for example
            // on devices without telephony hardware.
            imei = telephonyManager.getDeviceId();
        }
        return imei;
    }

    /**
     * 返回Android设备的标识
     *
     * @return android.Secure.ANDROID_ID
     */
    public static String getAndroidId() {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(GmacsEnvi.appContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            GLog.e(TAG, e);
        }
        // Null or empty collapses to "", so callers can use the result without a null check.
        return TextUtils.isEmpty(androidId) ? "" : androidId;
    }

    /**
     * 获取蓝牙地址
     *
     * @return
     */
    public static String getBlueToothAddress() {
        String blueToothAddress = null;
        try {
            // getDefaultAdapter returns null on devices without Bluetooth; the resulting exception
            // is caught and "" returned.
            blueToothAddress = BluetoothAdapter.getDefaultAdapter().getAddress();
        } catch (Exception e) {
            GLog.e(TAG, e);
        }
        return TextUtils.isEmpty(blueToothAddress) ? "" : blueToothAddress;
    }

    /**
     * 返回根据Android的配置信息计算出来的虚设id<br>
     *
     * @return String 返回虚设的id值
     */
    private static String getPseudoUniqueID() {
        // The value is "35" followed by 13 digits, each the length of one Build field modulo 10,
        // for 15 digits in all; a BRAND of "google" contributes 6. Devices whose field values have
        // equal lengths share the same value.
        String devIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10)
                + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10)
                + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10);
        return devIDShort;
    }

    /**
     * 获取MAC地址
     *
     * @return
     */
    public static String getMacAddress() {
        String macAddress = "";
        try {
            WifiManager wifiMan = (WifiManager) GmacsEnvi.appContext.getSystemService(Context.WIFI_SERVICE);
            // A missing Wi-Fi service or missing connection info yields "" instead of an
            // exception.
            WifiInfo wifiInfo = wifiMan != null ? wifiMan.getConnectionInfo() : null;
            macAddress = wifiInfo != null ? wifiInfo.getMacAddress() : "";
        } catch (Exception e) {
            GLog.e(TAG, e);
        }
        return macAddress;
    }

    /**
     * 获取电话号码<br>
     * android.permission.READ_PHONE_STATE
     *
     * @return
     */
    public static String getPhoneNumber() {
        TelephonyManager telephonyManager = (TelephonyManager) GmacsEnvi.appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Needs READ_PHONE_STATE; the result may be null or empty when the SIM doesn't store the
        // number.
        String phone = telephonyManager.getLine1Number();
        return phone;
    }

    public static String getManufacturerInfo() {
        // 获取设备的生产信息
        return Build.MANUFACTURER;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE; // 获取系统的版本信息
    }

    /**
     * 获取userAgent
     */
    public static String getUA(Context context) {
        // WebView has to be created on the UI thread, so this method must be called there; the
        // view is destroyed as soon as the user agent string has been read.
        WebView webview = new WebView(context);
        webview.layout(0, 0, 0, 0);
        WebSettings settings = webview.getSettings();
        String ua = settings.getUserAgentString();
        webview.destroy();
        return ua;
    }

    /**
     * 获取基站信息
     *
     * @return
     */
    public static int[] getBaseStationInfo() {
        int[] info = null;
        try {
            TelephonyManager telManager = (TelephonyManager) GmacsEnvi.appContext.getSystemService(Context.TELEPHONY_SERVICE);
            CellLocation cellLocation = telManager.getCellLocation();
            if (cellLocation != null) {
                // info[0] holds the cell id (GSM) or base station id (CDMA), and info[1] the
                // location area code or network id; other location types leave both at 0. An
                // exception, such as a missing location permission, leaves info null.
                info = new int[2];// 基站信息数组
                if (cellLocation instanceof GsmCellLocation) {
                    GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                    info[0] = gsmCellLocation.getCid();
                    info[1] = gsmCellLocation.getLac();
                } else if (cellLocation instanceof CdmaCellLocation) {
                    CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
                    info[0] = cdmaCellLocation.getBaseStationId();
                    info[1] = cdmaCellLocation.getNetworkId();
                }
            }
        } catch (Exception e) {
            GLog.e(TAG, e.getMessage());
        }
        return info;
    }
}
