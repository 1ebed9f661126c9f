/*
 * Stand-in for the native IM client's session part (see ImServer). It answers on the caller's
 * thread, before the call returns.
 */
package com.xxganji.gmacs;

import android.text.TextUtils;

import com.xxganji.gmacs.proto.ClientPB;
import com.xxganji.gmacs.proto.CommonPB;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class Client {

    public interface LoginCb {
        void done(CommonPB.NativeError error);
    }

    public interface MergeUserCb {
        void done(CommonPB.NativeError error);
    }

    public interface ConnectListener {
        void connectStatusChanged(CommonPB.NativeError error, CommonPB.ConnectionStatus status);
    }

    public interface ToastListener {
        void popToast(String toastmsg);
    }

    public interface LogviewListener {
        void popLogview(String logMessage);
    }

    public interface UrlSessionCb {
        void done(CommonPB.NativeError error, String resp);
    }

    private static final Client INSTANCE = new Client();

    public static Client getInstance() {
        return INSTANCE;
    }

    private Client() {
    }

    private final ImServer server = ImServer.getInstance();
    private final SecureRandom random = new SecureRandom();
    String cacheDir;
    String appId;
    CommonPB.ServerLevel serverLevel;
    ClientPB.ProxyInfo proxy;
    private ConnectListener connectListener;
    ToastListener toastListener;
    LogviewListener logviewListener;
    private String captchaId;
    private String captchaCode;

    public synchronized void init(String cacheDir, String appId, String appKey, String appSecret) {
        this.cacheDir = cacheDir;
        this.appId = appId;
    }

    public synchronized void setServerLevel(CommonPB.ServerLevel level) {
        serverLevel = level;
    }

    public void setNetworkStatus(CommonPB.NetworkStatus status) {
        synchronized (server) {
            server.network = status;
        }
    }

    public synchronized void setProxy(ClientPB.ProxyInfo proxyInfo) {
        proxy = proxyInfo;
    }

    public synchronized void regConnectListener(ConnectListener listener) {
        connectListener = listener;
    }

    public synchronized void regToastListener(ToastListener listener) {
        toastListener = listener;
    }

    public synchronized void regLogviewListener(LogviewListener listener) {
        logviewListener = listener;
    }

    void connectStatusChanged(CommonPB.NativeError error, CommonPB.ConnectionStatus status) {
        ConnectListener listener;
        synchronized (this) {
            listener = connectListener;
        }
        if (listener != null) {
            listener.connectStatusChanged(error, status);
        }
    }

    /**
     * An empty user id or token is refused. Otherwise the user, registered on the server if it is
     * new, is logged in and the connect listener hears the connected status.
     */
    public void loginAsync(String userId, String userName, int userSource, String userToken, String sessionToken, LoginCb cb) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userToken)) {
            cb.done(ImServer.error(ImServer.LOGIN_REFUSED, "user id and token are required", ImServer.SERVER));
            return;
        }
        synchronized (server) {
            if (server.account(userId, userSource) == null) {
                server.register(userId, userSource, userName, "", 0);
            }
            server.session = ImServer.key(userId, userSource);
        }
        cb.done(ImServer.ok());
        connectStatusChanged(ImServer.ok(), CommonPB.ConnectionStatus.CONNECTION_STATUS_CONNECTED);
    }

    public void cleanup() {
        synchronized (server) {
            server.session = null;
        }
    }

    /** Moves the other account's contacts and messages into the logged-in one. */
    public void mergeUserAsync(String userId, int userSource, MergeUserCb cb) {
        CommonPB.NativeError error = ImServer.ok();
        synchronized (server) {
            ImServer.Account me = server.me();
            ImServer.Account other = server.account(userId, userSource);
            if (me == null) {
                error = ImServer.notLoggedIn();
            } else if (other == null) {
                error = ImServer.unknownUser();
            } else {
                for (Map.Entry<String, Boolean> contact : other.contacts.entrySet()) {
                    if (!contact.getKey().equals(server.session) && !me.contacts.containsKey(contact.getKey())) {
                        me.contacts.put(contact.getKey(), contact.getValue());
                    }
                }
                for (CommonPB.Msg msg : other.msgs.values()) {
                    CommonPB.Msg copy = msg.toBuilder().setLocalId(server.nextLocalId()).build();
                    me.msgs.put(copy.getLocalId(), copy);
                }
                other.contacts.clear();
                other.msgs.clear();
            }
        }
        cb.done(error);
        if (error.getErrorCode() == 0) {
            Contacts.getInstance().changed();
        }
    }

    synchronized void resetCaptcha() {
        captchaId = null;
        captchaCode = null;
    }

    /** Serves the session requests: captcha, its check and a user's online status. */
    public void requestSession(String path, boolean post, Map<String, String> params, UrlSessionCb cb) {
        JSONObject resp = new JSONObject();
        JSONObject data = new JSONObject();
        int code = 0;
        String message = "";
        try {
            switch (path) {
                case "/msg/get_captcha":
                    synchronized (this) {
                        if (captchaCode == null || !"1".equals(params.get("normal_get"))) {
                            captchaId = UUID.randomUUID().toString();
                            captchaCode = String.format("%04d", random.nextInt(10000));
                        }
                        data.put("responseId", captchaId);
                        data.put("param", new JSONObject().put("pic_base64_data", renderCaptcha(captchaCode)));
                    }
                    break;
                case "/msg/validate_captcha":
                    synchronized (this) {
                        if (captchaId == null || !captchaId.equals(params.get("responseId"))) {
                            code = 40021;
                            message = "captcha expired";
                        } else if (!captchaCode.equals(params.get("userInput"))) {
                            code = 40022;
                            message = "captcha wrong";
                        } else {
                            resetCaptcha();
                        }
                    }
                    break;
                case "/user/get_user_online_info":
                    synchronized (server) {
                        int source = Integer.parseInt(params.get("target_user_source"));
                        String target = ImServer.key(params.get("target_user_id"), source);
                        if (!server.accounts.containsKey(target)) {
                            code = ImServer.UNKNOWN_USER;
                            message = "user not found";
                        } else {
                            boolean online = target.equals(server.session);
                            data.put("is_online", online ? 1 : 0);
                            data.put("client_type", online ? new JSONArray().put("android") : new JSONArray());
                        }
                    }
                    break;
                default:
                    code = 40400;
                    message = "unknown path " + path;
            }
            resp.put("error_code", code).put("error_msg", message);
            if (code == 0) {
                resp.put("data", data);
            }
        } catch (JSONException | IOException e) {
            cb.done(ImServer.error(1005, e.toString(), ImServer.CLIENT), "");
            return;
        }
        cb.done(ImServer.ok(), resp.toString());
    }

    /** Draws the digits as seven-segment shapes on a small PNG, with noise dots, in base64. */
    private String renderCaptcha(String code) throws IOException {
        // Segments a to g of each digit, as bits 0 to 6.
        int[] digitSegments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] segmentRects = {{2, 0, 10, 2}, {12, 2, 2, 10}, {12, 14, 2, 10}, {2, 24, 10, 2},
                {0, 14, 2, 10}, {0, 2, 2, 10}, {2, 12, 10, 2}};
        BufferedImage image = new BufferedImage(88, 36, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, random.nextInt(12) == 0 ? 0x999999 : 0xFFFFFF);
            }
        }
        for (int i = 0; i < code.length(); i++) {
            int segments = digitSegments[code.charAt(i) - '0'];
            for (int s = 0; s < 7; s++) {
                if ((segments >> s & 1) == 0) {
                    continue;
                }
                int[] r = segmentRects[s];
                for (int x = 0; x < r[2]; x++) {
                    for (int y = 0; y < r[3]; y++) {
                        image.setRGB(6 + i * 20 + r[0] + x, 5 + r[1] + y, 0x203080);
                    }
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
