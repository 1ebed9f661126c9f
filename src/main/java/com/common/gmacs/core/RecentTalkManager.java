/*
 * Singleton that forwards deletion of a conversation with one user to the
 * com.xxganji.gmacs.Message layer. That layer's NativeError is logged and split into an error code
 * and message for the app's callback.
 */
package com.common.gmacs.core;

import com.common.gmacs.utils.GLog;
import com.xxganji.gmacs.proto.CommonPB;

/**
 * 会话管理器
 */
public class RecentTalkManager {
    private static final String TAG = RecentTalkManager.class.getSimpleName();

    /**
     * The field is volatile so that double-checked locking in getInstance never hands out a
     * half-built instance.
     */
    private static volatile RecentTalkManager instance;

    public static RecentTalkManager getInstance() {
        if (null == instance) {
            synchronized (RecentTalkManager.class) {
                if (null == instance) {
                    instance = new RecentTalkManager();
                }
            }
        }
        return instance;
    }

    private RecentTalkManager() {
    }

    public interface ActionCb {
        void done(int errorCode, String errorMessage);
    }

    /**
     * 删除与该用户的会话及其消息，cb可为null
     */
    public void deleteTalkByIdAsync(String userId, int userSource, final ActionCb cb) {
        com.xxganji.gmacs.Message.getInstance().deleteTalkByIdAsync(userId, userSource, new com.xxganji.gmacs.Message.ActionCb() {
            @Override
            public void done(CommonPB.NativeError error) {
                GLog.d(TAG, "deleteTalkByIdAsync.errorCode=" + error.getErrorCode() + ",errorMessage=" + error.getErrorMessage());
                // The result is logged even when no callback was given.
                if (cb != null) {
                    cb.done(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }
}
