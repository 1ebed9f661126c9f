/*
 * Holds a user's or a group's profile and converts it between JSON strings, rows of the user-info
 * content provider, Talk and Contact objects, and Parcels. The two JSON parsers that take an
 * expected id and source return the cached database row through getUserInfoFromDBCache in three
 * cases: the JSON is empty, it fails to parse, or it names a different id or source. The caller
 * therefore gets either the fresh JSON data or the cached row, which may be null. Group data
 * reuses the same fields: group_id goes into userId, group_source into userSource, group_name into
 * userName and group_type into userType.
 */
package com.common.gmacs.parse.message;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.common.gmacs.parse.contact.Contact;
import com.common.gmacs.parse.talk.Talk;
import com.common.gmacs.provider.GmacsProviderManager;
import com.common.gmacs.provider.UserInfoDB;
import com.common.gmacs.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gmacs用户信息
 */
public class GmacsUserInfo implements Parcelable {

    /**
     * Together with userSource this is the key that getUserInfoFromDBCache queries on and that the
     * JSON parsers check incoming data against; for a group it holds the group id.
     */
    public String userId;      // 用户id
    public String userName;    // 用户名字
    public String avatar;      // 用户头像
    public int userSource;     // 用户来源
    /**
     * For a group this holds group_type rather than a user's type.
     */
    public int userType;       // 聊天用户的身份信息

    public int gender;         // 用户性别
    public String nickName;    // 用户昵称
    public int level;          // 用户等级标示

    /**
     * Builds the expected user's profile from JSON and falls back to the local cache when the JSON
     * cannot be used. For example, if the caller asks for id "u1" with source 2 but the JSON
     * carries user_source 3, the JSON is discarded and the cached row is returned, or null if no
     * row exists. Absent string keys become "" and absent int keys become 0.
     */
    public static GmacsUserInfo parseFromUserJsonToModel(String userId, int userSource, String jsonUserInfo) {
        if (TextUtils.isEmpty(jsonUserInfo)) {
            return getUserInfoFromDBCache(userId, userSource);
        }
        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(jsonUserInfo);
        } catch (Exception e) {
            // A parse failure is swallowed here; the null object then reaches the cache fallback
            // at the end of the method.
            jsonObject = null;
        }

        if (null != jsonObject) {
            GmacsUserInfo gmacsUserInfo = new GmacsUserInfo();
            gmacsUserInfo.userId = jsonObject.optString("user_id", "");
            gmacsUserInfo.userSource = jsonObject.optInt("user_source", 0);
            // A missing user_id reads as "", so it never matches a non-empty requested id and the
            // method falls back to the cache.
            if (!userId.equals(gmacsUserInfo.userId) || gmacsUserInfo.userSource != userSource) {
                return getUserInfoFromDBCache(userId, userSource);
            }
            gmacsUserInfo.userName = jsonObject.optString("user_name", "");
            gmacsUserInfo.userType = jsonObject.optInt("user_type", 0);
            gmacsUserInfo.gender = jsonObject.optInt("gender", 0);
            gmacsUserInfo.nickName = jsonObject.optString("nick_name", "");
            gmacsUserInfo.avatar = jsonObject.optString("avatar", "");
            gmacsUserInfo.level = jsonObject.optInt("level", 0);
            return gmacsUserInfo;
        }

