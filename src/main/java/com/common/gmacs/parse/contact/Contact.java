/*
 * Holds one chat contact and converts it to and from the protobuf ContactInfo message.
 * buildContact and buildContacts create instances and fill them through parseFromSDKContact, which
 * also parses the remark JSON into the contact's Remark; buildSDKContact goes the other way
 * through putIntoSDKContact. The display and sort helpers prefer a non-blank remark over the
 * user's own name or spelling, and getFirstLetter builds on getSpellToCompare to give an A–Z index
 * letter or "#".
 */
package com.common.gmacs.parse.contact;

import android.text.TextUtils;

import com.xxganji.gmacs.proto.CommonPB;

import java.util.ArrayList;
import java.util.List;

public class Contact implements ParseWrappContact {
    private boolean isContact;
    private String userId;
    private String userName;
    private String avatar;
    private int gender;
    private String nameSpell;
    private boolean star;
    private boolean attention;
    /**
     * Created up front so the name and spelling helpers can read remark fields without a null
     * check; parseFromSDKContact refills this same object, and an empty remark string leaves
     * earlier values in place.
     */
    public Remark remark = new Remark();
    private int userType;
    private int userSource;
    private String deviceId;
    private String businessSource;
    private String customInfo;
    private int lastUpdateTime;
    private int status;


    public boolean isContact() {
        return isContact;
    }

    public void setIsContact(boolean isContact) {
        this.isContact = isContact;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNameSpell() {
        return nameSpell;
    }

    public void setNameSpell(String nameSpell) {
        this.nameSpell = nameSpell;
    }

    public boolean isStar() {
        return star;
    }

    public void setStar(boolean star) {
        this.star = star;
    }

    public boolean isAttention() {
        return attention;
    }

    public void setAttention(boolean attention) {
        this.attention = attention;
    }


    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public int getUserSource() {
        return userSource;
    }

    public void setUserSource(int userSource) {
        this.userSource = userSource;
    }

    public String getBusinessSource() {
        return businessSource;
    }

    public void setBusinessSource(String businessSource) {
        this.businessSource = businessSource;
    }

    public String getCustomInfo() {
        return customInfo;
    }

    public void setCustomInfo(String customInfo) {
        this.customInfo = customInfo;
    }

    public int getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(int lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }


    /**
     * @description: 所展示的昵称
     */
    public String getNameToShow() {
        // Blank means null, empty or whitespace only. Example: remark_name "  " and userName "Li"
        // give "Li"; if both are blank the result is userId, which may itself be null.
        if (remark.remark_name != null && !TextUtils.isEmpty(remark.remark_name.trim())) {
            return remark.remark_name;
        } else if (userName != null && !TextUtils.isEmpty(userName.trim())) {
            return userName;
        } else {
            return userId;
        }
    }

    /**
     * 获取排序需要的字段
     */
    public String getSpellToCompare() {
        String str;
        // The remark spelling is used only when both the remark name and its spelling are
        // non-blank, so a spelling with no remark name is ignored; nameSpell only has to be
        // non-empty, and "#" is the last resort, so the result is never null or empty.
        if (remark.remark_name != null && !TextUtils.isEmpty(remark.remark_name.trim()) && remark.remark_spell != null && !TextUtils.isEmpty(remark.remark_spell.trim())) {
            str = remark.remark_spell;
        } else {
            if (nameSpell != null && !TextUtils.isEmpty(nameSpell)) {
                str = nameSpell;
            } else {
                str = "#";
            }
        }
        return str;
    }

    public String getFirstLetter() {
        String compareString = getSpellToCompare();
        // charAt(0) has a character to read because getSpellToCompare never returns an empty
        // string. Example: "zhang" gives "Z", "Wang" gives "W", and "3d" or a non-ASCII first
        // letter gives "#".
        char ch = compareString.charAt(0);
        if ('a' <= ch && ch <= 'z') {//小写字母
            return compareString.substring(0, 1).toUpperCase();
        } else if ('A' <= ch && ch <= 'Z') {//大写字母
            return compareString.substring(0, 1);
        }
        return "#";
    }

    @Override
    public void parseFromSDKContact(CommonPB.ContactInfo contactInfo) {
        // Every user field comes through getUserInfo(); the remark arrives as a JSON string and is
        // parsed into the existing Remark rather than a new one.
        userId = contactInfo.getUserInfo().getUserId();
        userName = contactInfo.getUserInfo().getUserName();
        avatar = contactInfo.getUserInfo().getAvatar();
        nameSpell = contactInfo.getUserInfo().getNameSpell();
        star = contactInfo.getIsStar();
        attention = contactInfo.getIsStar();
        userType = contactInfo.getUserInfo().getUserType();
        userSource = contactInfo.getUserInfo().getUserSource();
        isContact = contactInfo.getIsContact();
        gender = contactInfo.getUserInfo().getGender();
        deviceId = contactInfo.getUserInfo().getDeviceId();
        parseRemark(contactInfo.getRemark());
    }

    private void parseRemark(String remarkJson) {
        remark.parseFromJsonString(remarkJson);
    }

    @Override
    public void putIntoSDKContact(CommonPB.ContactInfo.Builder builder) {
        // Writes the star flag, the user-info fields set below and isContact; the remark goes out
        // as JSON built by Remark.getRemark, which also turns null remark fields into empty
        // strings.
        builder.setIsStar(star);
        builder.getUserInfoBuilder().setUserName(userName);
        builder.getUserInfoBuilder().setUserId(userId);
        builder.getUserInfoBuilder().setAvatar(avatar);
        builder.getUserInfoBuilder().setUserSource(userSource);
        if (remark != null) {
            builder.setRemark(remark.getRemark());
        }
        builder.getUserInfoBuilder().setGender(gender);
        builder.setIsContact(isContact);
    }

    /**
     * Null list gives null; otherwise one entry per input in the same order, and a null element
     * yields a null entry because buildContact returns null for it.
     */
    public static List<Contact> buildContacts(List<CommonPB.ContactInfo> contactInfos) {
        List<Contact> contacts = null;
        if (contactInfos == null) {
            return contacts;
        }
        contacts = new ArrayList<>();
        for (CommonPB.ContactInfo contactInfo : contactInfos) {
            contacts.add(buildContact(contactInfo));
        }
        return contacts;
    }

    public static Contact buildContact(CommonPB.ContactInfo contactInfo) {
        Contact contact = null;
        if (contactInfo == null) {
            return contact;
        }
        contact = new Contact();
        contact.parseFromSDKContact(contactInfo);
        return contact;
    }

    /**
     * Null gives null; otherwise a fresh builder is filled by putIntoSDKContact and built.
     */
    public static CommonPB.ContactInfo buildSDKContact(Contact contact) {
        CommonPB.ContactInfo contactInfo = null;
        if (contact == null) {
            return contactInfo;
        }
        CommonPB.ContactInfo.Builder builder = CommonPB.ContactInfo.newBuilder();
        contact.putIntoSDKContact(builder);
        contactInfo = builder.build();
        return contactInfo;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when this contact has a non-empty userId matching the other's and both share
        // the same userSource; a contact with an empty userId equals nothing, not even itself.
        return obj instanceof Contact && !TextUtils.isEmpty(userId) && userId.equals(((Contact) obj).getUserId())
                && userSource == ((Contact) obj).getUserSource();
    }

    public String getDeviceId() {
        return deviceId;
    }
}
