/*
 * Wraps one captcha reply from the server: the id sent back with it and the picture, decoded from
 * base64 into a Bitmap.
 */
package com.common.gmacs.parse.captcha;

import android.graphics.Bitmap;

import com.common.gmacs.utils.ImageUtil;

import org.json.JSONObject;

/**
 * ClassName : Captcha
 * Description : 验证码消息
 */

public class Captcha {
    public Bitmap bitmap; // 验证码图片
    public String responseId; // 回包id

    private Captcha() {
    }

    /**
     * 验证码状态: 获取验证码， 还是更新图片
     */
    public static final String CAPTCHA_GET = "0";
    public static final String CAPTCHA_UPDATE = "1";
    /**
     * ISNORMAL：是否正常验证
     */
    public static final String CAPTCHA_ISNORMAL_GET = "normal_get";
    /**
     * Key that parseFromJson reads into responseId; the user-input key below is not read in this
     * class.
     */
    public static final String CAPTCHA_RESPONSE_ID = "responseId";
    public static final String CAPTCHA_USER_INPUT = "userInput";

    /**
     * Null JSON gives null; a missing responseId becomes "", and bitmap stays null unless a
     * "param" object is present, in which case ImageUtil decodes its pic_base64_data.
     */
    public static Captcha parseFromJson(JSONObject jsonObject) {
        Captcha captcha = null;
        if (jsonObject != null) {
            captcha = new Captcha();
            captcha.responseId = jsonObject.optString(CAPTCHA_RESPONSE_ID);
            JSONObject params = jsonObject.optJSONObject("param");
            if (params != null) {
                captcha.bitmap = ImageUtil.base64ToBitmap(params.optString("pic_base64_data"));
            }
        }
        return captcha;
    }
}
