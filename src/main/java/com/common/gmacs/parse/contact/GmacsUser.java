/*
 * Single shared holder for the logged-in account's identity and tokens, mirrored into
 * GmacsConfig.ClientConfig. Each setter updates the in-memory field and stores the value under a
 * key prefixed with the class's simple name; each getter returns the in-memory value unless it is
 * empty or at its sentinel, and then reads the stored one. init writes every value in one call,
 * starting with a fresh timestamp.
 */
package com.common.gmacs.parse.contact;

import android.text.TextUtils;

import com.common.gmacs.utils.GmacsConfig;

/**
 * GmacsUser是登录用户的账号信息
 */
public class GmacsUser {

    private GmacsUser() {
    }

    /**
     * Holder class defers creating the instance until getInstance first runs; JVM class
     * initialization makes that creation happen once.
     */
    private static class LazyHolder {
        private static final GmacsUser INSTANCE = new GmacsUser();
    }

    public static GmacsUser getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Keys come out like "GmacsUser_user_id_key"; changing the prefix or a suffix means values
     * stored under the old keys are no longer found.
     */
    private final String BASE_KEY = GmacsUser.class.getSimpleName() + "_";
    private final String TIMESTAMP_KEY = BASE_KEY + "time_stamp_key";
    private final String USER_ID_KEY = BASE_KEY + "user_id_key";
    private final String TOKEN_KEY = BASE_KEY + "token_key";
    private final String IM_TOKEN_KEY = BASE_KEY + "im_token_key";
    private final String DEVICE_ID_KEY = BASE_KEY + "device_id_key";
    private final String SOURCE_KEY = BASE_KEY + "source_key";
    private final String CITY_ID_KEY = BASE_KEY + "city_id_key";

    private long timeStamp = 0;
    private String userId;
    private String token;
    private String imToken;
    private String deviceId;

    /**
     * -1 marks source as not set in memory, so getSource then reads the stored value, defaulting
     * to 0.
     */
    private int source = -1;
    private int cityId;

    public long getTimeStamp() {
        // While the field holds 0 the stored timestamp is used, and when none is stored the
        // current time is returned without being saved.
        if (timeStamp == 0) {
            return (Long) GmacsConfig.ClientConfig.getParam(TIMESTAMP_KEY, System.currentTimeMillis());
        }
        return timeStamp;
    }

    public String getUserId() {
        if (TextUtils.isEmpty(userId)) {
            return (String) GmacsConfig.ClientConfig.getParam(USER_ID_KEY, "");
        }
        return userId;
    }

    public String getToken() {
        if (TextUtils.isEmpty(token)) {
            return (String) GmacsConfig.ClientConfig.getParam(TOKEN_KEY, "");
        }
        return token;
    }

    public String getIMToken() {
        if (TextUtils.isEmpty(imToken)) {
            return (String) GmacsConfig.ClientConfig.getParam(IM_TOKEN_KEY, "");
        }
        return imToken;
    }

    public int getSource() {
        if (source == -1) {
            return (Integer) GmacsConfig.ClientConfig.getParam(SOURCE_KEY, 0);
        }
        return source;
    }

    /**
     * Stores the current time in config only; the in-memory timeStamp is not changed.
     */
    public void setTimeStamp() {
        GmacsConfig.ClientConfig.setParam(TIMESTAMP_KEY, System.currentTimeMillis());
    }

    /**
     * Always read from config, so the cityId field does not affect the result.
     */
    public int getCityId() {
        return (Integer) GmacsConfig.ClientConfig.getParam(CITY_ID_KEY, 0);
    }

    public String getDeviceId() {
        if (TextUtils.isEmpty(deviceId)) {
            return (String) GmacsConfig.ClientConfig.getParam(DEVICE_ID_KEY, "");
        }
        return deviceId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
        GmacsConfig.ClientConfig.setParam(CITY_ID_KEY, cityId);
    }

    public void setUserId(String userId) {
        this.userId = userId;
        GmacsConfig.ClientConfig.setParam(USER_ID_KEY, userId);
    }

    public void setToken(String token) {
        this.token = token;
        GmacsConfig.ClientConfig.setParam(TOKEN_KEY, token);
    }

    public void setIMToken(String imToken) {
        this.imToken = imToken;
        GmacsConfig.ClientConfig.setParam(IM_TOKEN_KEY, imToken);
    }

    public void setSource(int source) {
        this.source = source;
        GmacsConfig.ClientConfig.setParam(SOURCE_KEY, source);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        GmacsConfig.ClientConfig.setParam(DEVICE_ID_KEY, deviceId);
    }

    /**
     * Timestamp goes first, then each value through its setter, so memory and config hold the same
     * values after the call.
     */
    public void init(String userId, String token, int source, String deviceId, String imToken, int cityId) {
        setTimeStamp();
        setUserId(userId);
        setDeviceId(deviceId);
        setToken(token);
        setIMToken(imToken);
        setSource(source);
        setCityId(cityId);
    }
}
