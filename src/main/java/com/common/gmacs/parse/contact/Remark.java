/*
 * Holds the remark a user set on a contact, carried as a JSON string in ContactInfo and as a
 * Parcelable between Android components. parseFromJsonString fills the fields from that JSON,
 * getRemark builds it back, and writeToParcel with the private Parcel constructor copy the same
 * seven fields in one fixed order.
 */
package com.common.gmacs.parse.contact;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.common.gmacs.utils.GLog;

import org.json.JSONException;
import org.json.JSONObject;

public class Remark implements Parcelable {
    private static final String TAG = Remark.class.getSimpleName();

    public int business_source;// 企业来源
    public String remark_name;// 企业备注名
    public String remark_spell;// 企业备注（拼音）
    public String remark_telephone;// 企业备注（电话）
    public String remark_info;// 企业备注（详情）
    public String description;// 企业描述（详情）
    public String nick_name;// 用户昵称
    /**
     * Set only by parseFromJsonString, to the exact input; getRemark builds a new string from the
     * fields instead of returning this, and the parcel does not carry it.
     */
    public String remark; // 原始备注JSON字符串

    public void parseFromJsonString(String remarkJson) {
        // Null or empty input returns at once and leaves every field unchanged.
        if (TextUtils.isEmpty(remarkJson)) {
            return;
        }
        // The raw string is kept even if it then fails to parse, in which case the other fields
        // keep their earlier values.
        remark = remarkJson;
        JSONObject json = null;
        try {
            json = new JSONObject(remarkJson);
        } catch (Exception e) {
            GLog.e(TAG, "remark error:" + remarkJson);
            json = null;
        }
        if (json == null) {
            return;
        }
        // Missing keys become 0 or "", never null; only name and spelling are trimmed, so " Li "
        // is stored as "Li".
        business_source = json.optInt("business_source", 0);
        remark_name = json.optString("remark_name", "").trim();
        remark_spell = json.optString("remark_spell", "").trim();
        remark_telephone = json.optString("remark_telephone", "");
        remark_info = json.optString("remark_info", "");
        description = json.optString("description", "");
        nick_name = json.optString("nick_name", "");
    }

    public String getRemark() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Nulls are replaced by "" on the fields themselves, so calling this changes the
            // object; business_source is written unchanged.
            remark_name = TextUtils.isEmpty(remark_name) ? "" : remark_name;
            remark_spell = TextUtils.isEmpty(remark_spell) ? "" : remark_spell;
            remark_telephone = TextUtils.isEmpty(remark_telephone) ? "" : remark_telephone;
            remark_info = TextUtils.isEmpty(remark_info) ? "" : remark_info;
            description = TextUtils.isEmpty(description) ? "" : description;
            nick_name = TextUtils.isEmpty(nick_name) ? "" : nick_name;
            jsonObject.put("business_source", business_source);
            jsonObject.put("remark_name", remark_name);
            jsonObject.put("remark_spell", remark_spell);
            jsonObject.put("remark_telephone", remark_telephone);
            jsonObject.put("remark_info", remark_info);
            jsonObject.put("description", description);
            jsonObject.put("nick_name", nick_name);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    private int getBytesLength(String msg) {
        return msg.getBytes().length;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in Remark(Parcel): one int, then six strings.
        dest.writeInt(business_source);
        dest.writeString(remark_name);
        dest.writeString(remark_spell);
        dest.writeString(remark_telephone);
        dest.writeString(remark_info);
        dest.writeString(description);
        dest.writeString(nick_name);
    }

    public static final Parcelable.Creator<Remark> CREATOR = new Parcelable.Creator<Remark>() {
        public Remark createFromParcel(Parcel in) {
            return new Remark(in);
        }

        public Remark[] newArray(int size) {
            return new Remark[size];
        }
    };

    public Remark() {
    }

    private Remark(Parcel in) {
        this.business_source = in.readInt();
        this.remark_name = in.readString();
        this.remark_spell = in.readString();
        this.remark_telephone = in.readString();
        this.remark_info = in.readString();
        this.description = in.readString();
        this.nick_name = in.readString();
    }

}
