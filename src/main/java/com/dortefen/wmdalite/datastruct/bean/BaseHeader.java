/*
 * Header that adds the app key to the version and app id kept by VersionInfo.
 */
package com.dortefen.wmdalite.datastruct.bean;

public class BaseHeader extends VersionInfo {
    public String appkey;

    public BaseHeader(int version, String appid, String appkey) {
        super(version, appid);
        this.appkey = appkey;
    }
}
