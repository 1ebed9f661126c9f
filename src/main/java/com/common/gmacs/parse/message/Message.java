/*
 * Represents one chat message as a sender MessageUserInfo, a receiver MessageUserInfo and a
 * MessageDetail holding the content, and converts it to and from the CommonPB.Msg protobuf.
 * buildMessage first decides whether the logged-in user sent the message. That self-sent flag then
 * decides which party gets profile data: the sender for messages from others, the receiver for the
 * user's own messages. putIntoMsg goes the other way when a message is sent. Two messages are
 * equal when their local ids mId match, and a message also equals a Talk with the same talk id.
 */
package com.common.gmacs.parse.message;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.common.gmacs.R;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.parse.contact.GmacsUser;
import com.common.gmacs.parse.talk.Talk;
import com.common.gmacs.parse.talk.TalkType;
import com.common.gmacs.utils.GLog;
import com.xxganji.gmacs.proto.CommonPB;

import java.util.ArrayList;
import java.util.List;

/**
 * Gmacs消息实体类，这是Gmacs SDK中通用的一个消息类。该消息单个消息由三个部分组成
 * 其中消息内容仅占了一部分，消息内容存在MessageDetail中
 * 其他部分由 消息的发送者通过 MessageUserInfo mSenderInfo 来存储和查询
 * 和 消息单个的接收者通过 MessageUserInfo mReceiverInfo 来存储和查询
 */
public class Message {
    private static final String TAG = Message.class.getSimpleName();

    public MessageUserInfo mSenderInfo;    // 消息发送者信息
    public MessageUserInfo mReceiverInfo;  // 消息接收者信息
    public int mTalkType;                  // 会话类型。一对一或群聊
    public MessageDetail mMsgDetail;       // 消息内容
    public long mId;                       // 消息id

    public long mLinkMsgId;                // 消息链消息id

    public boolean shouldHideUnreadCount;  // 消息是否应该隐藏未读数
    public boolean shouldHideOnTalkList;   // 消息是否应该隐藏在会话列表上（但是该会话要存在）

    public boolean isDeleted;              // 该消息是否已删除
    public boolean isTalkDeleted;          // 该会话是否已删除

    public boolean hasSetShowTime;         // 该消息是否被设置了 是否显示时间
    public boolean shouldShowTime;         // 该消息是否应该显示时间

    public Message() {
    }

    /**
     * Sets only the talk type; the other parts must be assigned before putIntoMsg or
     * getTalkOtherUserInfo can use them.
     */
    public Message(int talkType) {
        this.mTalkType = talkType;
    }

    /**
     * The steps run in a fixed order: the flags from parseFromMsg, then the detail and its
     * reference, then both parties, and the content last, after sender and receiver are attached.
     * When isReadCache is true, profiles come only from the local database; when it is false, the
     * JSON in the Msg is parsed, with the database as fallback.
     */
    public static Message buildMessage(CommonPB.Msg msg, boolean isReadCache) {
        if (null == msg) {
            return null;
        }

        boolean selfSendMessage = checkIsSelfSendMessage(msg);

        Message message = new Message();

        message.parseFromMsg(msg);

        message.mMsgDetail = new MessageDetail(message);
        message.mMsgDetail.parseFromMsg(msg, selfSendMessage);
        message.mMsgDetail.parseRefer(msg);

        message.mSenderInfo = MessageUserInfo.parseSenderInfoFromMsg(msg, isReadCache, selfSendMessage);
        message.mReceiverInfo = MessageUserInfo.parseReceiverInfoFromMsg(msg, isReadCache, selfSendMessage);

        message.mMsgDetail.setMsgContent(message.mMsgDetail.parseMsgContent(msg));

        return message;
    }

    /**
     * This is true only when the sender id is non-empty and both the id and the source match the
     * logged-in GmacsUser. For example, sender "u1" with source 2 against a login of "u1" with
     * source 3 gives false.
     */
    private static boolean checkIsSelfSendMessage(CommonPB.Msg msg) {
        String senderId = msg.getSenderId();
        return !TextUtils.isEmpty(senderId) && senderId.equals(GmacsUser.getInstance().getUserId()) && msg.getSenderSource() == GmacsUser.getInstance().getSource();
    }

