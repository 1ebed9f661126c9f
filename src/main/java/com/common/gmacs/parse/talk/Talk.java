package com.common.gmacs.parse.talk;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.common.gmacs.R;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.parse.contact.Remark;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.provider.GmacsProviderManager;
import com.common.gmacs.provider.UserInfoDB;
import com.xxganji.gmacs.proto.CommonPB;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 会话内容
 * 封装了talk内部一条最新消息的信息 以及对于当前用户的 新消息数量标记
 *
 */
public class Talk implements ParseWrappTalk {
    public static final int TALK_STATE_ING = 1;
    public static final int TALK_STATE_PAUSE = 2;
    public static final int TALK_STATE_END = 3;
    private Message mLastMessage;
    public int mTalkType;//talktype同消息的talktype一样
    public String mTalkOtherUserId;
    public String mTalkOtherUserName;
    public String mTalkOtherUserAvatar;
    public int mTalkOtherUserSource;
    public int mTalkOtherUserType;
    public int mTalkOtherGender;
    public Remark mTalkOtherUserRemark;
    public int mNoReadMsgCount;
    public String mDraftBoxMsg;
    public long mDraftBoxMsgTime;

    public String mTalkOtherDeviceId;

    public String mTalkOtherOpenId;

    private int mTalkState = Talk.TALK_STATE_END;

    public void setTalkState(int talkstate){
        mTalkState = talkstate;
    }

    public boolean isTalking(){
        return mTalkState == TALK_STATE_ING;
    }

    public Message getmLastMessage() {
        return mLastMessage;
    }

