/*
 * Holds a public contact's id, name, name spelling, avatar, type and source, read from and written
 * back to a CommonPB.UserInfo. The static builders turn one UserInfo, or a list of them, into
 * instances through parseFromSDKPublicContact.
 */
package com.common.gmacs.parse.pubcontact;

import com.xxganji.gmacs.proto.CommonPB;

import java.util.ArrayList;
import java.util.List;

public class PublicContactInfo implements ParseWrappPublicContact {
    private String user_id; // 用户ID
    private int user_source; // 用户体系
    private int user_type; // 用户类别
    private String name_spell; // 名称拼音
    private String user_name; // 用户名称
    private String avatar; // 头像地址

    public PublicContactInfo() {
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public int getUser_source() {
        return user_source;
    }

    public void setUser_source(int user_source) {
        this.user_source = user_source;
    }

    public int getUser_type() {
        return user_type;
    }

    public void setUser_type(int user_type) {
        this.user_type = user_type;
    }

    public String getName_spell() {
        return name_spell;
    }

    public void setName_spell(String name_spell) {
        this.name_spell = name_spell;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Copies all six fields, overwriting any earlier values; the argument must be non-null.
     */
    @Override
    public void parseFromSDKPublicContact(CommonPB.UserInfo publicContact) {
        user_id = publicContact.getUserId();
        avatar = publicContact.getAvatar();
        user_name = publicContact.getUserName();
        name_spell = publicContact.getNameSpell();
        user_type = publicContact.getUserType();
        user_source = publicContact.getUserSource();
    }

    @Override
    public void putIntoSDKPublicContact(CommonPB.UserInfo.Builder publicContact) {
        CommonPB.UserInfo.Builder builder = publicContact != null ? publicContact : CommonPB.UserInfo.newBuilder();
        // The string fields must be non-null here, because generated protobuf setters reject null,
        // and a freshly constructed instance has all of them null.
        builder.setUserId(user_id);
        builder.setAvatar(avatar);
        builder.setUserName(user_name);
        builder.setNameSpell(name_spell);
        builder.setUserType(user_type);
        builder.setUserSource(user_source);
    }


    /**
     * A null list gives null. Elements are mapped in order, and a null element becomes a null
     * entry.
     */
    public static List<PublicContactInfo> buildPublicContacts(List<CommonPB.UserInfo> userInfos) {
        if (userInfos == null) {
            return null;
        }
        List<PublicContactInfo> result = new ArrayList<>();
        for (CommonPB.UserInfo info : userInfos) {
            result.add(buildPublicContact(info));
        }
        return result;
    }

    /**
     * A null input yields null rather than an empty contact.
     */
    public static PublicContactInfo buildPublicContact(CommonPB.UserInfo userInfo) {
        if (userInfo == null) {
            return null;
        }
        PublicContactInfo result = new PublicContactInfo();
        result.parseFromSDKPublicContact(userInfo);
        return result;
    }
}
