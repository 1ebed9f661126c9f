/*
 * Models a voice message: parse fills the remote URL, duration and local file path from JSON, and
 * putInfoToJson writes the same three keys back. The label "[语音]" gets a colored span that is
 * built once and cached in style. Either parse or getPlainTextSpannableStringBuilder can build it,
 * whichever runs first, and later calls reuse it, so the color shows the parent message's state at
 * that first build.
 */
package com.common.gmacs.msg.data;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.common.gmacs.R;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.utils.GmacsEnvi;
import com.xxganji.gmacs.proto.CommonPB;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class IMAudioMsg extends IMMessage {
    public String mUrl;
    public long mDuration;
    public String mLocalUrl;
    public SpannableStringBuilder style;

    public IMAudioMsg() {
        super("audio");
    }

    @Override
    public void parse(JSONObject json) {
        mUrl = json.optString("url");
        mDuration = json.optLong("duration");
        mLocalUrl = json.optString("fileInSDPath");
        // A recorded local path is kept only if that file still exists, otherwise it becomes null;
        // a missing key gives "" from optString, which skips this check and stays "".
        if(!TextUtils.isEmpty(mLocalUrl)) {
            File f = new File(mLocalUrl);
            if(!f.exists()) mLocalUrl = null;
        }
        if (null == style) {
            style = new SpannableStringBuilder(getPlainText());
            ForegroundColorSpan span;
              // Red marks a voice message received from someone else and not yet played; own
              // messages and played ones get gray. This reads parentMsg, so parentMsg must be set
              // before parse runs.
              if (!parentMsg.mIsSelfSendMsg && parentMsg.getMsgPlayStatus() == CommonPB.PlayStatus.MSG_NOT_PLAYED) {
                 span = new ForegroundColorSpan(GmacsEnvi.appContext.getResources().getColor(R.color.red));
             } else {
                 span = new ForegroundColorSpan(GmacsEnvi.appContext.getResources().getColor(R.color.gray_808080));
             }
             // Indices 0 to 4 cover all four characters of "[语音]"; a longer label would need a new
             // end index.
             style.setSpan(span, 0, 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }

    @Override
    public String getPlainText() {
        return "[语音]";
    }

    @Override
    public SpannableStringBuilder getPlainTextSpannableStringBuilder(Context context) {
        if (null == style) {
            style = new SpannableStringBuilder(getPlainText());
            ForegroundColorSpan span;
            // Same rule as in parse, but colors come from the context argument instead of the
            // app-wide context.
            if (!parentMsg.mIsSelfSendMsg && parentMsg.getMsgPlayStatus() == CommonPB.PlayStatus.MSG_NOT_PLAYED) {
                span = new ForegroundColorSpan(context.getResources().getColor(R.color.red));
            } else {
                span = new ForegroundColorSpan(context.getResources().getColor(R.color.gray_808080));
            }
            style.setSpan(span, 0, 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return style;
    }

    @Override
    public void putInfoToJson(JSONObject json) {
        try {
            json.put("url", mUrl);
            json.put("duration", mDuration);
            // Under org.json, a null mLocalUrl removes the key instead of writing a value.
            json.put("fileInSDPath", mLocalUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isShowSenderName() {
        return true;
    }
}