    /**
     * 获取talk中最新消息内容，有草稿时返回草稿
     *
     * @return 现在会有可能会返回空
     */
    public SpannableStringBuilder getNewestMsgContent(Context context) {
        SpannableStringBuilder newestMsgContent = null;
        // A non-empty draft always wins over the last message, even when the message is newer than
        // the draft.
        if(!TextUtils.isEmpty(mDraftBoxMsg)) {
            newestMsgContent = new SpannableStringBuilder(mDraftBoxMsg);
            newestMsgContent.insert(0, "[草稿]");
            // Span 0..4 covers exactly the four characters of the "[草稿]" prefix inserted at index
            // 0, so only the prefix is colored red.
            newestMsgContent.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.red)), 0, 4, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        } else {
            // With no draft and no last message this returns null, so callers must handle a null
            // result.
            newestMsgContent = mLastMessage == null ? null : mLastMessage.getPlainTextSpannableStringBuilder(context, true);
        }
        return newestMsgContent;
    }

    /**
     * 根据 <code>MessageUserInfo</code> 来构造一个 <code>Talk</code> 对象。
     *
     * @param info 消息内部的用户信息
     * @return 与 info 相对应的 <code>Talk</code> 对象
     */
    public static Talk createTalkByMessageUserInfo(Message.MessageUserInfo info) {
        // A null info yields null rather than an empty Talk.
        if (info != null) {
            Talk talk = new Talk();
            talk.mTalkOtherUserId = info.mUserId;
            talk.mTalkOtherUserSource = info.mUserSource;
            talk.mTalkType = info.mTalkType;
            talk.mTalkOtherOpenId = info.mOpenId;
            talk.mTalkOtherDeviceId = info.mDeviceId;
            // Without gmacsUserInfo the name, avatar, gender and user type keep their defaults
            // (null or 0).
            if (info.gmacsUserInfo != null) {
                talk.mTalkOtherUserAvatar = info.gmacsUserInfo.avatar;
                talk.mTalkOtherUserName = info.gmacsUserInfo.userName;
                talk.mTalkOtherGender = info.gmacsUserInfo.gender;
                talk.mTalkOtherUserType=info.gmacsUserInfo.userType;
            }
            return talk;
        }
        return null;
    }

    public boolean hasTheSameTalkIdWith(Message message) {
        // Two talks match on source plus user id, e.g. "2-abc"; any side lacking a user id yields
        // "", so two such sides compare equal.
        return this.getTalkId().equals(getTalkId(message));
    }

    /**
     * 返回talk的更新时间，取最新消息更新时间与草稿时间中较晚者
     */
    public long getTalkUpdatetime() {
        // With no last message or no message detail the result is the draft time, 0 without a draft.
        if((mLastMessage == null) || (mLastMessage.mMsgDetail == null)) {
            return mDraftBoxMsgTime;
        }
        // Returns the later of the two times, e.g. message 1000 and draft 1500 give 1500.
        return mLastMessage.mMsgDetail.mMsgUpdateTime > mDraftBoxMsgTime ?
                mLastMessage.mMsgDetail.mMsgUpdateTime : mDraftBoxMsgTime;
    }

    /**
     * 返回聊天的对象id
     *
     * @return 返回聊天对象的id或者""(宁愿返回一个"" 也不愿意返回一个NULL的字符串)
     */
    public String getTalkId() {
        // The empty string stands in for a missing id so that equals() and comparisons never see
        // null.
        if (!TextUtils.isEmpty(mTalkOtherUserId)) {
            return getTalkId(mTalkOtherUserSource, mTalkOtherUserId);
        } else {
            return "";
        }
    }

    /**
     * 根据<code>Message</code>对象来拼装一个<code>String</code>类型的会话对象id
     *
     * @param message 消息对象
     * @return 会话对象id，{@link #getTalkId()}
     */
    public static String getTalkId(Message message) {
        if (message == null) {
            return "";
        }
        Message.MessageUserInfo info = message.getTalkOtherUserInfo();
        if ((info != null) && !TextUtils.isEmpty(info.mUserId)) {
            return getTalkId(info.mUserSource, info.mUserId);
        } else {
            return "";
        }
    }

    /**
     * 根据用户来源和用户名id拼装一个聊天对象id
     *
     * @param source 用户来源
     * @param userId 用户id
     * @return 聊天对象id，{@link #getTalkId()}
     */
    public static String getTalkId(int source, String userId) {
        // Format is "<source>-<userId>", e.g. source 2 and user "abc" give "2-abc"; the source
        // prefix keeps equal user ids from different sources apart.
        return source + "-" + userId;
    }

    /**
     * 用户名
     */
    public String getOtherName(Context context, String defaultName) {
        // Precedence: remark name, then the last message's user name, then the stored talk name,
        // then defaultName, and finally the raw user id.
        String otherUserName = "";
        if (mTalkOtherUserRemark != null) {
            otherUserName = mTalkOtherUserRemark.remark_name;
        }
        if(TextUtils.isEmpty(otherUserName) && mLastMessage != null && mLastMessage.getTalkOtherUserInfo().gmacsUserInfo!=null){
            otherUserName=mLastMessage.getTalkOtherUserInfo().gmacsUserInfo.userName;
        }
        if (TextUtils.isEmpty(otherUserName)) {
            otherUserName = mTalkOtherUserName;
        }
        if(TextUtils.isEmpty(otherUserName)) {
            return !TextUtils.isEmpty(defaultName) ? defaultName : mTalkOtherUserId;
        }
        return otherUserName;
    }

    @Override
    public boolean parseFromSDKTalk(CommonPB.Talk talk) {
        if (talk != null) {
            // Identity and profile fields are filled first because getTalkId() and TalkType checks
            // depend on them.
            parseFromSDKTalkExceptLastMsg(talk);
            // Device and open ids are taken only from the last message, so they keep their
            // previous values when it cannot be built.
            mLastMessage = Message.buildMessage(talk.getLastMsg(), true);
            if (mLastMessage != null) {
                mTalkOtherDeviceId = mLastMessage.getTalkOtherUserInfo().mDeviceId;
                mTalkOtherOpenId=mLastMessage.getTalkOtherUserInfo().mOpenId;
                //该消息仍在发送中时，使用发送中的消息
                Message sendingMsg = MessageManager.getInstance().getSendingMsgForTalk(getTalkId(mLastMessage), mLastMessage.mId);
                if(sendingMsg != null){
                    mLastMessage = sendingMsg;
                }
            }
        }
        // The return value is always false, even after a successful parse.
        return false;
    }

    public void parseFromSDKTalkExceptLastMsg(CommonPB.Talk talk) {
        mTalkOtherUserSource = talk.getOtherSource();
        mTalkOtherUserId = talk.getOtherId();
        mNoReadMsgCount = talk.getUnreadMsgCount();
        mTalkType = talk.getTalkType();
        // The group branch depends on mTalkType, which must already be set just above.
        if (TalkType.isGroupTalk(this)) {
            CommonPB.TalkGroupInfo talkGroupInfo = talk.getOtherGroupInfo();
            if (talkGroupInfo != null) {
                mTalkOtherUserName = talkGroupInfo.getBaseInfo().getName();
                String avatarUrl = talkGroupInfo.getBaseInfo().getAvatarUrl();
                if(!TextUtils.isEmpty(avatarUrl)) {
                    JSONArray avatarJsonArray = null;
                    try {
                        // A group avatar field holds a JSON array; only its first entry is kept,
                        // and malformed JSON leaves the previous avatar unchanged.
                        avatarJsonArray = new JSONArray(avatarUrl);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(avatarJsonArray != null){
                        mTalkOtherUserAvatar = avatarJsonArray.optString(0);
                    }
                }
            }
        } else {
            CommonPB.TalkUserInfo talkUserInfo = talk.getOtherUserInfo();
            if (talkUserInfo != null) {
                mTalkOtherUserName = talkUserInfo.getBaseInfo().getName();
                mTalkOtherUserAvatar = talkUserInfo.getBaseInfo().getAvatarUrl();
                mTalkOtherUserType = talkUserInfo.getUserType();
                mTalkOtherGender = talkUserInfo.getGender();
                // An empty remark clears any previous remark, so a reparse cannot keep stale
                // remark data.
                if(!TextUtils.isEmpty(talkUserInfo.getRemark())){
                    mTalkOtherUserRemark = new Remark();
                    mTalkOtherUserRemark.parseFromJsonString(talkUserInfo.getRemark());
                }else{
                    mTalkOtherUserRemark = null;
                }
            }
        }
    }

    @Override
    public boolean putIntoSDKTalk(CommonPB.Talk.Builder result) {
        return false;
    }

    /**
     * Returns null for null input; otherwise the fields are filled by parseFromSDKTalk.
     */
    public static Talk buildTalk(CommonPB.Talk talk) {
        if (talk == null) {
            return null;
        }
        Talk retTalk = new Talk();
        retTalk.parseFromSDKTalk(talk);
        return retTalk;
    }

    public static List<Talk> buildTalks(List<CommonPB.Talk> talks) {
        // Always returns a new list, empty for null or empty input, never null.
        List<Talk> retTalks = new ArrayList<Talk>();
        if (talks == null || talks.isEmpty()) {
            return retTalks;
        }
        for (CommonPB.Talk talk : talks) {
            // A null element in the input produces a null entry in the result, keeping positions
            // aligned.
            retTalks.add(buildTalk(talk));
        }
        return retTalks;
    }
    
    /**
     * 从本地用户信息缓存中读取对方信息，读到备注时返回true
     */
    public boolean getTalkFromDBCache(String talkOtherUserId, int talkOtherUserSource ) {
        boolean returnResult = false;
        Cursor cursor = null;
        // The lookup key is the pair of user id and source, matching the parts of the talk id.
        try {
            cursor = GmacsProviderManager.getInstance().query(UserInfoDB.CONTENT_URI, null, 
                    "user_id=? AND user_source=?", 
                    new String[] {talkOtherUserId, String.valueOf(talkOtherUserSource)}, null);
            if ( cursor != null && cursor.moveToFirst()) {
                // Id and source are overwritten only when a row is found, so a miss leaves this
                // talk unchanged.
                this.mTalkOtherUserId = talkOtherUserId;
                this.mTalkOtherUserSource = talkOtherUserSource;
                mTalkOtherUserName = cursor.getString(cursor.getColumnIndex("user_name"));
                mTalkOtherUserType = cursor.getInt(cursor.getColumnIndex("user_type"));
                mTalkOtherUserAvatar = cursor.getString(cursor.getColumnIndex("avatar"));
                mTalkOtherGender= cursor.getInt(cursor.getColumnIndex("gender"));
                String remarkPacket = cursor.getString(cursor.getColumnIndex("remark"));
                if(!TextUtils.isEmpty(remarkPacket)) {
                    this.mTalkOtherUserRemark = new Remark();
                    this.mTalkOtherUserRemark.parseFromJsonString(remarkPacket);
                    // True only when a non-empty remark was read; a found row without a remark
                    // still fills the other fields but returns false.
                    returnResult = true;
                }
            }
            
        } catch (Exception e) {
            // Any query or column error reports false; finally still closes the cursor.
            return returnResult;
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }
    
        return returnResult;
    }

    @Override
    public boolean equals(Object o) {
        if(o == this){
            return true;
        }

        if(o instanceof Talk){
            Talk tmpTalk = (Talk)o;
            // Equality rests on the talk id alone, so talks with different messages or drafts
            // compare equal when they share source and user id.
            return tmpTalk.getTalkId().equals(getTalkId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getTalkId().hashCode();
    }

    @Override
    public String toString() {
        return "Talk{" +
                "mLastMessage=" + mLastMessage +
                ", mTalkType=" + mTalkType +
                ", mTalkOtherUserId='" + mTalkOtherUserId + '\'' +
                ", mTalkOtherUserName='" + mTalkOtherUserName + '\'' +
                ", mTalkOtherUserAvatar='" + mTalkOtherUserAvatar + '\'' +
                ", mTalkOtherUserSource=" + mTalkOtherUserSource +
                ", mTalkOtherUserType=" + mTalkOtherUserType +
                ", mTalkOtherGender=" + mTalkOtherGender +
                ", mTalkOtherUserRemark=" + mTalkOtherUserRemark +
                ", mNoReadMsgCount=" + mNoReadMsgCount +
                ", mDraftBoxMsg='" + mDraftBoxMsg + '\'' +
                ", mDraftBoxMsgTime=" + mDraftBoxMsgTime +
                ", mTalkState=" + mTalkState +
                '}';
    }
}
