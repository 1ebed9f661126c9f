/*
 * Stand-in for the native IM client's contacts part (see ImServer). It answers on the caller's
 * thread, before the call returns.
 */
package com.xxganji.gmacs;

import com.xxganji.gmacs.proto.CommonPB;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Contacts {

    public interface GetContactsCb {
        void done(CommonPB.NativeError error, List<CommonPB.ContactInfo> contactInfos);
    }

    public interface GetUserInfoCb {
        void done(CommonPB.NativeError error, CommonPB.ContactInfo contactInfo, String userId, int userSource);
    }

    /** The shape of every callback that answers one user. */
    public interface UserCb {
        void done(CommonPB.NativeError error, String userId, int userSource);
    }

    public interface AddContactCb extends UserCb {
    }

    public interface DelContactCb extends UserCb {
    }

    public interface StarCb extends UserCb {
    }

    public interface UnStarCb extends UserCb {
    }

    public interface AddBlackListCb extends UserCb {
    }

    public interface DeleteBlackListCb extends UserCb {
    }

    public interface RemarkCb extends UserCb {
    }

    public interface RemarkLocalCb extends UserCb {
    }

    public interface IsBlackedCb {
        void done(CommonPB.NativeError error, int blackStatus);
    }

    public interface GetPublicAccountListCb {
        void done(CommonPB.NativeError error, List<CommonPB.UserInfo> accounts);
    }

    public interface GetPAFunctionConfCb {
        void done(CommonPB.NativeError error, String accountId, String functionConf, int userSource);
    }

    public interface ContactsChangeCb {
        void done();
    }

    public interface ReportUserCb {
        void done(CommonPB.NativeError error, boolean isReport, String userId, String reason, int userSource);
    }

    /** A change made on the logged-in account for a known user; returns true when the contact list changed. */
    private interface Change {
        boolean apply(ImServer.Account me, String user) throws ContactError;
    }

    private interface Answer {
        void done(CommonPB.NativeError error);
    }

    private static final class ContactError extends Exception {
        final CommonPB.NativeError error;

        ContactError(CommonPB.NativeError error) {
            this.error = error;
        }
    }

    private static final Contacts INSTANCE = new Contacts();

    public static Contacts getInstance() {
        return INSTANCE;
    }

    private Contacts() {
    }

    private final ImServer server = ImServer.getInstance();
    private ContactsChangeCb changeCb;

    public synchronized void regContactsChangeCb(ContactsChangeCb cb) {
        changeCb = cb;
    }

    void changed() {
        ContactsChangeCb cb;
        synchronized (this) {
            cb = changeCb;
        }
        if (cb != null) {
            cb.done();
        }
    }

    /**
     * Runs the change for a known user while somebody is logged in, answers, then tells the change
     * callback when the contact list changed.
     */
    private void apply(String userId, int userSource, Change change, Answer answer) {
        CommonPB.NativeError error = ImServer.ok();
        boolean changedList = false;
        synchronized (server) {
            ImServer.Account me = server.me();
            String user = ImServer.key(userId, userSource);
            if (me == null) {
                error = ImServer.notLoggedIn();
            } else if (!server.accounts.containsKey(user)) {
                error = ImServer.unknownUser();
            } else {
                try {
                    changedList = change.apply(me, user);
                } catch (ContactError e) {
                    error = e.error;
                }
            }
        }
        answer.done(error);
        if (changedList) {
            changed();
        }
    }

    private static void requireContact(ImServer.Account me, String user) throws ContactError {
        if (!me.contacts.containsKey(user)) {
            throw new ContactError(ImServer.error(ImServer.NOT_CONTACT, "not a contact", ImServer.SERVER));
        }
    }

    private CommonPB.ContactInfo contactInfo(ImServer.Account me, String user) {
        Boolean star = me.contacts.get(user);
        String remark = me.remarks.get(user);
        return CommonPB.ContactInfo.newBuilder().setUserInfo(server.accounts.get(user).info)
                .setIsContact(star != null).setIsStar(Boolean.TRUE.equals(star)).setRemark(remark == null ? "" : remark).build();
    }

    public void getContactsAsync(GetContactsCb cb) {
        List<CommonPB.ContactInfo> contacts = null;
        CommonPB.NativeError error = ImServer.notLoggedIn();
        synchronized (server) {
            ImServer.Account me = server.me();
            if (me != null) {
                contacts = new ArrayList<>();
                for (String user : me.contacts.keySet()) {
                    contacts.add(contactInfo(me, user));
                }
                error = ImServer.ok();
            }
        }
        cb.done(error, contacts);
    }

    public void getUserInfoAsync(String userId, int userSource, GetUserInfoCb cb) {
        CommonPB.ContactInfo[] info = new CommonPB.ContactInfo[1];
        apply(userId, userSource, (me, user) -> {
            info[0] = contactInfo(me, user);
            return false;
        }, error -> cb.done(error, info[0], userId, userSource));
    }

    public void addContactAsync(String userId, int userSource, AddContactCb cb) {
        apply(userId, userSource, (me, user) -> me.contacts.putIfAbsent(user, false) == null,
                error -> cb.done(error, userId, userSource));
    }

    public void delContactAsync(String userId, int userSource, DelContactCb cb) {
        apply(userId, userSource, (me, user) -> {
            requireContact(me, user);
            me.contacts.remove(user);
            return true;
        }, error -> cb.done(error, userId, userSource));
    }

    private void star(String userId, int userSource, boolean star, UserCb cb) {
        apply(userId, userSource, (me, user) -> {
            requireContact(me, user);
            return me.contacts.put(user, star) != star;
        }, error -> cb.done(error, userId, userSource));
    }

    public void starAsync(String userId, int userSource, StarCb cb) {
        star(userId, userSource, true, cb);
    }

    public void unStarAsync(String userId, int userSource, UnStarCb cb) {
        star(userId, userSource, false, cb);
    }

    public void addBlackListAsync(String userId, int userSource, AddBlackListCb cb) {
        apply(userId, userSource, (me, user) -> {
            me.blacked.add(user);
            return false;
        }, error -> cb.done(error, userId, userSource));
    }

    public void deleteBlackListAsync(String userId, int userSource, DeleteBlackListCb cb) {
        apply(userId, userSource, (me, user) -> {
            me.blacked.remove(user);
            return false;
        }, error -> cb.done(error, userId, userSource));
    }

    public void isBlackedAsync(String userId, int userSource, IsBlackedCb cb) {
        boolean[] blacked = new boolean[1];
        apply(userId, userSource, (me, user) -> {
            blacked[0] = me.blacked.contains(user);
            return false;
        }, error -> cb.done(error, blacked[0] ? 1 : 0));
    }

    /** Stores the remark JSON with remark_name set from the name given. */
    private void remark(String userId, int userSource, String remarkName, String remark, UserCb cb) {
        apply(userId, userSource, (me, user) -> {
            try {
                JSONObject json = remark == null || remark.isEmpty() ? new JSONObject() : new JSONObject(remark);
                me.remarks.put(user, json.put("remark_name", remarkName == null ? "" : remarkName).toString());
            } catch (JSONException e) {
                throw new ContactError(ImServer.error(1006, "bad remark: " + e.getMessage(), ImServer.CLIENT));
            }
            return me.contacts.containsKey(user);
        }, error -> cb.done(error, userId, userSource));
    }

    public void remarkAsync(String userId, int userSource, String remarkName, String remark, RemarkCb cb) {
        remark(userId, userSource, remarkName, remark, cb);
    }

    public void remarkLocalAsync(String userId, int userSource, String remarkName, String remark, RemarkLocalCb cb) {
        remark(userId, userSource, remarkName, remark, cb);
    }

    public void reportUserAsync(String userId, int userSource, String reason, ReportUserCb cb) {
        apply(userId, userSource, (me, user) -> {
            me.reports.put(user, reason);
            return false;
        }, error -> cb.done(error, error.getErrorCode() == 0, userId, reason, userSource));
    }

    /** The public accounts registered on the server with that user type. */
    public void getPublicAccountListAsync(int type, GetPublicAccountListCb cb) {
        List<CommonPB.UserInfo> accounts = new ArrayList<>();
        synchronized (server) {
            for (Map.Entry<String, ImServer.Account> account : server.accounts.entrySet()) {
                if (account.getValue().publicAccount && account.getValue().info.getUserType() == type) {
                    accounts.add(account.getValue().info);
                }
            }
        }
        cb.done(ImServer.ok(), accounts);
    }

    public void getPAFunctionConfAsync(String accountId, int userSource, GetPAFunctionConfCb cb) {
        String conf = "";
        CommonPB.NativeError error = ImServer.unknownUser();
        synchronized (server) {
            ImServer.Account account = server.account(accountId, userSource);
            if (account != null && account.publicAccount) {
                conf = account.menuJson;
                error = ImServer.ok();
            }
        }
        cb.done(error, accountId, conf, userSource);
    }
}
