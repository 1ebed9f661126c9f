/*
 * Two-way mapping contract between an app contact and protobuf ContactInfo.
 */
package com.common.gmacs.parse.contact;

import com.xxganji.gmacs.proto.CommonPB;

public interface ParseWrappContact {
    void parseFromSDKContact(CommonPB.ContactInfo sdkContact);
    void putIntoSDKContact(CommonPB.ContactInfo.Builder builder);
}
