/*
 * Stand-in for the native IM client's message store and sending (see ImServer). It answers on the
 * caller's thread, before the call returns. Message ids in its calls are the local ids that it
 * gives on save.
 */
package com.xxganji.gmacs;

import com.xxganji.gmacs.proto.CommonPB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

public class Message {

    public interface SaveMsgCb {
        void done(CommonPB.NativeError error, CommonPB.Msg msg);
    }

    public interface SaveFakeMsgCb {
        void done(CommonPB.NativeError error, CommonPB.Msg msg);
    }

    public interface SendMsgCb {
        void done(CommonPB.NativeError error, CommonPB.Msg msg);
    }

    public interface ActionCb {
        void done(CommonPB.NativeError error);
    }

    public interface GetHistoryMsgCb {
        void done(CommonPB.NativeError error, List<CommonPB.Msg> msgs);
    }

    public interface GetUnreadMsgCb {
        void done(CommonPB.NativeError error, int count);
    }

    public interface RecvMsgListener {
        void msgRecved(CommonPB.Msg msg);
    }

    /** A change to one stored message; returns the changed message. */
    private interface Change {
        CommonPB.Msg apply(CommonPB.Msg msg);
    }

    private static final Message INSTANCE = new Message();

    public static Message getInstance() {
        return INSTANCE;
    }

    private Message() {
    }

    private final ImServer server = ImServer.getInstance();
    private RecvMsgListener recvMsgListener;

    public synchronized void regRecvMsgListener(RecvMsgListener listener) {
        recvMsgListener = listener;
    }

    void received(CommonPB.Msg msg) {
        RecvMsgListener listener;
        synchronized (this) {
            listener = recvMsgListener;
        }
        if (listener != null) {
            listener.msgRecved(msg);
        }
    }

    /** A new message gets the next local id and an update time; an existing local id is updated. */
    public void saveAsync(CommonPB.Msg msg, SaveMsgCb cb) {
        CommonPB.Msg saved = save(msg);
        cb.done(saved == null ? ImServer.notLoggedIn() : ImServer.ok(), saved);
    }

    /** Stores the message in the logged-in account; returns null when nobody is logged in. */
    private CommonPB.Msg save(CommonPB.Msg msg) {
        synchronized (server) {
            ImServer.Account me = server.me();
            if (me == null) {
                return null;
            }
            if (!me.msgs.containsKey(msg.getLocalId())) {
                msg = msg.toBuilder().setLocalId(server.nextLocalId()).setUpdateTime(System.currentTimeMillis()).build();
            }
            me.msgs.put(msg.getLocalId(), msg);
            return msg;
        }
    }

    /** Stores a message that is never sent. */
    public void saveFakeMsgAsync(CommonPB.Msg msg, SaveFakeMsgCb cb) {
        CommonPB.Msg saved = save(msg.toBuilder().setLocalId(0).build());
        cb.done(saved == null ? ImServer.notLoggedIn() : ImServer.ok(), saved);
    }

    /**
     * Fails with a client error while nobody is logged in or there is no network, and with a
     * server error for a receiver that the server doesn't know. Otherwise the message gets a
     * msg_id, is marked sent and goes to its receiver.
     */
    public void sendAsync(CommonPB.Msg msg, SendMsgCb cb) {
        CommonPB.NativeError error;
        boolean toMe = false;
        synchronized (server) {
            ImServer.Account me = server.me();
            ImServer.Account to = server.account(msg.getToId(), msg.getToSource());
            if (me == null) {
                error = ImServer.notLoggedIn();
            } else if (server.network == CommonPB.NetworkStatus.NETWORK_STATUS_NONE) {
                error = ImServer.error(ImServer.NO_NETWORK, "no network", ImServer.CLIENT);
            } else if (to == null) {
                error = ImServer.unknownUser();
            } else {
                msg = msg.toBuilder().setMsgId(server.nextMsgId()).setSendStatus(CommonPB.SendStatus.MSG_SENT).build();
                if (me.msgs.containsKey(msg.getLocalId())) {
                    me.msgs.put(msg.getLocalId(), msg);
                }
                toMe = to == me;
                if (!toMe) {
                    server.store(to, msg, msg.getMsgId());
                }
                error = ImServer.ok();
            }
        }
        if (toMe) {
            received(msg);
        }
        cb.done(error, msg);
    }

    /** That talk's messages older than beginMsgId (all when it is 0 or less), newest first. */
    public void getHistoryAsync(String targetId, int talkType, long beginMsgId, int count, GetHistoryMsgCb cb) {
        List<CommonPB.Msg> history = new ArrayList<>();
        CommonPB.NativeError error = ImServer.notLoggedIn();
        synchronized (server) {
            ImServer.Account me = server.me();
            if (me != null) {
                for (CommonPB.Msg msg : me.msgs.values()) {
                    if (ImServer.inTalk(msg, server.session, targetId, talkType) && (beginMsgId <= 0 || msg.getLocalId() < beginMsgId)) {
                        history.add(msg);
                    }
                }
                Collections.reverse(history);
                history = new ArrayList<>(history.subList(0, Math.min(count, history.size())));
                error = ImServer.ok();
            }
        }
        cb.done(error, error.getErrorCode() == 0 ? history : null);
    }