        return getUserInfoFromDBCache(userId, userSource);
    }

    /**
     * 解析用户信息json，解析失败返回null
     */
    public static GmacsUserInfo parseUserInfo(String jsonUserInfo) {
        JSONObject jsonObject = null;

        try {
            // Any exception, whether from malformed text or anything else, leaves jsonObject null.
            jsonObject = new JSONObject(jsonUserInfo);
        } catch (Exception e) {
            // ignore
        }

        if (null != jsonObject) {
            GmacsUserInfo gmacsUserInfo = new GmacsUserInfo();
            gmacsUserInfo.userId = jsonObject.optString("user_id", "");
            gmacsUserInfo.userSource = jsonObject.optInt("user_source", 0);
            gmacsUserInfo.userName = jsonObject.optString("user_name", "");
            gmacsUserInfo.userType = jsonObject.optInt("user_type", 0);
            gmacsUserInfo.gender = jsonObject.optInt("gender", 0);
            gmacsUserInfo.nickName = jsonObject.optString("nick_name", "");
            gmacsUserInfo.avatar = jsonObject.optString("avatar", "");
            gmacsUserInfo.level = jsonObject.optInt("level", 0);
            return gmacsUserInfo;
        }

        return null;
    }

    /**
     * Works the same way as parseFromUserJsonToModel but reads group_* keys into the shared
     * fields. Group JSON fills neither gender nor nickName, so they stay 0 and null. Every
     * fallback goes to the same cache lookup used for users.
     */
    public static GmacsUserInfo parseFromGroupJsonToModel(String groupId, int groupSource, String jsonGroupInfo) {
        if (TextUtils.isEmpty(jsonGroupInfo)) {
            return getUserInfoFromDBCache(groupId, groupSource);
        }
        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(jsonGroupInfo);
        } catch (Exception e) {
            jsonObject = null;
        }

        if (null != jsonObject) {
            GmacsUserInfo gmacsUserInfo = new GmacsUserInfo();
            gmacsUserInfo.userId = jsonObject.optString("group_id", "");
            gmacsUserInfo.userSource = jsonObject.optInt("group_source", 0);
            // The group id and source must both match what the caller asked for; otherwise the
            // cached row wins over the JSON.
            if (!groupId.equals(gmacsUserInfo.userId) || gmacsUserInfo.userSource != groupSource) {
                return getUserInfoFromDBCache(groupId, groupSource);
            }
            gmacsUserInfo.userName = jsonObject.optString("group_name", "");
            gmacsUserInfo.userType = jsonObject.optInt("group_type", 0);
            gmacsUserInfo.avatar = jsonObject.optString("avatar", "");
            gmacsUserInfo.level = jsonObject.optInt("level", 0);
            return gmacsUserInfo;
        }

        return getUserInfoFromDBCache(groupId, groupSource);
    }

    /**
     * Writes the same key names that parseFromUserJsonToModel and parseUserInfo read, so all eight
     * fields survive a round trip. A JSONException is only logged, and the keys put before it are
     * still returned.
     */
    public String parseFromUserModelToJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("user_id", StringUtil.replaceNull(userId));
            jsonObject.put("user_name", StringUtil.replaceNull(userName));
            jsonObject.put("avatar", StringUtil.replaceNull(avatar));
            jsonObject.put("user_source", userSource);
            jsonObject.put("user_type", userType);
            jsonObject.put("gender", gender);
            jsonObject.put("nick_name", StringUtil.replaceNull(nickName));
            jsonObject.put("level", level);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Writes the group key names that parseFromGroupJsonToModel reads. gender and nickName are
     * left out, matching that parser, which never reads them.
     */
    public String parseFromGroupModelToJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("group_id", StringUtil.replaceNull(userId));
            jsonObject.put("group_name", StringUtil.replaceNull(userName));
            jsonObject.put("avatar", StringUtil.replaceNull(avatar));
            jsonObject.put("group_source", userSource);
            jsonObject.put("group_type", userType);
            jsonObject.put("level", level);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * 从UserInfo数据库中查询对应用户
     *
     * @param userId     查询id
     * @param userSource 查询source
     * @return 返回查询到的用户，未查到则为null
     */
    public static GmacsUserInfo getUserInfoFromDBCache(String userId, int userSource) {
        GmacsUserInfo gmacsUserInfo = null;
        Cursor cursor = null;
        try {
            cursor = GmacsProviderManager.getInstance().query(UserInfoDB.CONTENT_URI, null, "user_id=? AND user_source=?", new String[]{userId, String.valueOf(userSource)}, null);
            if (null != cursor && cursor.moveToFirst()) {
                gmacsUserInfo = new GmacsUserInfo();
                gmacsUserInfo.userId = userId;
                gmacsUserInfo.userSource = userSource;
                gmacsUserInfo.userName = cursor.getString(cursor.getColumnIndex("user_name"));
                gmacsUserInfo.userType = cursor.getInt(cursor.getColumnIndex("user_type"));
                gmacsUserInfo.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
                gmacsUserInfo.level = cursor.getInt(cursor.getColumnIndex("level"));
                gmacsUserInfo.gender = cursor.getInt(cursor.getColumnIndex("gender"));
                gmacsUserInfo.nickName = cursor.getString(cursor.getColumnIndex("nick_name"));
            }
        } catch (Exception e) {
            // ignore
        } finally {
            // The finally block closes the cursor on every path, including the swallowed-exception
            // path.
            if (null != cursor) {
                cursor.close();
            }
        }
        return gmacsUserInfo;
    }

    /**
     * Copies the other party of a Talk; nickName and level are not set, so they stay null and 0.
     */
    public static GmacsUserInfo getUserInfoFromTalk(Talk talk) {
        if (null == talk) {
            return null;
        }
        GmacsUserInfo userInfo = new GmacsUserInfo();
        userInfo.userId = talk.mTalkOtherUserId;
        userInfo.userSource = talk.mTalkOtherUserSource;
        userInfo.userName = talk.mTalkOtherUserName;
        userInfo.userType = talk.mTalkOtherUserType;
        userInfo.avatar = talk.mTalkOtherUserAvatar;
        userInfo.gender = talk.mTalkOtherGender;
        return userInfo;
    }

    /**
     * Copies the same six fields from a Contact as getUserInfoFromTalk does from a Talk; nickName
     * and level stay null and 0.
     */
    public static GmacsUserInfo getUserInfoFromContact(Contact contact) {
        if (null == contact) {
            return null;
        }
        GmacsUserInfo userInfo = new GmacsUserInfo();
        userInfo.userId = contact.getUserId();
        userInfo.userSource = contact.getUserSource();
        userInfo.userName = contact.getUserName();
        userInfo.userType = contact.getUserType();
        userInfo.avatar = contact.getAvatar();
        userInfo.gender = contact.getGender();
        return userInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeString(this.userName);
        dest.writeString(this.avatar);
        dest.writeInt(this.userSource);
        dest.writeInt(this.userType);
        dest.writeInt(this.gender);
        dest.writeString(this.nickName);
        dest.writeInt(this.level);
    }

    public GmacsUserInfo(Parcel in) {
        this.userId = in.readString();
        this.userName = in.readString();
        this.avatar = in.readString();
        this.userSource = in.readInt();
        this.userType = in.readInt();
        this.gender = in.readInt();
        this.nickName = in.readString();
        this.level = in.readInt();
    }

    /**
     * Used by the factory methods, which then fill only the fields they know; the rest keep null
     * or 0.
     */
    public GmacsUserInfo() {
    }

    @Override
    public String toString() {
        return "GmacsUserInfo{" +
            "userId=" + userId +
            ", userName=" + userName +
            ", avatar=" + avatar +
            ", userSource=" + userSource +
            ", userType=" + userType +
            ", gender=" + gender +
            ", nickName=" + nickName +
            ", level=" + level +
            '}';
    }

    /**
     * Parcelable requires this CREATOR to rebuild instances, including the nested read in
     * MessageUserInfo.
     */
    public static final Parcelable.Creator<GmacsUserInfo> CREATOR = new Parcelable.Creator<GmacsUserInfo>() {
        @Override
        public GmacsUserInfo createFromParcel(Parcel source) {
            return new GmacsUserInfo(source);
        }

        @Override
        public GmacsUserInfo[] newArray(int size) {
            return new GmacsUserInfo[size];
        }
    };
}
