/*
 * Abstract base for message contents. A subclass reads its fields from JSON in parse, writes them
 * back in putInfoToJson, and renders itself as plain or spannable text. The type string names the
 * kind of message, and the optional MessageDetail links it to its stored message.
 */
package com.common.gmacs.msg;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.common.gmacs.parse.message.MessageDetail;

import org.json.JSONObject;

/**
 * Gmacs IM消息, 接口之间互相调用传输的消息格式定义
 *
 */
abstract public class IMMessage {
    /**
     * 区别该IMMessage由哪种类型消息扩展而来
     */
    public String mType;
    /**
     * 消息扩展的基础格式，本地处理时使用
     */
    public MessageDetail parentMsg;
    /**
     * Defaults to true, so a message counts as a notice unless setNotice(false) is called.
     */
    private boolean isNotice = true;

    /**
     * 构造方法中是否要传MessageDetail，看子类情况而定
     *
     * @param type
     */
    public IMMessage(String type) {
        mType = type;
    }

    public IMMessage(MessageDetail msg, String type) {
        parentMsg = msg;
        mType = type;
    }

    abstract public void parse(JSONObject jsonObject);

    abstract public void putInfoToJson(JSONObject jsonObject);

    abstract public String getPlainText();

    abstract public SpannableStringBuilder getPlainTextSpannableStringBuilder(Context context);

    abstract public boolean isShowSenderName();

    public void setParentMsg(MessageDetail parentMsg) {
        this.parentMsg = parentMsg;
    }

    public boolean isNotice() {
        return isNotice;
    }

    public void setNotice(boolean notice) {
        isNotice = notice;
    }
}
