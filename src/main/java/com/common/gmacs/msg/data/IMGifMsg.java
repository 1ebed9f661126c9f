/*
 * Models a GIF sticker message identified by a local id: parse reads "local_id" and putInfoToJson
 * writes it back. The display text is the name that the GifManager's parser gives for that id. It
 * is wrapped in a gray span and cached in style on first build, so a later change of gifId does
 * not change the cached text.
 */
package com.common.gmacs.msg.data;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.common.gmacs.R;
import com.common.gmacs.msg.GifManager;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.parse.gif.IGifParser;
import com.common.gmacs.utils.GmacsEnvi;
import com.common.gmacs.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GIF 消息
 */

public class IMGifMsg extends IMMessage {
    public String gifId;
    private SpannableStringBuilder style;

    public IMGifMsg() {
        super("gif");
    }

    @Override
    public void parse(JSONObject json) {
        gifId = json.optString("local_id");
        if (null == style) {
            // The name depends on gifId, which is why the id is read before this build.
            style = new SpannableStringBuilder(StringUtil.replaceNull(getPlainText()));
            ForegroundColorSpan span = new ForegroundColorSpan(GmacsEnvi.appContext.getResources().getColor(R.color.gray_808080));
            style.setSpan(span, 0, style.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }

    @Override
    public String getPlainText() {
        // Returns null when no parser is registered; both builders pass the result through
        // StringUtil.replaceNull before wrapping it.
        IGifParser gifParser = GifManager.getInstance().getGifParser();
        if(gifParser != null){
            return gifParser.getGifNameById(gifId);
        }
        return null;
    }

    @Override
    public SpannableStringBuilder getPlainTextSpannableStringBuilder(Context context) {
        if (null == style) {
            style = new SpannableStringBuilder(StringUtil.replaceNull(getPlainText()));
            // Colors come from the GmacsEnvi app context, not the context argument, so this text
            // matches the one built in parse.
            ForegroundColorSpan span = new ForegroundColorSpan(GmacsEnvi.appContext.getResources().getColor(R.color.gray_808080));
            style.setSpan(span, 0, style.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return style;
    }

    @Override
    public void putInfoToJson(JSONObject json) {
        try {
            json.put("local_id", gifId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isShowSenderName() {
        return true;
    }
}
