/*
 * Base pair of a version number and an app id. Its equals overload never matches when the argument
 * is null, or when this side has version 0 or an empty app id; otherwise both fields must be
 * equal.
 */
package com.dortefen.wmdalite.datastruct.bean;

import android.text.TextUtils;

public class VersionInfo {
    public int version;

    public String appid;

    public VersionInfo(int version, String id){
        this.version = version;
        appid = id;
    }

    public boolean equals(VersionInfo info){
        if(info == null || version == 0 || TextUtils.isEmpty(appid)){
            return false;
        }
        return version == info.version && appid.equals(info.appid);
    }
}
