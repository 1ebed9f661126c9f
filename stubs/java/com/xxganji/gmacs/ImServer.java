/*
 * Stand-in for the IM server and the other side of every talk. The real native client and its
 * server can't be had; this keeps users, contacts, messages and the session in memory, in this
 * process, so that the SDK's own code runs against it. Tests and the example use its public calls
 * to register users and public accounts, deliver a message from a user, kick the session off and
 * make its token invalid.
 *
 * Every stand-in class answers on the caller's thread, before the call returns.
 */
package com.xxganji.gmacs;

import com.xxganji.gmacs.proto.CommonPB;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class ImServer {

    /** Base of the remote URLs that uploads answer; nothing is ever fetched from it. */
    public static String fileBaseUrl = "http://localhost/gmacs/files/";

    static final String SERVER = "gmacs";
    static final String CLIENT = "client";
    static final int NOT_LOGGED_IN = 1001;
    static final int NO_NETWORK = 1002;
    static final int NO_SUCH_FILE = 1003;
    static final int NO_SUCH_MESSAGE = 1004;
    static final int LOGIN_REFUSED = 40001;
    static final int UNKNOWN_USER = 40004;
    static final int NOT_CONTACT = 40005;
    static final int GROUP_TALK = 1005;

    /** One account on the server, with the client's store of its messages. */
    static final class Account {
        CommonPB.UserInfo info;
        boolean publicAccount;
        String menuJson = "";
        final Map<String, Boolean> contacts = new LinkedHashMap<>(); // key -> starred
        final Map<String, String> remarks = new HashMap<>();
        final Set<String> blacked = new HashSet<>();
        final Map<String, String> reports = new LinkedHashMap<>();
        final LinkedHashMap<Long, CommonPB.Msg> msgs = new LinkedHashMap<>();
        final Set<Long> shown = new HashSet<>();
    }

    private static final ImServer INSTANCE = new ImServer();

    public static ImServer getInstance() {
        return INSTANCE;
    }

    private ImServer() {
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    String session;
    CommonPB.NetworkStatus network;
    private final AtomicLong localIds = new AtomicLong();
    private final AtomicLong msgIds = new AtomicLong(1000);

    static String key(String id, int source) {
        return source + ":" + id;
    }

    static CommonPB.NativeError error(int code, String message, String category) {
        return CommonPB.NativeError.newBuilder().setErrorCode(code).setErrorMessage(message).setErrorCategory(category).build();
    }

    static CommonPB.NativeError ok() {
        return error(0, "", SERVER);
    }

    static CommonPB.NativeError notLoggedIn() {
        return error(NOT_LOGGED_IN, "not logged in", CLIENT);
    }

    static CommonPB.NativeError unknownUser() {
        return error(UNKNOWN_USER, "user not found", SERVER);
    }

    /** The logged-in account, or null. */
    Account me() {
        return session == null ? null : accounts.get(session);
    }

    Account account(String id, int source) {
        return accounts.get(key(id, source));
    }

    long nextLocalId() {
        return localIds.incrementAndGet();
    }

    long nextMsgId() {
        return msgIds.incrementAndGet();
    }

    /** The account on the other side of a stored message's talk. */
    static String otherKey(CommonPB.Msg msg, String self) {
        String sender = key(msg.getSenderId(), msg.getSenderSource());
        if (msg.getMsgType() == GROUP_TALK || sender.equals(self)) {
            return key(msg.getToId(), msg.getToSource());
        }
        return sender;
    }

    static boolean inTalk(CommonPB.Msg msg, String self, String otherId, int talkType) {
        String other = otherKey(msg, self);
        return msg.getMsgType() == talkType && other.substring(other.indexOf(':') + 1).equals(otherId);
    }

    synchronized Account register(String id, int source, String name, String nameSpell, int userType) {
        Account account = accounts.get(key(id, source));
        if (account == null) {
            account = new Account();
            accounts.put(key(id, source), account);
        }
        account.info = CommonPB.UserInfo.newBuilder().setUserId(id).setUserSource(source).setUserName(name)
                .setNameSpell(nameSpell).setUserType(userType).build();
        return account;
    }

    public void registerUser(String id, int source, String name, String nameSpell, int userType) {
        register(id, source, name, nameSpell, userType);
    }

    public synchronized void registerPublicAccount(String id, int source, String name, String nameSpell, int userType, String menuJson) {
        Account account = register(id, source, name, nameSpell, userType);
        account.publicAccount = true;
        account.menuJson = menuJson;
    }

    /** The profile JSON that a message carries for its sender. */
    static String profileJson(CommonPB.UserInfo info) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", info.getUserId());
            json.put("user_source", info.getUserSource());
            json.put("user_name", info.getUserName());
            json.put("avatar", info.getAvatar());
            json.put("user_type", info.getUserType());
            json.put("gender", info.getGender());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /**
     * The registered user sends a message to the logged-in one: it is stored unread and not played,
     * then given to the RecvMsgListener. Returns null when nobody is logged in or the sender is
     * unknown.
     */
    public CommonPB.Msg deliver(String fromId, int fromSource, int msgType, String contentType, String contentJson) {
        CommonPB.Msg msg;
        synchronized (this) {
            Account from = account(fromId, fromSource);
            Account me = me();
            if (from == null || me == null) {
                return null;
            }
            msg = CommonPB.Msg.newBuilder().setSenderId(fromId).setSenderSource(fromSource)
                    .setSenderInfo(profileJson(from.info)).setToId(me.info.getUserId()).setToSource(me.info.getUserSource())
                    .setMsgType(msgType).setContentType(contentType).setContent(contentJson).build();
            msg = store(me, msg, nextMsgId());
        }
        Message.getInstance().received(msg);
        return msg;
    }

    /** Stores a received copy of msg in the account's store. */
    CommonPB.Msg store(Account account, CommonPB.Msg msg, long msgId) {
        CommonPB.Msg copy = msg.toBuilder().setLocalId(nextLocalId()).setMsgId(msgId).setUpdateTime(System.currentTimeMillis())
                .setSendStatus(CommonPB.SendStatus.MSG_SENT).setReadStatus(CommonPB.ReadStatus.MSG_UNREAD)
                .setPlayStatus(CommonPB.PlayStatus.MSG_NOT_PLAYED).build();
        account.msgs.put(copy.getLocalId(), copy);
        return copy;
    }

    /** Another device logs in with this account: the session ends with error 2. */
    public void kickOff() {
        endSession(error(2, "kicked off", SERVER), CommonPB.ConnectionStatus.CONNECTION_STATUS_KICKED_OFF);
    }

    /** The session's token is no longer valid: the session ends with error 8. */
    public void invalidateToken() {
        endSession(error(8, "token invalid", SERVER), CommonPB.ConnectionStatus.CONNECTION_STATUS_DISCONNECTED);
    }

    private void endSession(CommonPB.NativeError error, CommonPB.ConnectionStatus status) {
        synchronized (this) {
            session = null;
        }
        Client.getInstance().connectStatusChanged(error, status);
    }

    /** Forgets every account, message and the session; registered listeners stay. */
    public synchronized void reset() {
        accounts.clear();
        session = null;
        network = null;
        Client.getInstance().resetCaptcha();
    }

    /** The remote URL of an uploaded file, made from its content; null when it can't be read. */
    static String upload(String path, String extension) {
        try {
            byte[] data = Files.readAllBytes(new File(path).toPath());
            StringBuilder hex = new StringBuilder(fileBaseUrl);
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.append(extension).toString();
        } catch (Exception e) {
            return null;
        }
    }
}