    /**
     * A null list yields an empty list. Every element is built in cache-read mode, so profiles
     * come only from the database, and a null element adds a null entry.
     */
    public static List<Message> buildMessage(List<CommonPB.Msg> msgList) {
        if (null == msgList) {
            return new ArrayList<>();
        }
        List<Message> messageList = new ArrayList<>();
        for (CommonPB.Msg msg : msgList) {
            messageList.add(buildMessage(msg, true));
        }
        return messageList;
    }

    /**
     * Returns null for a null message; otherwise it logs and builds the protobuf from putIntoMsg.
     */
    public static CommonPB.Msg buildMsg(Message msgObj) {
        if (null == msgObj) {
            return null;
        }
        CommonPB.Msg.Builder builder = CommonPB.Msg.newBuilder();
        msgObj.putIntoMsg(builder);

        GLog.d(TAG, "buildMsg:" + builder.toString());

        return builder.build();
    }

    /**
     * Works on an already built Message and can only set the self-sent flag to true, never clear
     * it. mSenderInfo must be non-null because it is dereferenced before the detail check.
     */
    public void checkIsSelfSendMessage() {
        if (null != mSenderInfo.mUserId
                && mSenderInfo.mUserId.equals(GmacsUser.getInstance().getUserId())
                && mSenderInfo.mUserSource == GmacsUser.getInstance().getSource()
                && null != mMsgDetail) {
            mMsgDetail.mIsSelfSendMsg = true;
        }
    }

    /**
     * Null parts are skipped. The receiver's profile JSON is not written, and neither are
     * mLinkMsgId and the delete flags. The booleans are encoded as 1 and 0, matching parseFromMsg,
     * which treats only 1 as true.
     */
    public void putIntoMsg(CommonPB.Msg.Builder builder) {
        if (null != mSenderInfo) {
            mSenderInfo.putSenderInfoIntoMsg(builder);
        }
        if (null != mReceiverInfo) {
            mReceiverInfo.putReceiverInfoIntoMsg(builder);
        }
        if (null != mMsgDetail) {
            mMsgDetail.putIntoMsg(builder);
        }
        builder.setMsgType(mTalkType);
        builder.setLocalId(mId);
        builder.setUnreadCountHide(this.shouldHideUnreadCount ? 1 : 0);
        builder.setTalkListHide(this.shouldHideOnTalkList ? 1 : 0);
    }

    /**
     * Each flag is true only for the value 1, so a stored 2 reads as false.
     */
    public void parseFromMsg(CommonPB.Msg msg) {
        mTalkType = msg.getMsgType();
        mId = msg.getLocalId();
        mLinkMsgId = msg.getLinkMsgId();
        isDeleted = msg.getIsDeleted() == 1;
        isTalkDeleted = msg.getIsTalkDeleted() == 1;
        shouldHideUnreadCount = msg.getUnreadCountHide() == 1;
        shouldHideOnTalkList = msg.getTalkListHide() == 1;
    }

