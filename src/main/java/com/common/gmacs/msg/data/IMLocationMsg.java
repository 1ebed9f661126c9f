/*
 * Models a shared location: parse reads the address, map source, coordinates and trade type, and
 * putInfoToJson writes the stored fields back. Coordinates from a "google" source are converted
 * with GmacsUtils.gmacsBdEncrypt before they are stored; coordinates from any other source are
 * kept as read. The "[地图]" label gets a gray span, built once and cached in style.
 */
package com.common.gmacs.msg.data;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.common.gmacs.R;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.utils.GmacsEnvi;
import com.common.gmacs.utils.GmacsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IMLocationMsg extends IMMessage {
    public String mAddress;
    //收到的定位 地图是google的就不是百度的需要转成百度的经纬度
    public String mFromMapType = "baidu";
    //经度
    public double mLongitude;
    //纬度
    public double mLatitude;

    public int mTradeType;

    private SpannableStringBuilder style;

    public IMLocationMsg() {
        super("location");
    }

    @Override
    public void parse(JSONObject json) {
        mAddress = json.optString("address");
        // A missing map_source falls back to "baidu", so mFromMapType is not null and the equals
        // check below cannot throw.
        mFromMapType = json.optString("map_source", "baidu");
        // Missing coordinates default to 0.0, and for a Google source these zeros still pass
        // through the conversion.
        double longitude = json.optDouble("longitude", 0.0);
        double latitude = json.optDouble("latitude", 0.0);
        if (mFromMapType.equals("google")) {
            // The result is read as latitude at index 0 and longitude at index 1, the same order
            // as the arguments.
            double[] latlon = GmacsUtils.gmacsBdEncrypt(latitude, longitude);
            mLatitude = latlon[0];
            mLongitude = latlon[1];
        } else {
            mLongitude = longitude;
            mLatitude = latitude;
        }
        // Missing tradeType reads as 0.
        mTradeType = json.optInt("tradeType");
        if (style == null) {
            style = new SpannableStringBuilder(getPlainText());
            ForegroundColorSpan span = new ForegroundColorSpan(GmacsEnvi.appContext.getResources().getColor(R.color.gray_808080));
            style.setSpan(span, 0, style.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }

    @Override
    public String getPlainText() {
        return "[地图]";
    }

    @Override
    public SpannableStringBuilder getPlainTextSpannableStringBuilder(Context context) {
        if (style == null) {
            style = new SpannableStringBuilder(getPlainText());
            ForegroundColorSpan span = new ForegroundColorSpan(GmacsEnvi.appContext.getResources().getColor(R.color.gray_808080));
            style.setSpan(span, 0, style.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return style;
    }

    @Override
    public void putInfoToJson(JSONObject json) {
        try {
            json.put("address", mAddress);
            json.put("map_source", mFromMapType);
            // These are the stored coordinates, converted if the source was Google, written next
            // to the original map_source.
            json.put("longitude", mLongitude);
            json.put("latitude", mLatitude);
            json.put("tradeType", mTradeType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isShowSenderName() {
        return true;
    }

}
