/*
 * Wraps the native Client singleton for login, connection tracking and HTTP-style session
 * requests. init wires analytics, the native client, connection, log-view and toast listeners and
 * the system proxy, and must run before loginAsync or the request methods. Native connection
 * events update connectionStatus and loggedIn, then fan out to the registered ConnectListeners.
 * Each request method sends a path and a parameter map through requestSession. It then reduces the
 * transport error and the JSON content wrapper to one error code and message for its callback.
 */
package com.common.gmacs.core;

import android.net.Proxy;
import android.text.TextUtils;

import com.common.gmacs.downloader.RequestManager;
import com.common.gmacs.parse.captcha.Captcha;
import com.common.gmacs.parse.contact.GmacsUser;
import com.common.gmacs.parse.contact.UserOnlineInfo;
import com.common.gmacs.provider.GmacsProviderManager;
import com.common.gmacs.provider.UserInfoDB;
import com.common.gmacs.utils.GLog;
import com.common.gmacs.utils.GmacsEnvi;
import com.common.gmacs.utils.GmacsUtils;
import com.common.gmacs.utils.ToastUtil;
import com.dortefen.wmdalite.api.WmdaLiteAPI;
import com.xxganji.gmacs.Client;
import com.xxganji.gmacs.proto.ClientPB;
import com.xxganji.gmacs.proto.CommonPB;

import java.util.ArrayList;
import java.util.HashMap;

public class ClientManager {
    private static final String TAG = ClientManager.class.getSimpleName();

    /**
     * Guarded by this object's monitor: add, remove and both notify loops are synchronized, so
     * registration cannot change the list while a notification walks it.
     */
    private volatile ArrayList<ConnectListener> listenerArray = new ArrayList<>();

    /**
     * Set to true as soon as loginAsync starts. It is cleared by cleanup, by a login result of
     * 40000 or more, by a kick-off, and by token-invalid errors 8 or 9.
     */
    private boolean loggedIn = false;

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Holds the last ConnectionStatus number from the native client. It is forced to 4 on
     * kick-off.
     */
    private int connectionStatus;

    /**
     * Set only when a login result code is below 40000, and 0 until then.
     */
    private long loginTimeStamp;

    public long getLoginTimeStamp() {
        return loginTimeStamp;
    }

    private static ClientManager instance = null;

    public static ClientManager getInstance() {
        if (null == instance) {
            synchronized (ClientManager.class) {
                if (null == instance) {
                    instance = new ClientManager();
                }
            }
        }
        return instance;
    }

    private ClientManager() {
    }

    public interface LoginCb {
        void done(int errorCode, String errorMessage);
    }

    public interface ConnectListener {
        void connectStatusChanged(int status);

        void connectionTokenInvalid(String errorMessage);
    }

    public interface PopLogViewListener {
        void onShowLogView(String logMessage);
    }

    /**
     * Only one log-view listener is kept, and registering another replaces it. It is read on each
     * log message, so it can be swapped or cleared after init.
     */
    private PopLogViewListener popLogViewListener;

    public void registerLogViewListener(PopLogViewListener popLogViewListener) {
        this.popLogViewListener = popLogViewListener;
    }

    public void unRegisterLogViewListener() {
        this.popLogViewListener = null;
    }

