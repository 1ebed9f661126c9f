/*
 * Keeps an in-memory, pinyin-sorted contact list and a star list derived from it, and wraps each
 * asynchronous call of the native Contacts singleton so its protobuf error and results reach a
 * caller's callback as plain codes and model objects. The single instance registers with the
 * native change callback in its constructor; each change triggers getContactsAsync, which rebuilds
 * both lists under the instance lock and then notifies every registered ContactsChangeCb. Deleting
 * and adding a contact edit the cached list in place and notify the same listeners. Fetched
 * contacts and user infos are also queued for insert into the UserInfoDB provider. Most other
 * operations only forward their result without touching the cache.
 */
package com.common.gmacs.core;

import android.content.ContentValues;
import android.text.TextUtils;

import com.common.gmacs.R;
import com.common.gmacs.parse.contact.Contact;
import com.common.gmacs.parse.contact.Remark;
import com.common.gmacs.parse.pubcontact.PublicContactInfo;
import com.common.gmacs.provider.GmacsProviderManager;
import com.common.gmacs.provider.UserInfoDB;
import com.common.gmacs.utils.GLog;
import com.common.gmacs.utils.GmacsEnvi;
import com.common.gmacs.utils.PinyinComparator;
import com.xxganji.gmacs.Contacts;
import com.xxganji.gmacs.proto.CommonPB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 联系人管理器
 */
public class ContactsManager {

    /**
     * Listeners told of list changes; guarded by the instance monitor, and kept free of duplicates
     * by regContactsChangeCb.
     */
    private List<ContactsChangeCb> listenerArray = new ArrayList<ContactsChangeCb>();
    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile ContactsManager instance;

