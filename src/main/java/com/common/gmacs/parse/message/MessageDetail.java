/*
 * Holds the body-related state of a chat message: the parsed content object, its type string, the
 * send, read and play statuses, the update time, a self-sent flag and a referenced-message id.
 * State arrives from a CommonPB.Msg in separate steps. parseFromMsg fills the time and statuses,
 * parseMsgContent builds a content object that the caller then passes to setMsgContent, and
 * parseRefer reads the reference. putIntoMsg writes the same state back into a message builder,
 * with the content serialized as JSON tagged by its type. The owning Message and this detail point
 * at each other, and the constructor makes that link.
 */
package com.common.gmacs.parse.message;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.common.gmacs.R;
import com.common.gmacs.msg.ChannelMsgParser;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMAudioMsg;
import com.common.gmacs.msg.data.IMGifMsg;
import com.common.gmacs.msg.data.IMImageMsg;
import com.common.gmacs.msg.data.IMLocationMsg;
import com.common.gmacs.msg.data.IMTextMsg;
import com.common.gmacs.msg.data.IMTipMsg;
import com.common.gmacs.utils.GmacsEnvi;
import com.common.gmacs.utils.StringUtil;
import com.xxganji.gmacs.proto.CommonPB;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类只含有消息体相关属性
 */

public class MessageDetail {
    public long mMsgUpdateTime; //消息更新时间
    public boolean mIsSelfSendMsg; // 是否本人发出的消息
    /**
     * Set through setMsgContent, which also links the content back to this detail; copyMsgContent
     * assigns it without making that link.
     */
    private IMMessage mMsgContent; // 具体消息体
    /**
     * Mirrors the content's mType when set through setMsgContent, or the protocol content type
     * after parseFromMsg. putIntoMsg writes it both as the builder's content type and as the JSON
     * "type" key.
     */
    private String mContentType; // 消息体类型
    private CommonPB.SendStatus sendStatus;
    private CommonPB.ReadStatus readStatus;
    private CommonPB.PlayStatus playStatus;
    private String refer; // 引用消息的id

    public Message mMessage;

    /**
     * Registers this detail on the message so the two refer to each other; a null message leaves
     * the detail unlinked.
     */
    public MessageDetail(Message message) {
        this.mMessage = message;
        if (mMessage != null) {
            mMessage.mMsgDetail = this;
        }
    }

    public IMMessage getmMsgContent() {
        return mMsgContent;
    }

    /**
     * Keeps mContentType in step with the content; passing null clears the content but leaves the
     * previous type in place.
     */
    public void setMsgContent(IMMessage msgContent) {
        this.mMsgContent = msgContent;
        if (mMsgContent != null) {
            mContentType = msgContent.mType;
            mMsgContent.parentMsg = this;
        }
    }

    public void setMessage(Message message) {
        mMessage = message;
    }

    public String getRefer() {
        return refer;
    }

    public void setRefer(String refer) {
        this.refer = refer;
    }

    public boolean isMsgSendFailed() {
        return sendStatus == CommonPB.SendStatus.MSG_SEND_FAILED;
    }

    public void setMsgSendStatus(CommonPB.SendStatus status) {
        sendStatus = status;
    }

    public CommonPB.SendStatus getSendStatus() {
        return sendStatus;
    }

    public void setMsgReadStatus(CommonPB.ReadStatus status) {
        readStatus = status;
    }

    public CommonPB.ReadStatus getReadStatus() {
        return readStatus;
    }

    public CommonPB.PlayStatus getMsgPlayStatus() {
        return playStatus;
    }

    public void setMsgPlayStatus(CommonPB.PlayStatus status) {
        playStatus = status;
    }

    public boolean isMsgSending() {
        return sendStatus == CommonPB.SendStatus.MSG_SENDING;
    }

    public boolean isMsgSendSuccess() {
        return sendStatus == CommonPB.SendStatus.MSG_SENT;
    }

    /**
     * Copies only the time and statuses; the content and refer must be parsed separately with
     * parseMsgContent and parseRefer. A null message leaves every field untouched.
     */
    public void parseFromMsg(CommonPB.Msg msg, boolean selfSendIMMsg) {
        if (msg == null) {
            return;
        }
        mMsgUpdateTime = msg.getUpdateTime();
        sendStatus = msg.getSendStatus();
        readStatus = msg.getReadStatus();
        playStatus = msg.getPlayStatus();
        mContentType = msg.getContentType();
        mIsSelfSendMsg = selfSendIMMsg;
        // A message sent by the local user is treated as read, whatever read status is stored on
        // it.
        if (mIsSelfSendMsg) {
            readStatus = CommonPB.ReadStatus.MSG_READ;
        }
    }

