/*
 * Process-wide entry point of the SDK: an eagerly created singleton that stores the user info
 * required before login and a WMDA flag, and forwards environment, logging and login settings to
 * GmacsEnvi, GLog and ClientManager. It also holds constant sets used elsewhere: server
 * environment levels, error codes with localized messages, and integer-coded enums for talk type,
 * gender, business source, user type and user source. ContentWrapper reads a JSON reply with
 * error_code, error_msg and data keys. initialize must run before anything reads
 * GmacsEnvi.appContext, including the Error enum, and setGmacsUserInfo must come before
 * loginAsync.
 */
package com.common.gmacs.core;

import android.app.Application;

import com.common.gmacs.R;
import com.common.gmacs.parse.message.GmacsUserInfo;
import com.common.gmacs.utils.GLog;
import com.common.gmacs.utils.GmacsEnvi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gmacs入口类
 */

public class Gmacs {

    private static final String TAG = Gmacs.class.getSimpleName();

    /**
     * Levels passed to setServerEnvi and from there to ClientManager.setServerLevel.
     */
    public static final int SERVER_ONLINE = 0;//正式环境
    public static final int SERVER_RDTEST = 1;//研发环境
    public static final int SERVER_QATEST = 2;//测试环境
    public static final int SERVER_PREREALEASE = 3;//预发布环境
    public static final int SERVER_INTEGRATE = 4;//集成环境

    /**
     * Only stored and read back; false until setWMDAEnabled changes it.
     */
    private boolean isWMDAEnabled;

    /**
     * Must be set before loginAsync, which refuses to log in while it is null.
     */
    private GmacsUserInfo gmacsUserInfo;

    public GmacsUserInfo getGmacsUserInfo() {
        return gmacsUserInfo;
    }

    public void setGmacsUserInfo(GmacsUserInfo gmacsUserInfo) {
        this.gmacsUserInfo = gmacsUserInfo;
    }

    /**
     * SDk初始化
     */
    public void initialize(Application application) {
        // Sets up GmacsEnvi from the application, which other code reads through
        // GmacsEnvi.appContext, then prints the environment.
        GmacsEnvi.initialize(application);
        GmacsEnvi.print();
    }

    private Gmacs() {
    }

    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static Gmacs instance = new Gmacs();

    public static Gmacs getInstance() {
        return instance;
    }

    /**
     * 设置服务环境
     *
     * @param serverLevel Gmacs.SERVER_ONLINE, Gmacs.SERVER_RDTEST, Gmacs.SERVER_QATEST, Gmacs.SERVER_PREREALEASE, Gmacs.SERVER_INTEGRATE
     */
    public void setServerEnvi(int serverLevel) {
        ClientManager.getInstance().setServerLevel(serverLevel);
    }

    /**
     * 设置是否打印SDK log
     */
    public void setLoggable(boolean loggable) {
        // A static flag in GLog, so it affects logging for the whole process.
        GLog.loggable = loggable;
    }

    /**
     * 是否允许向WMDA发送数据
     * 默认是false
     */
    public boolean setWMDAEnabled(boolean enable) {
        // Returns the value it was given, not the previous setting.
        isWMDAEnabled = enable;
        return enable;
    }

    /**
     * 获取向WMDA发送数据权限
     */
    public boolean isWMDAEnabled() {
        return isWMDAEnabled;
    }

    public void loginAsync(final String strUserId, final String strPoint, final int loginType, final String gmacsToken, final String authToken, final int businessID, final ClientManager.LoginCb cb) {
        // Without user info the call only logs an error and returns; cb is never invoked, so
        // callers must not wait on it in that case.
        if (null == gmacsUserInfo) {
            GLog.e(TAG, "登陆前必须传入透传字段，GmacsUserInfo");
             return;
        }
        ClientManager.getInstance().loginAsync(strUserId, strPoint, loginType, gmacsToken, authToken, businessID, cb);
    }

    /**
     * 内容封装类
     */
    public static class ContentWrapper {

        private int errorCode;

        private String errorMessage;

        private JSONObject data;