    /**
     * For the user's own messages this returns the receiver, and for group messages from others it
     * returns the receiver, which is the group. For one-to-one messages from others it returns the
     * sender. It returns null when there is no detail.
     */
    public MessageUserInfo getTalkOtherUserInfo() {
        if (null != mMsgDetail) {
            if (mMsgDetail.mIsSelfSendMsg) {
                return this.mReceiverInfo;
            } else if (TalkType.isGroupTalk(this)) {
                return this.mReceiverInfo;
            } else {
                return this.mSenderInfo;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (null == o) {
            return false;
        }
        // 判断消息的equals
        if (o instanceof Message) {
            Message message = (Message) o;
            return message.mId == this.mId;
        }
        // 判断Talk和Message是否指代同一talk，对应talk的equals
        if (o instanceof Talk) {
            Talk talk = (Talk) o;
            // The Talk is matched by comparing its talk id with the one Talk derives from this
            // message, not by mId.
            return talk.getTalkId().equals(Talk.getTalkId(this));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit mId into 32 bits, consistent with the mId comparison in equals. For
        // example, mId = (1L << 32) | 5 gives 5 ^ 1 = 4.
        return (int) (mId ^ (mId >>> 32));
    }

    /**
     * 获取该消息内容的store（SpannableStringBuilder ）
     * 再附加上发送者的名字,仅群聊消息可附加
     *
     * @param context            内容中可能会使用到string资源
     * @param showSenderNameHead 是否要在消息前面显示发送者的名字
     * @return 该消息对应的spannablestringbuilder
     */
    public SpannableStringBuilder getPlainTextSpannableStringBuilder(Context context, boolean showSenderNameHead) {
        SpannableStringBuilder ssb = null;
        if (null != mMsgDetail) {
            ssb = mMsgDetail.getPlainTextSpannableStringBuilder(context);
            // The prefix is added only when all four conditions hold. Own messages take the name
            // from the logged-in profile, and other messages take it from the sender's profile. An
            // empty name leaves the text unprefixed; otherwise "Bob" and "hi" become "Bob:hi".
            if (null != ssb
                    && mMsgDetail.isShowSenderName()
                    && TalkType.isGroupTalk(this)
                    && showSenderNameHead) {
                String senderName = "";
                if (mMsgDetail.mIsSelfSendMsg) {
                    senderName = Gmacs.getInstance().getGmacsUserInfo().userName;
                } else {
                    if (null != mSenderInfo && null != mSenderInfo.gmacsUserInfo) {
                        senderName = mSenderInfo.gmacsUserInfo.userName;
                    }
                }
                if (!TextUtils.isEmpty(senderName)) {
                    // The content caches its builder, so the prefix goes on a copy.
                    ssb = new SpannableStringBuilder(ssb).insert(0, senderName + ":");
                }
            }
        }
        return ssb;
    }

    @Override
    public String toString() {
        return "Message{" +
            "mSenderInfo=" + mSenderInfo +
            ", mReceiverInfo=" + mReceiverInfo +
            ", mTalkType=" + mTalkType +
            ", mMsgDetail=" + mMsgDetail +
            ", mId=" + mId +
            ", isDeleted=" + isDeleted +
            ", isTalkDeleted=" + isTalkDeleted +
            '}';
    }

    /**
     * Identifies one side of a message by id, openId, deviceId and source, plus an optional
     * profile. gmacsUserInfo stays null on whichever side buildMessage does not populate.
     */
    public static class MessageUserInfo implements Parcelable {
        public String mUserId;            // 消息对应的userId
        public String mOpenId;            // 消息对应的openId
        public String mDeviceId;          // 消息对应的deviceId
        public int mUserSource;           // 消息对应的userSource

        public int mTalkType;             // 对应的消息的会话类型
        public GmacsUserInfo gmacsUserInfo;

        /**
         * Reads the fields in the order writeToParcel writes them; the nested profile is rebuilt
         * through GmacsUserInfo's CREATOR using its class loader.
         */
        protected MessageUserInfo(Parcel in) {
            mUserId = in.readString();
            mOpenId = in.readString();
            mDeviceId = in.readString();
            mUserSource = in.readInt();
            mTalkType = in.readInt();
            gmacsUserInfo = in.readParcelable(GmacsUserInfo.class.getClassLoader());
        }

        public static final Creator<MessageUserInfo> CREATOR = new Creator<MessageUserInfo>() {
            @Override
            public MessageUserInfo createFromParcel(Parcel in) {
                return new MessageUserInfo(in);
            }

            @Override
            public MessageUserInfo[] newArray(int size) {
                return new MessageUserInfo[size];
            }
        };

        public MessageUserInfo() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(mUserId);
            parcel.writeString(mOpenId);
            parcel.writeString(mDeviceId);
            parcel.writeInt(mUserSource);
            parcel.writeInt(mTalkType);
            parcel.writeParcelable(gmacsUserInfo, 0);
        }

        /**
         * The default resource name is used only when there is no profile at all; a profile whose
         * userName is null returns null.
         */
        public String getUserName(Context context) {
            if (null == gmacsUserInfo) {
                return context.getResources().getString(R.string.default_user_name);
            }

            return gmacsUserInfo.userName;
        }

        /**
         * A profile is attached only to messages that others sent. For the user's own messages,
         * callers such as getPlainTextSpannableStringBuilder take the name from the logged-in
         * profile instead.
         */
        static MessageUserInfo parseSenderInfoFromMsg(CommonPB.Msg msg, boolean isReadCache, boolean selfSentMessage) {
            if (null == msg) {
                return null;
            }
            MessageUserInfo senderInfo = new MessageUserInfo();

            senderInfo.mTalkType = msg.getMsgType();
            senderInfo.mUserId = msg.getSenderId();
            senderInfo.mUserSource = msg.getSenderSource();
            senderInfo.mDeviceId = msg.getSenderDeviceId();
            senderInfo.mOpenId = msg.getSenderOpenId();

            if (!selfSentMessage) {
                if (isReadCache) {
                    senderInfo.gmacsUserInfo = GmacsUserInfo.getUserInfoFromDBCache(senderInfo.mUserId, senderInfo.mUserSource);
                } else {
                    senderInfo.gmacsUserInfo = GmacsUserInfo.parseFromUserJsonToModel(senderInfo.mUserId, senderInfo.mUserSource, msg.getSenderInfo());
                }
            }
            return senderInfo;
        }

        /**
         * A profile is attached only to the user's own messages. In non-cache mode, a group talk
         * parses group JSON and any other talk parses user JSON; cache mode uses the same table
         * for both.
         */
        static MessageUserInfo parseReceiverInfoFromMsg(CommonPB.Msg msg, boolean isReadCache, boolean selfSentMessage) {
            if (null == msg) {
                return null;
            }

            MessageUserInfo receiverInfo = new MessageUserInfo();

            receiverInfo.mTalkType = msg.getMsgType();
            receiverInfo.mUserId = msg.getToId();
            receiverInfo.mUserSource = msg.getToSource();
            receiverInfo.mDeviceId = msg.getToDeviceId();
            receiverInfo.mOpenId = msg.getToOpenId();

            if (selfSentMessage) {
                if (isReadCache) {
                    receiverInfo.gmacsUserInfo = GmacsUserInfo.getUserInfoFromDBCache(receiverInfo.mUserId, receiverInfo.mUserSource);
                } else {
                    if (receiverInfo.mTalkType == Gmacs.TalkType.TALKETYPE_GROUP.getValue()) {
                        receiverInfo.gmacsUserInfo = GmacsUserInfo.parseFromGroupJsonToModel(receiverInfo.mUserId, receiverInfo.mUserSource, msg.getToInfo());
                    } else {
                        receiverInfo.gmacsUserInfo = GmacsUserInfo.parseFromUserJsonToModel(receiverInfo.mUserId, receiverInfo.mUserSource, msg.getToInfo());
                    }
                }
            }
            return receiverInfo;
        }

        void putSenderInfoIntoMsg(CommonPB.Msg.Builder builder) {
            if (null == builder) {
                return;
            }
            // Protobuf setters reject null, so the optional device id, open id and profile JSON
            // are replaced with "".
            builder.setSenderId(this.mUserId)
                .setSenderDeviceId(null == this.mDeviceId ? "" : this.mDeviceId)
                .setSenderOpenId(null == this.mOpenId ? "" : this.mOpenId)
                .setSenderInfo(null == this.gmacsUserInfo ? "" : this.gmacsUserInfo.parseFromUserModelToJson())
                .setSenderSource(this.mUserSource);
        }

        /**
         * Unlike the sender side, this writes no profile JSON, so gmacsUserInfo is not carried for
         * the receiver.
         */
        void putReceiverInfoIntoMsg(CommonPB.Msg.Builder builder) {
            if (null == builder) {
                return;
            }
            builder.setToId(this.mUserId)
                .setToDeviceId(null == this.mDeviceId ? "" : this.mDeviceId)
                .setToOpenId(null == this.mOpenId ? "" : this.mOpenId)
                .setToSource(this.mUserSource);
        }

        /**
         * Describes the logged-in user as a message party; mOpenId and mTalkType are left null and
         * 0.
         */
        public static MessageUserInfo createLoginUserInfo() {
            MessageUserInfo info = new MessageUserInfo();
            info.mUserId = GmacsUser.getInstance().getUserId();
            info.mUserSource = GmacsUser.getInstance().getSource();
            info.mDeviceId = GmacsUser.getInstance().getDeviceId();
            info.gmacsUserInfo = Gmacs.getInstance().getGmacsUserInfo();
            return info;
        }

        @Override
        public String toString() {
            return "MessageUserInfo{" +
                "mUserId=" + mUserId +
                ", mOpenId=" + mOpenId +
                ", mDeviceId=" + mDeviceId +
                ", mUserSource=" + mUserSource +
                ", mTalkType=" + mTalkType +
                ", gmacsUserInfo=" + gmacsUserInfo +
                '}';
        }
    }
}
