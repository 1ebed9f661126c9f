/*
 * Plain holder of device and app details whose public fields callers fill directly; JsonHelper
 * serializes it for storage. The nested Location holds latitude and longitude as strings. The
 * equals overload decides whether saved details still match the current ones.
 */
package com.dortefen.wmdalite.datastruct.bean;

import android.text.TextUtils;

import com.dortefen.wmdalite.CommonUtils;

public class DeviceInfo {
    public String brand; // 手机品牌（厂商）

    public String imei; // 手机imei

    public String mac; // Mac地址

    public String appver; // 当前app版本号

    public String devtmodel; // 手机型号

    public String osver; // 操作系统版本

    public String pn; // 应用包名

    public Location location; // 位置信息

    public String ip; // IP

    public DeviceInfo() {
        super();
    }

    public DeviceInfo(String brand, String imei, String mac, String appver,
                      String devtmodel, String osver, String pn, Location location, String ip) {
        super();
        this.brand = brand;
        this.imei = imei;
        this.mac = mac;
        this.appver = appver;
        this.devtmodel = devtmodel;
        this.osver = osver;
        this.pn = pn;
        this.location = location;
        this.ip = ip;
    }

    public static class Location {
        public String lat;

        public String lon;

        public Location() {
            super();
        }

        public Location(String lat, String lon) {
            super();
            this.lat = lat;
            this.lon = lon;
        }

    }

    @Override
    public String toString() {
        String result = "brand:" + brand
                + " IMEI:" + imei + " MAC:" + mac + " appVersion:" + appver
                + " devModel:" + devtmodel + " osVersion:" + osver + " pn:"
                + pn + " ip:" + ip;
        // The location part is appended only when a Location object is set, even if its lat and
        // lon are null.
        if (location != null) {
            result = result + " lat:" + location.lat + " lon:" + location.lon;
        }

        return result;
    }

    /**
     * Overloads rather than overrides Object.equals, so it applies only where the argument's
     * static type is DeviceInfo. It returns false whenever this object's brand, appver, devtmodel
     * or osver is null. All comparisons ignore case. A null imei or mac on this side matches
     * anything, while an empty string must match exactly. A null or empty pn here requires the
     * other pn to be null, so pn "" against pn "" gives false.
     */
    public boolean equals(DeviceInfo deviceInfo) {
        boolean result = false;
        if ((brand == null || appver == null || devtmodel == null || osver == null)) {
            CommonUtils.logDebug("DeviceInfo", "some is null ");
            return false;
        }

        if ((mac != null && !mac.equalsIgnoreCase(deviceInfo.mac))
                || (imei != null && !imei.equalsIgnoreCase(deviceInfo.imei))) {
            return false;
        } else if (brand.equalsIgnoreCase(deviceInfo.brand)
                && (TextUtils.isEmpty(imei) || imei.equalsIgnoreCase(deviceInfo.imei))
                && (TextUtils.isEmpty(mac) || mac.equalsIgnoreCase(deviceInfo.mac))
                && appver.equalsIgnoreCase(deviceInfo.appver)
                && devtmodel.equalsIgnoreCase(deviceInfo.devtmodel) && osver.equalsIgnoreCase(deviceInfo.osver)
                && ((TextUtils.isEmpty(pn) ? deviceInfo.pn == null : pn.equalsIgnoreCase(deviceInfo.pn)))) {
            result = true;
        }

        return result;
    }

}
