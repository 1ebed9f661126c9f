/*
 * Parses a user's online status, and the client types currently online, from a server JSON object
 * into a plain read-only holder.
 */
package com.common.gmacs.parse.contact;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User在线状态信息
 */

public class UserOnlineInfo {

    boolean isOnline; // 是否在线
    List<String> clientTypeList; // 所有在线端

    public boolean isOnline() {
        return isOnline;
    }

    public List<String> getClientTypeList() {
        return clientTypeList;
    }

    public static UserOnlineInfo parseFromJson(JSONObject json) {
        UserOnlineInfo userOnlineInfo = null;
        if (json != null) {
            userOnlineInfo = new UserOnlineInfo();
            // Only the integer 1 counts as online; a missing key or any other value gives false.
            userOnlineInfo.isOnline = json.optInt("is_online") == 1;
            JSONArray array = json.optJSONArray("client_type");
            // clientTypeList stays null when client_type is absent or not an array, and is an
            // empty list for an empty array; each item is added through optString.
            if (array != null) {
                userOnlineInfo.clientTypeList = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    userOnlineInfo.clientTypeList.add(array.optString(i));
                }
            }
        }
        return userOnlineInfo;
    }

    @Override
    public String toString() {
        return "UserOnlineInfo{" +
                "isOnline=" + isOnline +
                ", clientTypeList=" + clientTypeList +
                '}';
    }
}