        public JSONObject getData() {
            return data;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        /**
         * Returns null when the text is not valid JSON. Missing keys fall back to the opt
         * defaults: for {"error_code":0} the result has errorCode 0, an empty errorMessage and
         * null data.
         */
        public static ContentWrapper parseContentWrapper(String strJSON) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(strJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ContentWrapper contentWrapper = null;
            if (null != jsonObject) {
                contentWrapper = new ContentWrapper();
                contentWrapper.errorCode = jsonObject.optInt("error_code");
                contentWrapper.errorMessage = jsonObject.optString("error_msg");
                contentWrapper.data = jsonObject.optJSONObject("data");
            }
            return contentWrapper;
        }
    }

    /**
     * 错误码全局定义
     */
    public enum Error {

        /**
         * 消息内容超出最大
         */
        ERROR_MESSAGE_CONTENT_OVERFLOW(30001, GmacsEnvi.appContext.getString(R.string.error_message_content_overflow)),

        /**
         * 无效的本地路径
         */
        ERROR_INVALID_LOCAL_PATH(30004, GmacsEnvi.appContext.getString(R.string.error_invalid_local_path)),

        /**
         * JSON解析失败
         */
        ERROR_JSON_PARSE(32002, GmacsEnvi.appContext.getString(R.string.error_json_parse)),

        ;

        /**
         * The messages are looked up through GmacsEnvi.appContext when the enum class first loads,
         * so initialize must have run before any Error constant is touched.
         */
        private int errorCode;

        private String errorMessage;

        private Error(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public int getErrorCode() {
            return this.errorCode;
        }

        public String getErrorMessage() {
            return this.errorMessage;
        }
    }

    /**
     * Each talk type carries the integer code returned by getValue; the codes are not contiguous,
     * so use getValue rather than ordinal().
     */
    public enum TalkType {
        /**
         * 系统类会话
         */
        TALKETYPE_SYSTEM(1),
        /**
         * 普通联系人
         */
        TALKETYPE_NORMAL(2),
        /**
         * 公众号
         */
        TALKETYPE_OFFICIAL(3),
        /**
         * 客户请求
         */
        TALKETYPE_USER_REQUEST(4),
        /**
         * 发帖
         */
        TALKETYPE_POSTINGS(15),
        /**
         * 群聊
         */
        TALKETYPE_GROUP(1005);
        private int value;

        TalkType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Gender codes 0 to 2, exposed through getValue.
     */
    public enum Gender {
        /**
         * 未知性别
         */
        GENDER_UNKNOWN(0),
        /**
         * 男性
         */
        GENDER_MALE(1),
        /**
         * 女性
         */
        GENDER_FEMALE(2);
        private int value;

        Gender(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Business source codes 0 to 2, exposed through getValue.
     */
    public enum BusinessSource {
        /**
         * 未知
         */
        BUSINESSSOURCE_UNKNOWN(0),
        /**
         * 抢客户
         */
        BUSINESSSOURCE_QIANGKEHU(1),
        /**
         * 帮她找房
         */
        BUSINESSSOURCE_BANGTAZHAOFANG(2);
        private int value;

        BusinessSource(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * User type codes 0 to 7 in declaration order, exposed through getValue.
     */
    public enum UserType {
        /**
         * 未知
         */
        USERTYPE_UNKNOWN(0),
        /**
         * 普通用户
         */
        USERTYPE_NORMAL(1),
        /**
         * 客户经理
         */
        USERTYPE_MIDDLEMAN(2),
        /**
         * 系统通知
         */
        USERTYPE_SYSTEM(3),
        /**
         * 系统公众号
         */
        USERTYPE_OFFICIAL(4),
        /**
         * 对外客服
         */
        USERTYPE_SERVICE_EXTERNAL(5),
        /**
         * 对内客服
         */
        USERTYPE_SERVICE_INTERNAL(6),
        /**
         * 情报员
         */
        USERTYPE_SERVICE_INFORMATION(7);
        private int value;

        UserType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    /**
     * User source codes 0 to 6 in declaration order, exposed through getValue.
     */
    public enum UserSource {
        /**
         * gmacs平台类型
         */
        USERSOURCE_NEW(0),
        /**
         * 安居客平台
         */
        USERSOURCE_ANJUKE(1),
        /**
         * 58平台
         */
        USERSOURCE_58(2),
        /**
         * 赶集平台
         */
        USERSOURCE_GANJI(3),
        /**
         * 安居客微聊平台
         */
        USERSOURCE_ANJUKEWEILIAO(4),
        USERSOURCE_WUMI(5),
        USERSOURCE_YINGCAI(6);
        private int value;

        UserSource(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