    public void putIntoMsg(CommonPB.Msg.Builder builder) {
        if (builder == null) {
            return;
        }
        builder.setContentType(mContentType);
        // The JSON always carries the type, so parseMsgContent can check it against the content
        // type when reading it back.
        JSONObject contentObj = new JSONObject();
        try {
            contentObj.put("type", mContentType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mMsgContent != null) {
            mMsgContent.putInfoToJson(contentObj);
        }
        builder.setContent(contentObj.toString());
        // Generated protobuf setters reject null, so an unset status leaves the builder's existing
        // value in place.
        if (readStatus != null) {
            builder.setReadStatus(readStatus);
        }
        if (sendStatus != null) {
            builder.setSendStatus(sendStatus);
        }
        if (playStatus != null) {
            builder.setPlayStatus(playStatus);
        }
        builder.setUpdateTime(mMsgUpdateTime);
        builder.setRefer(StringUtil.replaceNull(refer));
    }

    /**
     * Returns a new content object without storing it; the caller attaches it with setMsgContent.
     * Any body it cannot build becomes an unsupported-type tip. For example, content
     * {"type":"image"} on a message whose content type is "text" fails the type match and yields
     * that tip.
     */
    public IMMessage parseMsgContent(CommonPB.Msg msg) {
        IMMessage msgContent = null;
        String contentJsonString = msg.getContent();
        JSONObject json = null;
        if (!TextUtils.isEmpty(contentJsonString)) {
            try {
                json = new JSONObject(contentJsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Empty or unparsable content leaves json null, which falls through to the tip below.
        if (json != null) {
            String type = json.optString("type");
            if (TextUtils.isEmpty(type)) {
                return parseExceptionContent();
            }
            if (!type.equals(msg.getContentType())) {
                return parseExceptionContent();
            }
            switch (msg.getContentType()) {
                case "text":
                    msgContent = new IMTextMsg();
                    break;
                case "image":
                    msgContent = new IMImageMsg();
                    break;
                case "audio":
                    msgContent = new IMAudioMsg();
                    break;
                case "location":
                    msgContent = new IMLocationMsg();
                    break;
                case "tip":
                    msgContent = new IMTipMsg();
                    break;
                case "gif":
                    msgContent = new IMGifMsg();
                    break;
                default:
                    // Types other than the six built-ins go to the parser registered on
                    // ChannelMsgParser, if one is set; a null result from it also ends as a tip.
                    if (ChannelMsgParser.getInstance().getImMessageParser() != null) {
                        msgContent = ChannelMsgParser.getInstance().getImMessageParser().parseImMessage(msg.getContentType());
                    }
                    break;
            }
        }
        if (msgContent == null) {
            msgContent = parseExceptionContent();
        } else {
            msgContent.setParentMsg(this);
            msgContent.parse(json);
        }
        return msgContent;
    }

    /**
     * Builds a tip that carries the localized unsupported-type text. It reads
     * GmacsEnvi.appContext, so that context must already be set.
     */
    private IMMessage parseExceptionContent() {
        IMMessage msgContent = new IMTipMsg();
        JSONObject object = new JSONObject();
        try {
            object.put("type", "tip");
            object.put("text", GmacsEnvi.appContext.getString(R.string.message_type_cannot_be_supported));
            msgContent.parse(object);
        } catch (JSONException e) {
        }
        return msgContent;
    }

    public void parseRefer(CommonPB.Msg msg) {
        refer = msg.getRefer();
    }

    public SpannableStringBuilder getPlainTextSpannableStringBuilder(Context context) {
        if (mMsgContent != null) {
            return mMsgContent.getPlainTextSpannableStringBuilder(context);
        }
        return null;
    }

    /**
     * 部分消息需要显示发送者姓名，由具体消息体决定
     */
    public boolean isShowSenderName() {
        if (mMsgContent != null) {
            return mMsgContent.isShowSenderName();
        }
        return false;
    }

    /**
     * 拷贝消息体及发送、已读状态，不包括播放状态和引用
     */
    public void copyMsgContent(MessageDetail srcDetail) {
        // The content object is shared with srcDetail rather than duplicated, and its parentMsg is
        // not re-pointed to this detail.
        if (srcDetail == null) {
            return;
        }
        mIsSelfSendMsg = srcDetail.mIsSelfSendMsg;
        mMsgUpdateTime = srcDetail.mMsgUpdateTime;
        mMsgContent = srcDetail.mMsgContent;
        mContentType = srcDetail.mContentType;
        sendStatus = srcDetail.sendStatus;
        readStatus = srcDetail.readStatus;
    }

    /**
     * 拷贝引用消息属性
     */
    public void copyRefer(MessageDetail srcDetail) {
        if (srcDetail == null) {
            return;
        }
        refer = srcDetail.refer;
    }


    @Override
    public String toString() {
        return "MessageDetail{" +
                "mMsgUpdateTime=" + mMsgUpdateTime +
                ", mMsgContent=" + mMsgContent +
                ", mContentType=" + mContentType +
                ", sendStatus=" + sendStatus +
                ", readStatus=" + readStatus +
                ", playStatus=" + playStatus +
                ", mIsSelfSendMsg=" + mIsSelfSendMsg +
                ", refer=" + refer +
                '}';
    }
}
