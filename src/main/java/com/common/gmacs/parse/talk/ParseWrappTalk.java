package com.common.gmacs.parse.talk;

import com.xxganji.gmacs.proto.CommonPB;

/**
 * Both methods report success through the returned boolean; the Talk implementation in this
 * package always returns false from each.
 */
public interface ParseWrappTalk {

    /**
     * 将proto里的talk解析到本类中
     */
    boolean parseFromSDKTalk(CommonPB.Talk talk);

    /**
     * 将本类中的值复制到用于返回给SDK的proto对象中
     */
    boolean putIntoSDKTalk(CommonPB.Talk.Builder result);
}
