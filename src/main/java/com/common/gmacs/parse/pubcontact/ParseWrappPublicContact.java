/*
 * Contract for copying a public contact from and into a protocol UserInfo message.
 */
package com.common.gmacs.parse.pubcontact;

import com.xxganji.gmacs.proto.CommonPB;

public interface ParseWrappPublicContact {

    void parseFromSDKPublicContact(CommonPB.UserInfo publicContact);
    void putIntoSDKPublicContact(CommonPB.UserInfo.Builder publicContact);
}