    /**
     * Creates the instance lazily; the second null check inside the class lock stops two threads
     * that both passed the first check from each building one, which would register two native
     * change callbacks.
     */
    public static ContactsManager getInstance() {
        if (null == instance) {
            synchronized (ContactsManager.class) {
                if (null == instance) {
                    instance = new ContactsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Private so only getInstance builds it; registering here means the cache follows native
     * contact changes as soon as the manager exists.
     */
    private ContactsManager() {
        regContactsChangeCb();
    }

    private static final String TAG = ContactsManager.class.getSimpleName();

    /**
     * Cached contact list, replaced wholesale by getContactsAsync and edited in place by delete
     * and add; fetch and add re-sort it, and deletion keeps its order. Callbacks and listeners
     * receive this same list object.
     */
    List<Contact> mContacts = new ArrayList<Contact>();
    /**
     * Contacts from mContacts whose isStar() is true, in mContacts order; rebuilt only by
     * getContactsAsync, trimmed by delete, and left unchanged by add, star and unstar.
     */
    List<Contact> mStars = new ArrayList<Contact>();


    /**
     * Pinyin ordering shared by every sort of mContacts.
     */
    PinyinComparator comparator = new PinyinComparator();

    /**
     * 获取联系人列表回调
     */
    public interface GetContactsCb {
        public void done(int errorCode, String errorMessage, List<Contact> contactList, List<Contact> starList);
    }

    /**
     * 获取联系人列表
     */
    public void getContactsAsync(final GetContactsCb cb) {
        // Three cases follow. Success with a list rebuilds the cache. Success without a list
        // reports -1 with a localized message and null lists. Any non-zero error reports that
        // error together with the previous cached lists, which are empty lists until a fetch has
        // succeeded.
        Contacts.getInstance().getContactsAsync(new Contacts.GetContactsCb() {

            @Override
            public void done(CommonPB.NativeError error, List<CommonPB.ContactInfo> contactInfos) {
                GLog.d(TAG, "GetContactsCb.errorCode=" + error.getErrorCode() + ",GetContactsCb.errorMessage=" + error.getErrorMessage() + ",GetContactsCb.contactList=" + (null != contactInfos ? contactInfos.size() : null));

                if (error.getErrorCode() == 0 && null != contactInfos) {
                    // Built outside the lock; only the swap, sort and star derivation run under
                    // it, so readers holding the lock see a matching pair of lists.
                    List<Contact> contactList = Contact.buildContacts(contactInfos);
                    synchronized (ContactsManager.this) {
                        mContacts = contactList;
                        Collections.sort(mContacts, comparator);
                        // Derived after the sort, so stars come out in the same pinyin order.
                        mStars = createStarList(mContacts);
                    }
                    if (null != cb) {
                        // The caller is answered before the database inserts are queued, so it
                        // does not wait on them.
                        cb.done(error.getErrorCode(), error.getErrorMessage(), mContacts, mStars);
                    }

                    //插入数据库缓存起来
                    if (contactList.size() > 0) {
                        for (Contact contact : contactList) {
                            // Contacts with a null or empty user id are not written to UserInfoDB.
                            if (!TextUtils.isEmpty(contact.getUserId())) {
                                GmacsProviderManager.getInstance().insertAsync(UserInfoDB.CONTENT_URI, parseContentValuesFromContact(contact));
                            }
                        }
                    }
                } else if (error.getErrorCode() == 0) {
                    if (null != cb) {
                        // Error code 0 with a null list becomes failure code -1 so callers can
                        // tell it apart from success; both lists are null here, unlike the error
                        // branch below.
                        cb.done(-1, GmacsEnvi.appContext.getString(R.string.get_contacts_failed), null, null);
                    }
                } else {
                    if (null != cb) {
                        // On a native error the last good cache is returned instead of null.
                        cb.done(error.getErrorCode(), error.getErrorMessage(), mContacts, mStars);
                    }
                }
            }
        });
    }

    /**
     * 获取用户的联系人信息回调
     */
    public interface GetUserInfoCb {
        public void done(int errorCode, String errorMessage, Contact contact, String userId, int userSource);
    }

    /**
     * 获取用户的联系人信息
     */
    public void getUserInfoAsync(final String userId, final int userSource, final GetUserInfoCb cb) {
        // The callback always fires, with whatever Contact.buildContact made from the native info,
        // even on error. Only on success with a contact that has a non-empty user id is the
        // contact also queued for insert into UserInfoDB. mContacts is not touched here.
        Contacts.getInstance().getUserInfoAsync(userId, userSource, new Contacts.GetUserInfoCb() {

            @Override
            public void done(CommonPB.NativeError error, CommonPB.ContactInfo contactInfo, String userId, int userSource) {
                GLog.d(TAG, "GetUserInfoCb.errorCode=" + error.getErrorCode() + ",GetUserInfoCb.errorMessage=" + error.getErrorMessage());
                Contact contact = Contact.buildContact(contactInfo);
                if (null != cb) {
                    cb.done(error.getErrorCode(), error.getErrorMessage(), contact, userId, userSource);
                }

                if (error.getErrorCode() == 0 && null != contact && !TextUtils.isEmpty(contact.getUserId())) {
                    GmacsProviderManager.getInstance().insertAsync(UserInfoDB.CONTENT_URI, parseContentValuesFromContact(contact));
                }

            }
        });
    }

    /**
     * Maps a Contact onto UserInfoDB columns. user_name and avatar are left out when empty, so no
     * empty value is written for them. contact.remark is dereferenced, so it must not be null;
     * nick_name takes the remark name and remark takes the remark's getRemark() string.
     */
    private ContentValues parseContentValuesFromContact(Contact contact){
        ContentValues contentValues = new ContentValues();
        contentValues.put("user_id",contact.getUserId());
        contentValues.put("user_source",contact.getUserSource());
        if(!TextUtils.isEmpty(contact.getUserName())){
            contentValues.put("user_name",contact.getUserName());
        }
        if(!TextUtils.isEmpty(contact.getAvatar())){
            contentValues.put("avatar",contact.getAvatar());
        }
        contentValues.put("user_type",contact.getUserType());
        contentValues.put("gender",contact.getGender());

        contentValues.put("nick_name",contact.remark.remark_name);
        contentValues.put("remark",contact.remark.getRemark());
        return contentValues;
    }

    /**
     * 删除联系人回调
     */
    public interface DelContactCb {
        public void done(int errorCode, String errorMessage, String userId, int userSource);
    }

    /**
     * 删除联系人
     */
    public void delContactAsync(final String userId, final int userSource, final DelContactCb cb) {
        // On success the first contact matching the user id (case-insensitively) and the source is
        // removed from both lists, its recent talk is deleted, and listeners are notified; the
        // caller's callback then fires in every case with the native code.
        Contacts.getInstance().delContactAsync(userId, userSource, new Contacts.DelContactCb() {

            @Override
            public void done(CommonPB.NativeError error, final String userId, final int userSource) {
                GLog.d(TAG, "DelContactCb.errorCode=" + error.getErrorCode() + ",DelContactCb.errorMessage=" + error.getErrorMessage());

                if (error.getErrorCode() == 0) {
                    synchronized (ContactsManager.this) {
                        for (int i = 0; i < mContacts.size(); i++) {
                            Contact contact = mContacts.get(i);
                            // Null user ids are skipped before equalsIgnoreCase; id and source
                            // must both match, so the same id under another source is kept.
                            if (null != contact.getUserId() && contact.getUserId().equalsIgnoreCase(userId) && contact.getUserSource() == userSource) {
                                // Index removal works because the loop stops right after it;
                                // mStars uses removal by object because its positions differ from
                                // mContacts, and it holds the same Contact objects.
                                mContacts.remove(i);
                                mStars.remove(contact);
                                //同时删除会话
                                RecentTalkManager.getInstance().deleteTalkByIdAsync(userId, userSource, null);
                                // Listeners run while the instance lock is held and listenerArray
                                // is being iterated, so a listener must not register or unregister
                                // from inside onContactsChanged.
                                for (ContactsChangeCb listener : listenerArray) {
                                    listener.onContactsChanged(mContacts, mStars);
                                }

                                break;
                            }
                        }
                    }
                }

                if (null != cb) {
                    cb.done(error.getErrorCode(), error.getErrorMessage(), userId, userSource);
                }
            }
        });
    }

    /**
     * 添加联系人回调
     */
    public interface AddContactCb {
        public void done(int errorCode, String errorMessage, String userId, int userSource);
    }

    /**
     * 添加联系人
     */
    public void addContactAsync(final String userId, final int userSource, final AddContactCb cb) {
        // On success the full user info is fetched and merged into the cache. The caller's
        // callback fires right after that fetch is started, so it runs before mContacts holds the
        // new contact.
        Contacts.getInstance().addContactAsync(userId, userSource, new Contacts.AddContactCb() {

            @Override
            public void done(CommonPB.NativeError error, String userId, final int userSource) {
                GLog.d(TAG, "AddContactCb.errorCode=" + error.getErrorCode() + ",AddContactCb.errorMessage=" + error.getErrorMessage());

                if (error.getErrorCode() == 0 && !TextUtils.isEmpty(userId)) {
                    getUserInfoAsync(userId, userSource, new GetUserInfoCb() {

                        @Override
                        public void done(int errorCode, String errorMessage, Contact contact, String userId, final int userSource) {
                            if (errorCode == 0 && null != contact) {
                                synchronized (ContactsManager.this) {
                                    // Removing first drops any entry equal to the fetched contact
                                    // under Contact.equals, so a re-added contact is replaced
                                    // rather than listed twice; the list is then re-sorted. mStars
                                    // is not updated here.
                                    mContacts.remove(contact);
                                    mContacts.add(contact);
                                    Collections.sort(mContacts, comparator);

                                    for (ContactsChangeCb listener : listenerArray) {
                                        listener.onContactsChanged(mContacts, mStars);
                                    }
                                }
                            }
                        }
                    });
                }

                if (null != cb) {
                    cb.done(error.getErrorCode(), error.getErrorMessage(), userId, userSource);
                }
            }
        });
    }

    /**
     * Star联系人回调
     */
    public interface StarCb {
        public void done(int errorCode, String errorMessage, String userId, int userSource);
    }

    /**
     * Star联系人
     */
    public void starAsync(final String userId, final int userSource, final StarCb cb) {
        // Forwards the native result only; neither mContacts nor mStars changes here.
        Contacts.getInstance().starAsync(userId, userSource, new Contacts.StarCb() {

            @Override
            public void done(CommonPB.NativeError error, String userId, int userSource) {
                GLog.d(TAG, "star.ActionCb.errorCode=" + error.getErrorCode() + ",star.ActionCb.errorMessage=" + error.getErrorMessage());

                if (null != cb) {
                    cb.done(error.getErrorCode(), error.getErrorMessage(), userId, userSource);
                }
            }
        });

    }

    /**
     * 取消star联系人回调
     */
    public interface UnStarCb {
        public void done(int errorCode, String errorMessage, String userId, int userSource);
    }

    public void unStarAsync(final String userId, final int userSource, final UnStarCb cb) {
        // Same pass-through as starAsync; the cached star list keeps its current contents until
        // the next full fetch rebuilds it.
        Contacts.getInstance().unStarAsync(userId, userSource, new Contacts.UnStarCb() {

            @Override
            public void done(CommonPB.NativeError error, String userId, int userSource) {
                GLog.d(TAG, "UnStarCb.errorCode=" + error.getErrorCode() + ",UnStarCb.errorMessage=" + error.getErrorMessage());

                if (null != cb) {
                    cb.done(error.getErrorCode(), error.getErrorMessage(), userId, userSource);
                }
            }
        });
    }

    /**
     * 关注公众号回调
     */
    public interface AttentionCb {
        public void done(int errorCode, String errorMessage, String userId, int userSource);
    }

    /**
     * 取消关注公众号回调
     */
    public interface UnAttentionCb {
        public void done(int errorCode, String errorMessage, String userId, int userSource);
    }

    public interface ExtraCb {
        public void done(int errorCode, String errorMessage, String userId, int userSource);
    }

    public interface GetExtraCb {
        public void done(int errorCode, String errorMessage, String userId, String extra, int userSource);
    }

    /**
     * 黑名单操作回调
     */
    public interface AddBlackListCb {
        public void done(int errorCode, String errorMessage, String userId, int userSource);
    }

    /**
     * 加入黑名单
     */
    public void addBlackListAsync(final String userId, final int userSource, final AddBlackListCb cb) {
        // Pure pass-through with no logging and no change to the cached lists.
        Contacts.getInstance().addBlackListAsync(userId, userSource, new Contacts.AddBlackListCb() {

            @Override
            public void done(CommonPB.NativeError error, String userId, int userSource) {
                if (null != cb) {
                    cb.done(error.getErrorCode(), error.getErrorMessage(), userId, userSource);
                }
            }
        });
    }

    /**
     * 解除黑名单
     */
    public interface DeleteBlackListCb {
        public void done(int errorCode, String errorMessage, String userId, int userSource);
    }

    public void deleteBlackListAsync(final String userId, final int userSource, final DeleteBlackListCb cb) {
        // Mirrors addBlackListAsync: no logging and no cache change.
        Contacts.getInstance().deleteBlackListAsync(userId, userSource, new Contacts.DeleteBlackListCb() {

            @Override
            public void done(CommonPB.NativeError error, String userId, int userSource) {
                if (null != cb) {
                    cb.done(error.getErrorCode(), error.getErrorMessage(), userId, userSource);
                }
            }
        });
    }

    /**
     * 查询是否在黑名单回调
     */
    public interface IsBlackedCb {
        public void done(int errorCode, String errorMessage, int blackStatus);
    }

    public void isBlackedAsync(final String userId, final int userSource, final IsBlackedCb cb) {
        // blackStatus is forwarded as the native layer gives it; this class does not interpret its
        // values.
        Contacts.getInstance().isBlackedAsync(userId, userSource, new Contacts.IsBlackedCb() {

            @Override
            public void done(CommonPB.NativeError error, int blackStatus) {
                if (null != cb) {
                    cb.done(error.getErrorCode(), error.getErrorMessage(), blackStatus);
                }
            }
        });
    }

    /**
     * 备注联系人回调 备注名称+备注
     */
    public interface RemarkCb {
        public void done(int errorCode, String errorMessage, String userId, int userSource);
    }

    /**
     * 备注联系人备注名称+备注
     */
    public void remarkAsync(final String userId, final int userSource, final String remarkName, final Remark remark, final RemarkCb cb) {
        // A null remark is sent as an empty string rather than null.
        String remarkJson = null == remark ? "" : remark.getRemark();
        Contacts.getInstance().remarkAsync(userId, userSource, remarkName, remarkJson, new Contacts.RemarkCb() {

            @Override
            public void done(CommonPB.NativeError error, String userId, int userSource) {
                GLog.d(TAG, "RemarkCb.errorCode=" + error.getErrorCode() + ",RemarkCb.errorMessage=" + error.getErrorMessage());

                if (null != cb) {
                    cb.done(error.getErrorCode(), error.getErrorMessage(), userId, userSource);
                }
            }
        });
    }

    public interface RemarkLocalCb{
        public void done(int errorCode, String errorMessage, String userId, int userSource);
    }

    public void remarkLocalAsync(final String userId, final int userSource, final String remarkName, final Remark remark, final RemarkLocalCb cb){
        String remarkJson = null == remark ? "" : remark.getRemark();
        // Same argument handling as remarkAsync, through the native local variant; neither method
        // updates the cached Contact objects.
        Contacts.getInstance().remarkLocalAsync(userId, userSource, remarkName, remarkJson, new Contacts.RemarkLocalCb() {
            @Override
            public void done(CommonPB.NativeError error, String userId, int userSource) {
                GLog.d(TAG, "RemarkLocalCb.errorCode=" + error.getErrorCode() + ",RemarkLocalCb.errorMessage=" + error.getErrorMessage());

                if (null != cb) {
                    cb.done(error.getErrorCode(), error.getErrorMessage(), userId, userSource);
                }
            }
        });
    }

    /**
     * 获取公众号列表回调
     */
    public interface GetPublicAccountListCb {
        public void done(int errorCode, String errorMessage, List<PublicContactInfo> publicContactList);
    }

    public void getPublicAccountListAsync(final int type, final GetPublicAccountListCb cb) {
        Contacts.getInstance().getPublicAccountListAsync(type, new Contacts.GetPublicAccountListCb() {

            @Override
            public void done(CommonPB.NativeError error, List<CommonPB.UserInfo> accountInfos) {
                GLog.d(TAG, "GetPublicAccountCb.errorCode=" + error.getErrorCode() + ",GetPublicAccountCb.errorMessage=" + error.getErrorMessage());
                // Built from the native list whatever the error code, so callers should check
                // errorCode before using the list.
                List<PublicContactInfo> publicContactList = PublicContactInfo.buildPublicContacts(accountInfos);
                if (null != cb) {
                    cb.done(error.getErrorCode(), error.getErrorMessage(), publicContactList);
                }
            }
        });
    }

    /**
     * 获取公众号菜单配置回调
     */
    public interface GetPAFunctionConfCb {
        public void done(int errorCode, String errorMessage, String accountId, String functionConf, int userSource);
    }

    /**
     * 获取公众号菜单配置
     */
    public void getPAFunctionConfAsync(final String accountId, final int userSource, final GetPAFunctionConfCb cb) {
        // functionConf is handed back as the native string, unparsed.
        Contacts.getInstance().getPAFunctionConfAsync(accountId, userSource, new Contacts.GetPAFunctionConfCb() {

            @Override
            public void done(CommonPB.NativeError error, String accountId, String functionConf, int userSource) {
                GLog.d(TAG, "GetPAFunctionConfCb.errorCode=" + error.getErrorCode() + ",GetPAFunctionConfCb.errorMessage=" + error.getErrorMessage());

                if (null != cb) {
                    cb.done(error.getErrorCode(), error.getErrorMessage(), accountId, functionConf, userSource);
                }
            }
        });
    }

    /**
     * 联系人信息变化通知回调
     */
    public interface ContactsChangeCb {
        public void onContactsChanged(List<Contact> contactList, List<Contact> starList);
    }

    /**
     * 将自己关心联系人列表变化事件
     */
    public void regContactsChangeCb(ContactsChangeCb cb) {
        // Uses the same monitor as the list updates, and contains() keeps one registration per
        // listener object, so registering twice still gives one notification per change.
        synchronized (this) {
            if (!listenerArray.contains(cb)) {
                listenerArray.add(cb);
            }
        }
    }

    /**
     * 初始化加载的时候用这个
     */
    private void regContactsChangeCb() {
        // Called once from the constructor. Each native change notice triggers a full
        // getContactsAsync, and only a successful fetch is passed on to listeners, under the
        // instance lock; a failed refetch notifies nobody.
        Contacts.getInstance().regContactsChangeCb(new Contacts.ContactsChangeCb() {

            @Override
            public void done() {
                getContactsAsync(new GetContactsCb() {

                    @Override
                    public void done(int errorCode, String errorMessage, List<Contact> contactList, List<Contact> starList) {

                        if (errorCode == 0) {
                            synchronized (ContactsManager.this) {
                                for (ContactsChangeCb listener : listenerArray) {
                                    listener.onContactsChanged(contactList, starList);
                                }
                            }

                        }
                    }
                });
            }
        });
    }

    /**
     * 取消回调
     */
    public void unRegContactsChangeCb(ContactsChangeCb cb) {
        // Removes the listener under the same monitor; a listener that was never registered is
        // ignored.
        synchronized (this) {
            if (listenerArray.contains(cb)) {
                listenerArray.remove(cb);
            }
        }
    }

    /**
     * 举报用户回调
     */
    public interface ReportUserCb {
        public void done(int errorCode, String errorMessage, boolean isReport, String userId, String reason, int userSource);
    }

    /**
     * 举报用户
     */
    public void reportUserAsync(final String userId, final int userSource, final String reason, final ReportUserCb cb) {
        // Forwards the native report result, including isReport and the echoed reason, without
        // touching the cache.
        Contacts.getInstance().reportUserAsync(userId, userSource, reason, new Contacts.ReportUserCb() {
            @Override
            public void done(CommonPB.NativeError error, boolean isReport, String userId, String reason, int userSource) {
                GLog.d(TAG, "ReportUserCb.errorCode=" + error.getErrorCode() + ",ReportUserCb.errorMessage=" + error.getErrorMessage());

                if (null != cb) {
                    cb.done(error.getErrorCode(), error.getErrorMessage(), isReport, userId, reason, userSource);
                }

            }
        });
    }

    /**
     * 生成只有star联系人的列表
     */
    private List<Contact> createStarList(List<Contact> allContacts) {
        // Keeps the input order and shares the Contact objects with the input list, so a star
        // entry and its mContacts entry are the same object, which lets deletion remove it from
        // mStars by object.
        List<Contact> stars = new ArrayList<Contact>();
        for (Contact contact : allContacts) {
            if (contact.isStar()) {
                stars.add(contact);
            }
        }
        return stars;
    }
}
