package com.dortefen.wmdalite.datastruct.bean;

/**
 * Body of the device id request.
 */
public class DeviceIDParameter extends VersionInfo {
    /**
     * The device details sent to get a device id.
     */
    public DeviceInfo info;

    public DeviceIDParameter(int version, String appid, DeviceInfo info) {
        super(version, appid);
        this.info = info;
    }
}
