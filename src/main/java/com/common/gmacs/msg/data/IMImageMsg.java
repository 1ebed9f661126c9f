/*
 * Models an image message: parse reads the URL, width and height, and putInfoToJson writes them
 * under the same keys. The fixed label "[图片]" becomes a gray builder once and is cached in style,
 * whether parse or getPlainTextSpannableStringBuilder asks first. Among these methods, progress is
 * held on the object and appears only in toString.
 */
package com.common.gmacs.msg.data;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.common.gmacs.R;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.utils.GmacsEnvi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对图片消息的描述
 */

public class IMImageMsg extends IMMessage {
    public String mUrl;
    /**
     * Width and height stay strings exactly as read; optString yields "" when a key is absent.
     */
    public String mWidth;
    public String mHeight;


    private SpannableStringBuilder style;

    public int progress;

    public IMImageMsg() {
        super("image");
    }

    @Override
    public void parse(JSONObject json) {
        mUrl = json.optString("url");
        mWidth = json.optString("image_width");
        mHeight = json.optString("image_height");
        if (null == style) {
            style = new SpannableStringBuilder(getPlainText());
            // If the color resource is not found, the exception is only logged and style keeps the
            // label without a span. It is still cached, so the color is never retried.
            try{
                ForegroundColorSpan span = new ForegroundColorSpan(GmacsEnvi.appContext.getResources().getColor(R.color.gray_808080));
                style.setSpan(span, 0, style.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }catch (Resources.NotFoundException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getPlainText() {
        return "[图片]";
    }

    @Override
    public void putInfoToJson(JSONObject json) {
        try {
            json.put("url", mUrl);
            json.put("image_width", mWidth);
            json.put("image_height", mHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public SpannableStringBuilder getPlainTextSpannableStringBuilder(Context context) {
        if (style == null) {
            style = new SpannableStringBuilder(getPlainText());
            try{
                // Colors come from the GmacsEnvi app context; the context argument is not used.
                ForegroundColorSpan span = new ForegroundColorSpan(GmacsEnvi.appContext.getResources().getColor(R.color.gray_808080));
                style.setSpan(span, 0, style.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }catch (Resources.NotFoundException e){
                e.printStackTrace();
            }
        }

        return style;
    }

    @Override
    public boolean isShowSenderName() {
        return true;
    }

    @Override
    public String toString() {
        return "IMImageMsg{" +
                ", mUrl='" + mUrl + '\'' +
                ", mWidth=" + mWidth +
                ", mHeight=" + mHeight +
                ", progress=" + progress +
                '}';
    }
}
