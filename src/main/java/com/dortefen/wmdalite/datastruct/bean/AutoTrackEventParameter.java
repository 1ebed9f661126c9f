/*
 * Request parameter that adds the app version, the automatic tracking configuration's app version
 * and version number, and the OS name to the version and app id from VersionInfo. The constructor
 * fixes os to "android", and only setOs changes it.
 */
package com.dortefen.wmdalite.datastruct.bean;

public class AutoTrackEventParameter extends VersionInfo {
    private String appversion;
    //当前配置对应的appversion
    private String config_appversion;
    //操作系统名称，例如ios
    private String os;
    //当前配置的版本，例如1
    private int config_version;

    /**
     * app_version is stored in appversion, and config_appversion and config_version are stored
     * under their own names.
     */
    public AutoTrackEventParameter(int version, String appid, String app_version, String config_appversion, int config_version) {
        super(version, appid);
        this.appversion = app_version;
        this.config_appversion = config_appversion;
        this.os = "android";
        this.config_version = config_version;
    }

    public void setConfig_appversion(String config_appversion) {
        this.config_appversion = config_appversion;
    }

    public String getConfig_appversion() {
        return this.config_appversion;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOs() {
        return this.os;
    }

    public void setConfig_version(int config_version) {
        this.config_version = config_version;
    }

    public int getConfig_version() {
        return this.config_version;
    }

    @Override
    public String toString() {
        // The text is labelled "appversion" but shows config_appversion. It leaves out the
        // appversion field and both VersionInfo fields.
        return " appversion:" + config_appversion + " os:" + os + " config_version:" + config_version;
    }

    public void setAppversion(String appversion) {
        this.appversion = appversion;
    }
    public String getAppversion() {
        return this.appversion;
    }
}
