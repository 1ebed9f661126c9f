/*
 * Models a plain text message: parse stores "msg", and the display builder is made once from that
 * text and cached. If the EmojiManager has an emoji parser registered, the text runs through it
 * first. parse and getPlainTextSpannableStringBuilder share the same build steps, so whichever
 * runs first fixes the cached result, and later edits to mMsg do not show in it.
 */
package com.common.gmacs.msg.data;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.common.gmacs.msg.EmojiManager;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.parse.emoji.IEmojiParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文本消息
 */
public class IMTextMsg extends IMMessage {
    public String mMsg;

    private SpannableStringBuilder spannableStringBuilder;

    public IMTextMsg() {
        super("text");
    }

    @Override
    public void parse(JSONObject json) {
        mMsg = json.optString("msg");
        if (null == spannableStringBuilder) {
            spannableStringBuilder = new SpannableStringBuilder();
            IEmojiParser emojiParser = EmojiManager.getInstance().getEmojiParser();
            if(emojiParser!=null){
                // 17 is passed to the parser as given; with no parser the raw text is appended
                // unchanged.
                spannableStringBuilder.append(emojiParser.getExpressionString(getPlainText(), 17));
            }else{
                spannableStringBuilder.append(getPlainText());
            }
        }
    }

    @Override
    public String getPlainText() {
        // Turns a null mMsg, possible before parse runs, into "" so callers and the builder never
        // get null.
        return mMsg == null ? "" : mMsg;
    }

    @Override
    public void putInfoToJson(JSONObject json) {
        try {
            // A null mMsg removes the key under org.json rules instead of writing a value.
            json.put("msg", mMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public SpannableStringBuilder getPlainTextSpannableStringBuilder(Context context) {
        if (null == spannableStringBuilder) {
            spannableStringBuilder = new SpannableStringBuilder();
            IEmojiParser emojiParser = EmojiManager.getInstance().getEmojiParser();
            if(emojiParser!=null){
                spannableStringBuilder.append(emojiParser.getExpressionString(getPlainText(), 17));
            }else{
                spannableStringBuilder.append(getPlainText());
            }
        }
        return spannableStringBuilder;
    }

    @Override
    public boolean isShowSenderName() {
        return true;
    }

    @Override
    public String toString() {
        return "IMTextMsg{" +
                "mMsg='" + mMsg + '\'' +
                '}';
    }
}
