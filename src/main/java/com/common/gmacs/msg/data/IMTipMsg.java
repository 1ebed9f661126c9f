/*
 * Models a notice line that carries only text: the constructor calls setNotice(false), and parse
 * stores "text" and caches it in a builder with no spans. isShowSenderName returns false, unlike
 * audio, GIF, image, location and text messages.
 */
package com.common.gmacs.msg.data;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.common.gmacs.msg.IMMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用Tip 消息
 */

public class IMTipMsg extends IMMessage {
    public String mText;

    private SpannableStringBuilder style;

    public IMTipMsg() {
        super("tip");
        setNotice(false);
    }

    @Override
    public void parse(JSONObject json) {
        mText = json.optString("text");
        if(style == null){
            style = new SpannableStringBuilder(getPlainText());
        }
    }

    @Override
    public String getPlainText() {
        // Null until parse has run; after parse, "" if the key was absent.
        return mText;
    }

    @Override
    public SpannableStringBuilder getPlainTextSpannableStringBuilder(Context context) {
        // Returns null until parse has run, since only parse builds style.
        return style;
    }

    @Override
    public void putInfoToJson(JSONObject json) {
        try {
            json.put("text", mText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isShowSenderName() {
        return false;
    }
}
