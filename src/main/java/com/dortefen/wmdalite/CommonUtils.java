/*
 * Static settings and flags for the analytics SDK, plus helpers that read the device, network and
 * clock. Each device read catches its own failure and returns "" or false instead of throwing.
 * Debug and info logging is gated on DEBUG, while error logging always writes.
 */
package com.dortefen.wmdalite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The SDK's settings and flags, and the device and time reads that its parts share.
 */
public class CommonUtils {

    /** Debug mode: logs debug lines and sends events at every chance. Set by MdaManager.init. */
    public static boolean DEBUG = false;

    public static boolean disabled = false;

    public static boolean offlineMode = false;

    /** Whether each activity's resume and pause are tracked as a page; WmdaLiteAPI.setActivityDurationTrackEnable. */
    public static boolean trackPageViews = true;

    /** Server address of the device id request; empty until the app sets it. */
    public static String deviceIdUrl = "";

    /** Server address of the report upload; empty until the app sets it. */
    public static String reportUrl = "";

    /**
     * Name of the SDK's private SharedPreferences file. Changing it would orphan the values
     * already stored under the old name.
     */
    private static final String SP_NAME = "wmdalite";

    public static void initialize(Context context) {
        logDebug("CommonUtils", "initialize " + context.getPackageName() + " deviceIdUrl:" + deviceIdUrl + " reportUrl:" + reportUrl);
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static long currentTimeSeconds() {
        // Integer division truncates, so 12345678 ms becomes 12345 s.
        return System.currentTimeMillis() / 1000L;
    }

    /** The current time in seconds, as the text that events carry. */
    public static String getCurrentTime() {
        return String.valueOf(currentTimeSeconds());
    }

    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName may be null and is turned into "". The catch below also returns "" when
            // the package lookup fails.
            return version == null ? "" : version;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @SuppressWarnings("deprecation")
    public static String getImei(Context context) {
        try {
            // getDeviceId throws SecurityException without phone-state permission, and that case
            // ends in the catch and returns "".
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    public static String getMac(Context context) {
        try {
            // A missing Wi-Fi service, missing permission or null connection info all end in the
            // catch and yield "".
            String mac = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }

    /** The first IPv4 address of the device that isn't a loopback one, or "". */
    public static String getIpAddress(Context context) {
        try {
            // Interfaces and addresses are walked in enumeration order, and the first match wins.
            // IPv6 addresses are skipped. If no interface list is available, the exception is
            // logged and "" is returned.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            logError("CommonUtils", "getIpAddress exception: " + e.toString());
        }
        return "";
    }

    public static String getPageName(Context context) {
        // This gives the fully qualified class name of the context, for example an Activity
        // subclass.
        return context.getClass().getName();
    }

    /** The network operator, sent as "sp" with mobile network stats. */
    public static String getReportExtra(Context context) {
        try {
            String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
            return operator == null ? "" : operator;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isMobileNetType(String type) {
        // The check ignores case, so "4g" matches, while "WIFI" and null do not.
        return "2G".equalsIgnoreCase(type) || "3G".equalsIgnoreCase(type) || "4G".equalsIgnoreCase(type);
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnected(Context context) {
        try {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // With no active network, info is null and the result is false.
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void logDebug(String tag, String msg) {
        // Debug lines are dropped unless DEBUG is set. logError and logException below always log.
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void logInfo(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, msg);
        }
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logException(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