    public void init(String cacheDir, String appId, String appKey, String appSecret) {
        // appSecret must hold at least one '-' when analytics is enabled, or secretParts[1]
        // throws; e.g. "a-b" gives "a" and "b".
        if (Gmacs.getInstance().setWMDAEnabled(true)) {
            String[] secretParts = appSecret.split("\\-");
            WmdaLiteAPI.init(GmacsEnvi.appContext, secretParts[0], secretParts[1], "", false, false);
            WmdaLiteAPI.setActivityDurationTrackEnable(false);
        }
        // The native client is initialised before any listener is registered on it or its network
        // status and proxy are set.
        Client.getInstance().init(cacheDir, appId, appKey, appSecret);
        regConnectListener();
        Client.getInstance().setNetworkStatus(GmacsUtils.getNetworkStatus(GmacsEnvi.appContext));

        //本地logview监听
        regLogviewListener(new OnPopLogViewListener() {
            @Override
            public void onPopLogView(String logMessage) {
                // The local listener forwards only while a PopLogViewListener is registered, and
                // it drops messages otherwise.
                if (popLogViewListener != null) {
                    popLogViewListener.onShowLogView(logMessage);
                }
            }
        });
        regToastListener(new OnPopToastListener() {
            @Override
            public void onPopToast(final String toastmsg) {
                ToastUtil.showToast(toastmsg);
            }
        });
        setProxy();
    }

    interface OnPopLogViewListener {
        void onPopLogView(String logMessage);
    }

    interface OnPopToastListener {
        void onPopToast(String toast);
    }

    /**
     * Each listener gets the current connectionStatus value, not the status carried by the
     * triggering event.
     */
    private synchronized void notifyConnectStatusChanged() {
        for (ConnectListener listener : listenerArray) {
            listener.connectStatusChanged(connectionStatus);
        }
    }

    private synchronized void notifyTokenInvalidChanged(String errorMessage) {
        for (ConnectListener listener : listenerArray) {
            listener.connectionTokenInvalid(errorMessage);
        }
    }

    public int getConnectionStatus() {
        return connectionStatus;
    }

    public void cleanup() {
        // Unlike loginAsync, this leaves loginTimeStamp and the per-user database name as they
        // were.
        Client.getInstance().cleanup();
        loggedIn = false;
    }

