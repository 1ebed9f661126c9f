package com.common.gmacs.parse.talk;

import com.common.gmacs.core.Gmacs;
import com.common.gmacs.parse.message.Message;

/**
 * 会话类型
 *
 */
public class TalkType {

    /**
     * Each check compares the stored numeric talk type with the value of the matching
     * Gmacs.TalkType constant.
     */
    public static boolean isNormalTalk(Message message) {
        // The argument must not be null; these checks read mTalkType directly.
        return Gmacs.TalkType.TALKETYPE_NORMAL.getValue() == message.mTalkType;
    }

    public static boolean isNormalTalk(Talk talk) {
        return Gmacs.TalkType.TALKETYPE_NORMAL.getValue() == talk.mTalkType;
    }


    public static boolean isGroupTalk(Message message) {
        // Talk's group parsing relies on this check to choose group info over user info.
        return Gmacs.TalkType.TALKETYPE_GROUP.getValue() == message.mTalkType;
    }

    public static boolean isGroupTalk(Talk talk) {
        return Gmacs.TalkType.TALKETYPE_GROUP.getValue() == talk.mTalkType;
    }


    public static boolean isOfficialTalk(Message message) {
        return Gmacs.TalkType.TALKETYPE_OFFICIAL.getValue() == message.mTalkType;
    }

    public static boolean isOfficialTalk(Talk talk) {
        return Gmacs.TalkType.TALKETYPE_OFFICIAL.getValue() == talk.mTalkType;
    }


    public static boolean isSystemTalk(Message message) {
        return Gmacs.TalkType.TALKETYPE_SYSTEM.getValue() == message.mTalkType;
    }

    public static boolean isSystemTalk(Talk talk) {
        return Gmacs.TalkType.TALKETYPE_SYSTEM.getValue() == talk.mTalkType;
    }
}