    /** Applies the change to each stored message that the filter takes; an id not stored is an error. */
    private CommonPB.NativeError change(List<Long> ids, String otherId, int talkType, Change change) {
        synchronized (server) {
            ImServer.Account me = server.me();
            if (me == null) {
                return ImServer.notLoggedIn();
            }
            if (ids != null && !me.msgs.keySet().containsAll(ids)) {
                return ImServer.error(ImServer.NO_SUCH_MESSAGE, "message not found", ImServer.CLIENT);
            }
            for (CommonPB.Msg msg : new ArrayList<>(me.msgs.values())) {
                boolean taken = ids != null ? ids.contains(msg.getLocalId()) : ImServer.inTalk(msg, server.session, otherId, talkType);
                if (taken) {
                    CommonPB.Msg changed = change.apply(msg);
                    if (changed == null) {
                        me.msgs.remove(msg.getLocalId());
                    } else {
                        me.msgs.put(msg.getLocalId(), changed);
                    }
                }
            }
            return ImServer.ok();
        }
    }

    private static List<Long> ids(long... ids) {
        return LongStream.of(ids).boxed().collect(Collectors.toList());
    }

    public void deleteByMsgIdAsync(long[] msgIds, ActionCb cb) {
        cb.done(change(ids(msgIds), null, 0, msg -> null));
    }

    /** Deletes the talk with that user and all its messages. */
    public void deleteTalkByIdAsync(String otherId, int otherSource, ActionCb cb) {
        CommonPB.NativeError error;
        synchronized (server) {
            ImServer.Account me = server.me();
            error = me == null ? ImServer.notLoggedIn() : ImServer.ok();
            if (me != null) {
                String other = ImServer.key(otherId, otherSource);
                me.msgs.values().removeIf(msg -> ImServer.otherKey(msg, server.session).equals(other));
            }
        }
        if (cb != null) {
            cb.done(error);
        }
    }

    public void updateSendStatusAsync(CommonPB.Msg msg, CommonPB.SendStatus status, ActionCb cb) {
        cb.done(change(ids(msg.getLocalId()), null, 0, m -> m.toBuilder().setSendStatus(status).build()));
    }

    public void updateReadStatusByMsgIdAsync(long msgId, CommonPB.ReadStatus status, ActionCb cb) {
        cb.done(change(ids(msgId), null, 0, m -> m.toBuilder().setReadStatus(status).build()));
    }

    public void updateReadStatusByTalkIdAsync(String talkId, int talkType, CommonPB.ReadStatus status, ActionCb cb) {
        cb.done(change(null, talkId, talkType, m -> m.toBuilder().setReadStatus(status).build()));
    }

    public void updatePlayStatusByMsgIdAsync(long msgId, CommonPB.PlayStatus status, ActionCb cb) {
        cb.done(change(ids(msgId), null, 0, m -> m.toBuilder().setPlayStatus(status).build()));
    }

    public void updatePlayStatusByTalkIdAsync(String talkId, int talkType, CommonPB.PlayStatus status, ActionCb cb) {
        cb.done(change(null, talkId, talkType, m -> m.toBuilder().setPlayStatus(status).build()));
    }

    public void updatePlayStatusBatchByMsgIdAsync(List<Long> msgIds, CommonPB.PlayStatus status, ActionCb cb) {
        cb.done(change(msgIds, null, 0, m -> m.toBuilder().setPlayStatus(status).build()));
    }

    /** Counts the unread messages that the filter takes, unless their unread count is hidden. */
    private void countUnread(Predicate<CommonPB.Msg> filter, GetUnreadMsgCb cb) {
        int count = 0;
        CommonPB.NativeError error = ImServer.notLoggedIn();
        synchronized (server) {
            ImServer.Account me = server.me();
            if (me != null) {
                for (CommonPB.Msg msg : me.msgs.values()) {
                    if (msg.getReadStatus() == CommonPB.ReadStatus.MSG_UNREAD && msg.getUnreadCountHide() != 1 && filter.test(msg)) {
                        count++;
                    }
                }
                error = ImServer.ok();
            }
        }
        cb.done(error, count);
    }

    public void getUnreadCountByTalkIdAsync(String talkId, int talkType, GetUnreadMsgCb cb) {
        countUnread(msg -> ImServer.inTalk(msg, server.session, talkId, talkType), cb);
    }

    public void getUnreadCountByMsgTypeAsync(List<Integer> msgTypes, GetUnreadMsgCb cb) {
        countUnread(msg -> msgTypes.contains(msg.getMsgType()), cb);
    }

    /** Marks the message shown. */
    public void ackMsgShow(long msgId) {
        synchronized (server) {
            ImServer.Account me = server.me();
            if (me != null && me.msgs.containsKey(msgId)) {
                me.shown.add(msgId);
            }
        }
    }
}