    /**
     * Resets the native client, switches per-user state to the new identity, then logs in
     * asynchronously. The per-user key joins id and source, so userId "123" with userSource 2
     * gives "123_2" and database "123_2.db". loggedIn is true before the server answers and is
     * cleared again if the result fails.
     */
    public void loginAsync(final String userId, final String userName, final int userSource, final String userToken, final String sessionToken, int fakeLogin, final LoginCb cb) {
        Client.getInstance().cleanup();
        this.loggedIn = true;
        GmacsUser.getInstance().init(userId, userName, userSource, userToken, sessionToken, fakeLogin);
        String userIdentifier = userId + "_" + userSource;
        // The open helper is cleared in the same step that points DB_NAME at the new user's file.
        GmacsProviderManager.getInstance().mOpenHelper = null;
        UserInfoDB.DB_NAME = userIdentifier + ".db";
        RequestManager.getInstance().init(userIdentifier);
        Client.getInstance().loginAsync(userId, userName, userSource, userToken, sessionToken, new Client.LoginCb() {
            @Override
            public void done(final CommonPB.NativeError error) {
                if (Gmacs.getInstance().isWMDAEnabled()) {
                    HashMap<String, String> extra = new HashMap<String, String>();
                    extra.put("connect", String.valueOf(error.getErrorCode()));
                    extra.put("msg", error.getErrorMessage());
                    extra.put("userId", userId);
                    extra.put("usersource", String.valueOf(userSource));
                    WmdaLiteAPI.trackEvent(GmacsEnvi.appContext, "1000", extra);
                }
                // Codes below 40000 count as a successful login, so 0 stamps the time while 40001
                // clears loggedIn. The callback fires in both cases with the raw code and message.
                if (error.getErrorCode() < 40000) {
                    loginTimeStamp = System.currentTimeMillis();
                } else {
                    loggedIn = false;
                }
                if (cb != null) {
                    cb.done(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    public void setServerLevel(int serverLevel) {
        Client.getInstance().setServerLevel(CommonPB.ServerLevel.valueOf(serverLevel));
    }

    public void setNetworkStatus(int networkStatus) {
        Client.getInstance().setNetworkStatus(CommonPB.NetworkStatus.valueOf(networkStatus));
    }

    public void setProxy() {
        String proHost = Proxy.getDefaultHost();
        int proPort = Proxy.getDefaultPort();
        GLog.d(TAG, "setProxy.proHost:" + proHost + ",proPort:" + proPort);
        // TextUtils.isEmpty is true for null, and protobuf builder setters reject null. So a
        // missing proxy host is sent as an empty string alongside whatever port the system
        // reports.
        if (TextUtils.isEmpty(proHost)) {
            proHost = "";
        }
        ClientPB.ProxyInfo.Builder builder = ClientPB.ProxyInfo.newBuilder();
        ClientPB.ProxyInfo proxyInfo = builder.setHost(proHost).setPort(proPort).build();
        Client.getInstance().setProxy(proxyInfo);
    }

    /**
     * Registering the same listener twice has no effect, because the contains check keeps each
     * listener once.
     */
    public synchronized void regConnectListener(ConnectListener listener) {
        if (!listenerArray.contains(listener)) {
            listenerArray.add(listener);
        }
    }

    private void regConnectListener() {
        Client.getInstance().regConnectListener(new Client.ConnectListener() {
            @Override
            public void connectStatusChanged(CommonPB.NativeError nativeError, CommonPB.ConnectionStatus status) {
                // The status is stored before any special handling, so a kick-off overwrites it
                // with 4 below.
                connectionStatus = status.getNumber();
                GLog.d(TAG, "connectStatusChanged:" + status.getNumber());
                GLog.d(TAG, "connectStatusChanged.errorCode:" + nativeError.getErrorCode() + ",errorCategory:" + nativeError.getErrorCategory() + ",errorMessage:" + nativeError.getErrorMessage());
                // Error code 2 with category "gmacs" is treated as a kick-off. It is tracked as
                // analytics event "1001" when enabled, the status becomes 4 and loggedIn is
                // cleared.
                if (nativeError.getErrorCode() == 2 && "gmacs".equals(nativeError.getErrorCategory())) {
                    if (Gmacs.getInstance().isWMDAEnabled()) {
                        HashMap<String, String> extra = new HashMap<String, String>();
                        extra.put("kickoff", String.valueOf(nativeError.getErrorCode()));
                        extra.put("msg", nativeError.getErrorCategory());
                        extra.put("userId", Gmacs.getInstance().getGmacsUserInfo().userId);
                        extra.put("usersource", String.valueOf(Gmacs.getInstance().getGmacsUserInfo().userSource));
                        WmdaLiteAPI.trackEvent(GmacsEnvi.appContext, "1001", extra);
                    }
                    // kicked off
                    connectionStatus = 4;
                    loggedIn = false;
                    GLog.d(TAG, "connectStatusChanged:KICK_OFF!!");
                }
                // Codes 8 and 9 go only to connectionTokenInvalid and send no status notification.
                // Every other code, including the kick-off code 2, notifies listeners with
                // connectionStatus. For example, a kick-off reaches them as status 4.
                if (nativeError.getErrorCode() == 8 || nativeError.getErrorCode() == 9) {
                    notifyTokenInvalidChanged(nativeError.getErrorMessage());
                    loggedIn = false;
                } else {
                    notifyConnectStatusChanged();
                }
            }
        });
    }

    /**
     * Removing a listener that was never registered does nothing.
     */
    public synchronized void unRegConnectListener(ConnectListener listener) {
        if (listenerArray.contains(listener)) {
            listenerArray.remove(listener);
        }
    }

    private void regToastListener(final OnPopToastListener listener) {
        // The native toast is forwarded as is, and init passes a listener that shows it through
        // ToastUtil.
        Client.getInstance().regToastListener(new Client.ToastListener() {
            @Override
            public void popToast(String toastmsg) {
                if (listener != null) {
                    listener.onPopToast(toastmsg);
                }
            }
        });
    }

    private void regLogviewListener(final OnPopLogViewListener listener) {
        Client.getInstance().regLogviewListener(new Client.LogviewListener() {
            @Override
            public void popLogview(String logMessage) {
                if (listener != null) {
                    listener.onPopLogView(logMessage);
                }
            }
        });
    }

    public interface MergeUserCb {
        void done(int errorCode, String errorMessage);
    }

    /**
     * The native error code and message are passed to cb unchanged, and a null cb skips the
     * callback.
     */
    public void mergeUserAsync(final String toMergeUserId, final int toMergeUserSource, final MergeUserCb cb) {
        Client.getInstance().mergeUserAsync(toMergeUserId, toMergeUserSource, new Client.MergeUserCb() {
            @Override
            public void done(CommonPB.NativeError error) {
                if (cb != null) {
                    cb.done(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    public interface ValidateCaptchaCb {
        void onValidateCaptcha(int errorCode, String errorMessage);
    }

    /**
     * The outcome has three levels. A non-zero transport code is returned as is. Otherwise the
     * JSON wrapper's own code and message win. A response that cannot be parsed into a wrapper is
     * reported as ERROR_JSON_PARSE.
     */
    public void validateCaptcha(final String responseId, final String userInput, final ValidateCaptchaCb cb) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userInput", userInput);
        params.put("responseId", responseId);
        Client.getInstance().requestSession("/msg/validate_captcha", true, params, new Client.UrlSessionCb() {

            @Override
            public void done(CommonPB.NativeError nativeError, String resp) {
                int errorCode = nativeError.getErrorCode();
                String errorMessage = nativeError.getErrorMessage();
                if (errorCode == 0) {
                    Gmacs.ContentWrapper contentWrapper = Gmacs.ContentWrapper.parseContentWrapper(resp);
                    if (null != contentWrapper) {
                        errorCode = contentWrapper.getErrorCode();
                        errorMessage = contentWrapper.getErrorMessage();
                    } else {
                        errorCode = Gmacs.Error.ERROR_JSON_PARSE.getErrorCode();
                        errorMessage = Gmacs.Error.ERROR_JSON_PARSE.getErrorMessage();
                    }
                }
                if (cb != null) {
                    cb.onValidateCaptcha(errorCode, errorMessage);
                }
            }
        });
    }

    public interface UpdateCaptchaCb {
        void onUpdateCaptcha(int errorCode, String errorMessage, Captcha captcha);
    }


    /**
     * Same request path as getCaptcha, but with normal_get set to "1" instead of "0".
     */
    public void updateCaptcha(final UpdateCaptchaCb cb) {
        HashMap<String, String> params = new HashMap<>();
        params.put("normal_get", "1");
        Client.getInstance().requestSession("/msg/get_captcha", true, params, new Client.UrlSessionCb() {

            @Override
            public void done(CommonPB.NativeError nativeError, String resp) {
                int errorCode = nativeError.getErrorCode();
                String errorMessage = nativeError.getErrorMessage();
                Captcha captcha = null;
                if (errorCode == 0) {
                    Gmacs.ContentWrapper contentWrapper = Gmacs.ContentWrapper.parseContentWrapper(resp);
                    if (null != contentWrapper) {
                        errorCode = contentWrapper.getErrorCode();
                        errorMessage = contentWrapper.getErrorMessage();
                        // Captcha data is parsed only when the wrapper reports code 0. A non-zero
                        // wrapper code is returned with a null captcha.
                        if (errorCode == 0) {
                            captcha = Captcha.parseFromJson(contentWrapper.getData());
                        }
                    }
                    // This covers a missing wrapper and captcha data that would not parse. Both
                    // arrive here with code 0 and no captcha, and both are reported as
                    // ERROR_JSON_PARSE, so the callback never sees code 0 with a null captcha.
                    if (null == captcha && errorCode == 0) {
                        errorCode = Gmacs.Error.ERROR_JSON_PARSE.getErrorCode();
                        errorMessage = Gmacs.Error.ERROR_JSON_PARSE.getErrorMessage();
                    }
                }
                if (cb != null) {
                    cb.onUpdateCaptcha(errorCode, errorMessage, captcha);
                }
            }
        });
    }

    public interface GetCaptchaCb {
        void onGetCaptcha(int errorCode, String errorMessage, Captcha captcha);
    }

    /**
     * Mirrors updateCaptcha except that normal_get is "0". The same transport, wrapper and parse
     * error rules apply to the captcha it returns.
     */
    public void getCaptcha(final GetCaptchaCb cb) {
        HashMap<String, String> params = new HashMap<>();
        params.put("normal_get", "0");
        Client.getInstance().requestSession("/msg/get_captcha", true, params, new Client.UrlSessionCb() {

            @Override
            public void done(CommonPB.NativeError nativeError, String resp) {
                int errorCode = nativeError.getErrorCode();
                String errorMessage = nativeError.getErrorMessage();
                Captcha captcha = null;
                if (errorCode == 0) {
                    Gmacs.ContentWrapper contentWrapper = Gmacs.ContentWrapper.parseContentWrapper(resp);
                    if (null != contentWrapper) {
                        errorCode = contentWrapper.getErrorCode();
                        errorMessage = contentWrapper.getErrorMessage();
                        if (errorCode == 0) {
                            captcha = Captcha.parseFromJson(contentWrapper.getData());
                        }
                    }
                    if (null == captcha && errorCode == 0) {
                        errorCode = Gmacs.Error.ERROR_JSON_PARSE.getErrorCode();
                        errorMessage = Gmacs.Error.ERROR_JSON_PARSE.getErrorMessage();
                    }
                }
                if (cb != null) {
                    cb.onGetCaptcha(errorCode, errorMessage, captcha);
                }
            }
        });
    }

    public interface GetUserOnlineInfoCb {
        void onGetUserOnlineInfo(int errorCode, String errorMessage, UserOnlineInfo userOnlineInfo);
    }

    /**
     * The user source is sent as its decimal string, so userSource 2 becomes target_user_source
     * "2".
     */
    public void getUserOnlineInfo(final String userId, final int userSource, final GetUserOnlineInfoCb cb) {
        HashMap<String, String> params = new HashMap<>();
        params.put("target_user_id", userId);
        params.put("target_user_source", String.valueOf(userSource));
        Client.getInstance().requestSession("/user/get_user_online_info", true, params, new Client.UrlSessionCb() {

            @Override
            public void done(CommonPB.NativeError nativeError, String resp) {
                int errorCode = nativeError.getErrorCode();
                String errorMessage = nativeError.getErrorMessage();
                UserOnlineInfo userOnlineInfo = null;
                if (errorCode == 0) {
                    Gmacs.ContentWrapper contentWrapper = Gmacs.ContentWrapper.parseContentWrapper(resp);
                    if (null != contentWrapper) {
                        errorCode = contentWrapper.getErrorCode();
                        errorMessage = contentWrapper.getErrorMessage();
                        if (errorCode == 0) {
                            userOnlineInfo = UserOnlineInfo.parseFromJson(contentWrapper.getData());
                        }
                    }
                    // A zero code with no parsed info, whether from a missing wrapper or
                    // unreadable data, becomes ERROR_JSON_PARSE. The info is therefore non-null
                    // exactly when the callback receives code 0.
                    if (null == userOnlineInfo && errorCode == 0) {
                        errorCode = Gmacs.Error.ERROR_JSON_PARSE.getErrorCode();
                        errorMessage = Gmacs.Error.ERROR_JSON_PARSE.getErrorMessage();
                    }
                }
                if (cb != null) {
                    cb.onGetUserOnlineInfo(errorCode, errorMessage, userOnlineInfo);
                }
            }
        });
    }
}
