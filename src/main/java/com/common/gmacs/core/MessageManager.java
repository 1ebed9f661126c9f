/*
 * Sends, stores and queries chat messages by wrapping the native com.xxganji.gmacs.Message store,
 * and passes incoming messages on to registered listeners. A public send method builds the message
 * and saves it to get a local id. It is then cached per talk in mAllSendingMsgs, and image or
 * audio content with a local path is uploaded before the native send. A failed send that meets the
 * retry conditions is sent again every ten seconds on a background handler thread until the retry
 * window runs out, and only the final result goes through notifySendFinish, which also removes the
 * message from the cache. getHistoryAsync swaps stored rows for the cached in-flight objects, and
 * the cache and the receive-listener list share one lock, the MessageManager instance itself.
 */
package com.common.gmacs.core;

import android.content.ContentValues;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.common.gmacs.R;
import com.common.gmacs.downloader.RequestManager;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMAudioMsg;
import com.common.gmacs.msg.data.IMImageMsg;
import com.common.gmacs.msg.data.IMTextMsg;
import com.common.gmacs.parse.message.GmacsUserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.message.MessageDetail;
import com.common.gmacs.parse.talk.Talk;
import com.common.gmacs.provider.GmacsProviderManager;
import com.common.gmacs.provider.UserInfoDB;
import com.common.gmacs.utils.BitmapUtil;
import com.common.gmacs.utils.GLog;
import com.common.gmacs.utils.GmacsEnvi;
import com.common.gmacs.utils.ImageUtil;
import com.common.gmacs.utils.ToastUtil;
import com.dortefen.wmdalite.api.WmdaLiteAPI;
import com.xxganji.gmacs.ImageTool;
import com.xxganji.gmacs.MediaTools;
import com.xxganji.gmacs.proto.CommonPB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageManager {
    /**
     * Log tag taken from the class name, used by every GLog call here.
     */
    private final String TAG = MessageManager.class.getSimpleName();

    /**
     * Delay before each resend after a failure: 1000 * 10 = 10,000 ms, so ten seconds between
     * attempts.
     */
    private final static long SEND_MESSAGE_RETRY_TIME = 1000 * 10;
    //重试发送消息的总时间，5分钟
    private final static long TOTAL_RETRY_TIME = 1000 * 60 * 5;
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a half-built manager.
     */
    private volatile static MessageManager instance = null;
    /**
     * Receive listeners told about each incoming message; read and changed only while holding the
     * MessageManager monitor.
     */
    private ArrayList<RecvMsgListener> listenerArray;
    /**
     * Handler bound to the background retry thread started in the constructor; every delayed
     * resend runs on it.
     */
    private Handler handler;

    /**
     * Matches only whole texts such as "*#58#:viewlog" or "*#58#:uploadlog:3:7"; "*#58#:viewlog:3"
     * has one number and does not match. A matching text message is not retried by sendMessage.
     */
    private final Pattern logPattern = Pattern.compile("\\*#58#:(view|upload)log(:(\\d+):(\\d+))?");
    /**
     * Window, in ms, measured from the message's update time, inside which failed sends are
     * retried; starts at 300,000 ms and can be changed by setTotalRetryTime.
     */
    private long mTotalRetryTime = TOTAL_RETRY_TIME;

    /**
     * Lazy singleton: the unsynchronized first check skips locking once the instance exists, and
     * the second check inside the lock stops two threads from each building one.
     */
    public static MessageManager getInstance() {
        if (null == instance) {
            synchronized (MessageManager.class) {
                if (null == instance)
                    instance = new MessageManager();
            }
        }
        return instance;
    }

    /**
     * Field initializers, including mSendIMMsgListeners and mAllSendingMsgs declared lower down,
     * run before this body, so they exist before the native listener is registered.
     */
    private MessageManager() {
        listenerArray = new ArrayList<RecvMsgListener>();
        regRecvMsgListener();
        // Background-priority looper thread kept alive for the manager's lifetime so postDelayed
        // retries have somewhere to run.
        HandlerThread thread = new HandlerThread("SendMessageRetryThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    //当前会话是否有正在发送的消息sending/failed
    public boolean isTalkHasSendingMsgs(String talkId) {
        // A talk has an entry only while at least one of its messages is cached; notifySendFinish
        // drops the entry once it is empty.
        synchronized (this) {
            return mAllSendingMsgs.containsKey(talkId);
        }
    }

    /**
     * Returns the cached in-flight Message for this talk and local id, or null when the talk has
     * no entry or that id is not cached.
     */
    public Message getSendingMsgForTalk(String talkId, long msgId) {
        synchronized (this) {
            Message message = null;
            SendingMsgsOfTalk sendingMsgsOfTalk = mAllSendingMsgs.get(talkId);
            if (sendingMsgsOfTalk != null) {
                message = sendingMsgsOfTalk.getSendingMsg(msgId);
            }
            return message;
        }
    }

    /**
     * Global listeners, told about every final send result after the per-call listener; the set
     * ignores a listener added twice.
     */
    public void addSendIMMsgListener(SendIMMsgListener listener) {
        mSendIMMsgListeners.add(listener);
    }

    public void removeSendIMMsgListener(SendIMMsgListener listener) {
        mSendIMMsgListeners.remove(listener);
    }

    /**
     * Persists a new outgoing message to get its local id, then caches it and starts sending;
     * returns with no callback at all when the send is blocked.
     */
    private void saveMessage(final Message message, final SendIMMsgListener sendIMMsgListener) {
        if (shouldInterceptMessageSend()) {
            return;
        }
        // Statuses are set before buildMsg so the first stored row carries unsent and read.
        message.mMsgDetail.setMsgSendStatus(CommonPB.SendStatus.MSG_UNSEND);
        message.mMsgDetail.setMsgReadStatus(CommonPB.ReadStatus.MSG_READ);
        GLog.d(TAG, "saveMessage");
        // Snapshot of the message as it is now; later status changes go to the store through
        // updateSendStatus.
        final CommonPB.Msg msg = Message.buildMsg(message);
        com.xxganji.gmacs.Message.getInstance().saveAsync(msg, new com.xxganji.gmacs.Message.SaveMsgCb() {
            @Override
            public void done(CommonPB.NativeError error, CommonPB.Msg savedMsg) {
                // Error code 0 means saved; the local id and update time from the store are copied
                // back, and the update time is where the retry window is counted from.
                if (error.getErrorCode() == 0) {
                    message.mId = savedMsg.getLocalId();
                    message.mMsgDetail.mMsgUpdateTime = savedMsg.getUpdateTime();
                    GLog.d(TAG, "saveMessage.mMsgUpdateTime:" + message.mMsgDetail.mMsgUpdateTime);
                    message.mMsgDetail.setMsgSendStatus(CommonPB.SendStatus.MSG_SENDING);
                    // The in-memory status and the stored row are both moved to sending before the
                    // message enters the cache.
                    updateSendStatus(savedMsg, CommonPB.SendStatus.MSG_SENDING);
                    //将待发送的消息缓存起来
                    keepSendingMessage(message);
                    // Caching must come after mId is set, because the cache is keyed by local id
                    // and notifySendFinish removes by that id.
                    startSendMessage(message, sendIMMsgListener);
                } else {
                    GLog.d(TAG, "saveMessage.error:" + error.getErrorCode() + " " + error.getErrorMessage());
                    message.mMsgDetail.setMsgSendStatus(CommonPB.SendStatus.MSG_SEND_FAILED);
                }
                // Called on success and on failure alike; after a failed save the message was
                // never cached, so this is the only result the caller gets.
                if (sendIMMsgListener != null) {
                    sendIMMsgListener.onAfterSaveMessage(message, error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    /**
     * True when the connection status equals 4; a toast is shown and saveMessage stops before
     * anything is stored.
     */
    private boolean shouldInterceptMessageSend() {
        //被踢则不能发送消息
        if (ClientManager.getInstance().getConnectionStatus() == 4) {
            ToastUtil.showToast(GmacsEnvi.appContext.getText(R.string.connection_status_kickedoff));
            return true;
        }
        return false;
    }

    /**
     * Chooses the next step from the content type: image and audio content go by the form of mUrl,
     * and every other type is sent at once.
     */
    private void startSendMessage(Message message, final SendIMMsgListener sendIMMsgListener) {
        IMMessage msgContent = message.mMsgDetail.getmMsgContent();
        switch (msgContent.mType) {
            case "image":
                final IMImageMsg imImageMsg = (IMImageMsg) msgContent;
                // A leading "/" marks a local file that must be uploaded first; after upload this
                // method runs again with a remote URL.
                if (!TextUtils.isEmpty(imImageMsg.mUrl) && imImageMsg.mUrl.startsWith("/")) {
                    uploadImageFile(imImageMsg, message, sendIMMsgListener);
                } else if (!TextUtils.isEmpty(imImageMsg.mUrl) && imImageMsg.mUrl.regionMatches(true, 0, "http", 0, 4)) {
                    sendMessage(message, sendIMMsgListener);
                } else {
                    //文件不存在
                    message.mMsgDetail.setMsgSendStatus(CommonPB.SendStatus.MSG_SEND_FAILED);
                    updateSendStatus(message, CommonPB.SendStatus.MSG_SEND_FAILED);
                    notifySendFinish(message, sendIMMsgListener, Gmacs.Error.ERROR_INVALID_LOCAL_PATH.getErrorCode(),
                            Gmacs.Error.ERROR_INVALID_LOCAL_PATH.getErrorMessage());
                }
                break;
            case "audio":
                final IMAudioMsg audioMsg = (IMAudioMsg) msgContent;
                if (!TextUtils.isEmpty(audioMsg.mUrl) && audioMsg.mUrl.startsWith("/")) {
                    // Same three-way test as for images; audio uploads go through
                    // updateLocalUrl2Remote before sending.
                    uploadAudioFile(audioMsg, message, sendIMMsgListener);
                } else if (!TextUtils.isEmpty(audioMsg.mUrl) && audioMsg.mUrl.regionMatches(true, 0, "http", 0, 4)) {
                    sendMessage(message, sendIMMsgListener);
                } else {
                    //音频不存在
                    message.mMsgDetail.setMsgSendStatus(CommonPB.SendStatus.MSG_SEND_FAILED);
                    updateSendStatus(message, CommonPB.SendStatus.MSG_SEND_FAILED);
                    notifySendFinish(message, sendIMMsgListener, Gmacs.Error.ERROR_INVALID_LOCAL_PATH.getErrorCode(),
                            Gmacs.Error.ERROR_INVALID_LOCAL_PATH.getErrorMessage());
                }
                break;
            default:
                sendMessage(message, sendIMMsgListener);
                break;
        }
    }

    /**
     * Builds an unsaved outgoing message from the logged-in user to receiverInfo; mId is left
     * unset, which sendIMMsg(Message) treats as a new message.
     */
    private Message createMessage(int talkType, IMMessage imMessage, Message.MessageUserInfo receiverInfo, final SendIMMsgListener sendIMMsgListener) {
        Message message = new Message();
        message.mReceiverInfo = receiverInfo;
        message.mMsgDetail = new MessageDetail(message);
        message.mMsgDetail.mIsSelfSendMsg = true;
        message.mMsgDetail.setMsgContent(imMessage);
        message.mSenderInfo = Message.MessageUserInfo.createLoginUserInfo();
        message.mTalkType = talkType;
        message.mSenderInfo.mTalkType = message.mTalkType;
        // Runs before anything is stored, so the listener sees the message before it has a local
        // id.
        if (sendIMMsgListener != null) {
            sendIMMsgListener.onPreSaveMessage(message);
        }
        return message;
    }

    /**
     * Uploads a local image and, on success, sends the message with the remote URL; on failure
     * marks it failed and reports the end result.
     */
    private void uploadImageFile(final IMImageMsg imImageMsg, final Message message, final SendIMMsgListener sendIMMsgListener) {
        GLog.d(TAG, "uploadImageFile" + imImageMsg + message);
        if (imImageMsg == null || message == null) {
            return;
        }
        // The upload callback has two done overloads, one for progress and one for the final
        // result.
        ImageTool.getInstance().UploadAsync(imImageMsg.mUrl, new ImageTool.UploadCb() {
            @Override
            public void done(int progress) {
                // Progress is passed on through onSendMessageResult with code 0 and an empty
                // message, so listeners get that call many times before the real result.
                imImageMsg.progress = progress;
                if (sendIMMsgListener != null) {
                    sendIMMsgListener.onSendMessageResult(message, 0, "");
                }
            }

            @Override
            public void done(CommonPB.NativeError error, String remoteUrl) {
                // Analytics event carrying the upload result and user identity, sent only when
                // WMDA is enabled.
                if (Gmacs.getInstance().isWMDAEnabled()) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("upimg", error.getErrorCode() + "");
                    map.put("msg", error.getErrorMessage());
                    map.put("userId", Gmacs.getInstance().getGmacsUserInfo().userId);
                    map.put("usersource", Gmacs.getInstance().getGmacsUserInfo().userSource + "");
                    WmdaLiteAPI.trackEvent(GmacsEnvi.appContext, "1003", map);
                }
                GLog.d(TAG, "uploadImageFile.UploadAsync.code=" + error.getErrorCode()
                        + ",uploadImageFile.UploadAsync.error=" + error.getErrorMessage());
                if (error.getErrorCode() == 0) {
                    //upload image file success
                    RequestManager.getInstance().getNoL1CacheImageLoader().mapURLToLocalPath(remoteUrl, imImageMsg.mUrl);
                    // Both the full remote URL and a scaled thumbnail URL built from it are mapped
                    // to the local file, so each image loader can use the file on disk instead of
                    // downloading.
                    int[] param = ImageUtil.getScaleSize(imImageMsg.mWidth, imImageMsg.mHeight, RequestManager.ImgResize, RequestManager.ImgResize, RequestManager.MinResize, RequestManager.MinResize);
                    String urlThumbnail = ImageUtil.makeUpUrl(remoteUrl, param[3], param[2]);
                    RequestManager.getInstance().getImageLoader().mapURLToLocalPath(urlThumbnail, imImageMsg.mUrl);
                    // Swapping in the remote URL is what makes the next startSendMessage take the
                    // "http" branch and call sendMessage instead of uploading again.
                    imImageMsg.mUrl = remoteUrl;

                    // Return so the failure handling below runs only when the upload failed.
                    startSendMessage(message, sendIMMsgListener);
                    return;
                }

                //upload image file failed
                message.mMsgDetail.setMsgSendStatus(CommonPB.SendStatus.MSG_SEND_FAILED);
                updateSendStatus(message, CommonPB.SendStatus.MSG_SEND_FAILED);
                notifySendFinish(message, sendIMMsgListener, error.getErrorCode(), error.getErrorMessage());
            }
        });
    }

    /**
     * Uploads a local audio file; on success the remote URL is saved to the stored message before
     * sending, and on failure the message is failed and reported.
     */
    private void uploadAudioFile(final IMAudioMsg imAudioMsg, final Message message, final SendIMMsgListener sendIMMsgListener) {
        if (imAudioMsg == null || message == null) {
            return;
        }
        // Progress is not passed on for audio; onProgress is left empty.
        MediaTools.getInstance().uploadAudioFileAsync(imAudioMsg.mUrl, new MediaTools.UploadListener() {
            @Override
            public void onProgress(int curr, int total) {

            }

            @Override
            public void onDone(CommonPB.NativeError error, String remoteUrl) {
                if (Gmacs.getInstance().isWMDAEnabled()) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("upaudio", error.getErrorCode() + "");
                    map.put("msg", error.getErrorMessage());
                    map.put("userId", Gmacs.getInstance().getGmacsUserInfo().userId);
                    map.put("usersource", Gmacs.getInstance().getGmacsUserInfo().userSource + "");
                    WmdaLiteAPI.trackEvent(GmacsEnvi.appContext, "1004", map);
                }
                GLog.d(TAG, "uploadAudioFile.uploadAudioFileAsync.code=" + error.getErrorCode()
                        + ",uploadImageFile.UploadAsync.error=" + error.getErrorMessage());
                if (error.getErrorCode() == 0) {
                    //upload audio file success
                    imAudioMsg.mUrl = remoteUrl;
                    // The remote URL is stored first; updateLocalUrl2Remote then calls
                    // startSendMessage, which now sends because mUrl starts with "http".
                    updateLocalUrl2Remote(message, sendIMMsgListener);
                } else {
                    //upload audio file failed
                    message.mMsgDetail.setMsgSendStatus(CommonPB.SendStatus.MSG_SEND_FAILED);
                    updateSendStatus(message, CommonPB.SendStatus.MSG_SEND_FAILED);
                    notifySendFinish(message, sendIMMsgListener, error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    /**
     * Performs the native send and decides between success, a delayed retry or a final failure;
     * only the last two results reach listeners.
     */
    private void sendMessage(final Message message, final SendIMMsgListener sendIMMsgListener) {
        GLog.d(TAG, "sendMessage");
        final CommonPB.Msg msg = Message.buildMsg(message);
        //消息内容长度上限是4000
        if (msg.getContent().length() > 4000) {
            // Content of 4001 characters fails here with the overflow error and is never sent;
            // 4000 characters passes.
            message.mMsgDetail.setMsgSendStatus(CommonPB.SendStatus.MSG_SEND_FAILED);
            updateSendStatus(msg, CommonPB.SendStatus.MSG_SEND_FAILED);
            notifySendFinish(message, sendIMMsgListener, Gmacs.Error.ERROR_MESSAGE_CONTENT_OVERFLOW.getErrorCode(),
                    Gmacs.Error.ERROR_MESSAGE_CONTENT_OVERFLOW.getErrorMessage());
            return;
        }
        // Start time kept so the analytics event can report how long a successful send took.
        final long preSendTime = System.currentTimeMillis();
        com.xxganji.gmacs.Message.getInstance().sendAsync(msg, new com.xxganji.gmacs.Message.SendMsgCb() {
            public void done(CommonPB.NativeError error, CommonPB.Msg sentMsg) {
                if (Gmacs.getInstance().isWMDAEnabled()) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("sendmsg", error.getErrorCode() + "");
                    map.put("msg", error.getErrorMessage());
                    map.put("msgtag", sentMsg.getMsgType() + "");
                    map.put("msgId", sentMsg.getMsgId() + "");
                    map.put("userId", Gmacs.getInstance().getGmacsUserInfo().userId);
                    map.put("usersource", Gmacs.getInstance().getGmacsUserInfo().userSource + "");
                    if (error.getErrorCode() == 0) {
                        map.put("escape_time", (System.currentTimeMillis() - preSendTime) + "");
                    }
                    WmdaLiteAPI.trackEvent(GmacsEnvi.appContext, "1002", map);
                }
                GLog.d(TAG, "sendMessage.code=" + error.getErrorCode()
                        + ",sendMessage.error=" + error.getErrorMessage());
                // The retry decision is made before the error code is read: a success clears it,
                // so it only matters on failure.
                boolean isRetry = false;
                IMMessage content = message.mMsgDetail.getmMsgContent();
                Matcher matcher = null;
                // Only text messages are checked against logPattern; for other types matcher stays
                // null, which allows retry.
                if ("text".equals(content.mType)) {
                    matcher = logPattern.matcher(content.getPlainText());
                }
                //错误码不小于40000时不走重试逻辑
                isRetry = ClientManager.getInstance().isLoggedIn() && (matcher == null || !matcher.matches())
                        && !message.isDeleted && error.getErrorCode() < 40000
                        && (System.currentTimeMillis() - message.mMsgDetail.mMsgUpdateTime < mTotalRetryTime);
                // On success the stored status uses sentMsg, which the native layer returned,
                // rather than the msg snapshot built before sending.
                if (error.getErrorCode() == 0) {
                    message.mMsgDetail.setMsgSendStatus(CommonPB.SendStatus.MSG_SENT);
                    updateSendStatus(sentMsg, CommonPB.SendStatus.MSG_SENT);
                    if (isRetry) {
                        isRetry = false;
                    }
                } else {
                    // Example: the message was saved at T, a send fails with code 500 at T+40 s
                    // while logged in, so it stays sending and resends at about T+50 s; a code of
                    // 40000 or more, or a failure after T+300 s, makes it failed.
                    if (isRetry) {
                        message.mMsgDetail.setMsgSendStatus(CommonPB.SendStatus.MSG_SENDING);
                        updateSendStatus(msg, CommonPB.SendStatus.MSG_SENDING);
                        // The resend runs on the background retry thread, ten seconds from now,
                        // with the same message and per-call listener.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendMessageRetry(message, sendIMMsgListener);
                            }
                        }, SEND_MESSAGE_RETRY_TIME);
                    } else {
                        message.mMsgDetail.setMsgSendStatus(CommonPB.SendStatus.MSG_SEND_FAILED);
                        updateSendStatus(msg, CommonPB.SendStatus.MSG_SEND_FAILED);
                    }
                }
                // While a retry is pending, listeners are not told anything and the message stays
                // in mAllSendingMsgs. Only the final outcome reaches notifySendFinish, and that is
                // what removes the message from the sending cache.
                if (!isRetry) {
                    notifySendFinish(message, sendIMMsgListener, error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    /**
     * Same decision as sendMessage without the length check and without the log-pattern exclusion,
     * and it sends no analytics; it posts itself again until it succeeds or the conditions fail.
     * At ten seconds per attempt the five-minute window allows about 30 resends at most.
     */
    private void sendMessageRetry(final Message message, final SendIMMsgListener sendIMMsgListener) {
        GLog.d(TAG, "sendMessageRetry" + message);
        // Built again from the message on each attempt, so the snapshot reflects the current
        // in-memory state.
        final CommonPB.Msg msg = Message.buildMsg(message);
        com.xxganji.gmacs.Message.getInstance().sendAsync(msg, new com.xxganji.gmacs.Message.SendMsgCb() {
            public void done(CommonPB.NativeError error, CommonPB.Msg sentMsg) {

                GLog.d(TAG, "sendMessageRetry.code=" + error.getErrorCode()
                        + ",sendMessageRetry.error=" + error.getErrorMessage());
                // Deleting the message, logging out or passing the window stops further attempts
                // at the next failure.
                boolean isRetry = ClientManager.getInstance().isLoggedIn() && !message.isDeleted && error.getErrorCode() < 40000
                        && (System.currentTimeMillis() - message.mMsgDetail.mMsgUpdateTime < mTotalRetryTime);
                if (error.getErrorCode() == 0) {
                    message.mMsgDetail.setMsgSendStatus(CommonPB.SendStatus.MSG_SENT);
                    updateSendStatus(sentMsg, CommonPB.SendStatus.MSG_SENT);
                    if (isRetry) {
                        isRetry = false;
                    }
                } else {
                    if (isRetry) {
                        message.mMsgDetail.setMsgSendStatus(CommonPB.SendStatus.MSG_SENDING);
                        updateSendStatus(msg, CommonPB.SendStatus.MSG_SENDING);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendMessageRetry(message, sendIMMsgListener);
                            }
                        }, SEND_MESSAGE_RETRY_TIME);
                    } else {
                        message.mMsgDetail.setMsgSendStatus(CommonPB.SendStatus.MSG_SEND_FAILED);
                        updateSendStatus(msg, CommonPB.SendStatus.MSG_SEND_FAILED);
                    }
                }
                if (!isRetry) {
                    notifySendFinish(message, sendIMMsgListener, error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    /**
     * Final step of every send path that reaches a result: tells the per-call listener, then each
     * global listener, then removes the message from the sending cache.
     */
    private void notifySendFinish(Message message, SendIMMsgListener sendIMMsgListener, int errorCode, String errorMessage) {
        if (sendIMMsgListener != null) {
            sendIMMsgListener.onSendMessageResult(message, errorCode, errorMessage);
        }
        // mSendIMMsgListeners allows add and remove while this loop runs, and the loop walks the
        // set as it was when the loop began.
        for (SendIMMsgListener listener : mSendIMMsgListeners) {
            if (listener != null) {
                listener.onSendMessageResult(message, errorCode, errorMessage);
            }
        }
        // Taken after the callbacks, so a listener calling getSendingMsgForTalk during its
        // callback still finds the message cached.
        synchronized (this) {
            //删除正在发送的消息
            String talkId = Talk.getTalkId(message);
            // A null talk id means the message was never found under any key, so nothing is
            // removed.
            if (talkId != null) {
                SendingMsgsOfTalk sendingMsgsOfTalk = mAllSendingMsgs.get(talkId);
                if (sendingMsgsOfTalk != null) {
                    sendingMsgsOfTalk.removeSendingMsg(message.mId);
                    // Removing the empty entry keeps isTalkHasSendingMsgs accurate: it turns false
                    // once the last message of the talk finishes.
                    if (sendingMsgsOfTalk.mSendingMsgs.size() == 0) {
                        mAllSendingMsgs.remove(talkId);
                    }
                }
            }
        }
    }

    /**
     * Sends a text message to the other user; a null text returns at once with no callback, while
     * an empty string is still sent.
     */
    public void sendIMTextMsg(int talkType, String msg, String refer, String otherUserId, int otherUserSource, String openId, String deviceInnerId, SendIMMsgListener sendIMMsgListener) {
        if (msg == null) {
            return;
        }
        IMTextMsg textMsg = new IMTextMsg();
        textMsg.mMsg = msg;
        Message.MessageUserInfo userInfo = new Message.MessageUserInfo();
        userInfo.mUserId = otherUserId;
        userInfo.mUserSource = otherUserSource;
        userInfo.mTalkType = talkType;
        userInfo.mOpenId = openId;
        userInfo.mDeviceId = deviceInnerId;
        Message message = createMessage(talkType, textMsg, userInfo, sendIMMsgListener);
        message.mMsgDetail.setRefer(refer);
        saveMessage(message, sendIMMsgListener);
    }


    /**
     * Sends an audio message from a file path; an empty or null path returns with no callback.
     */
    public void sendIMAudioMsg(int talkType, String refer, String url, int duration, String otherUserId, int otherUserSource, String openId, String deviceInnerId, SendIMMsgListener sendIMMsgListener) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        IMAudioMsg audioMsg = new IMAudioMsg();
        audioMsg.mUrl = url;
        // mLocalUrl keeps the original path, while mUrl is replaced by the remote URL after
        // upload.
        audioMsg.mLocalUrl = url;
        audioMsg.mDuration = duration;

        Message.MessageUserInfo userInfo = new Message.MessageUserInfo();
        userInfo.mUserId = otherUserId;
        userInfo.mUserSource = otherUserSource;
        userInfo.mTalkType = talkType;
        userInfo.mOpenId = openId;
        userInfo.mDeviceId = deviceInnerId;
        Message message = createMessage(talkType, audioMsg, userInfo, sendIMMsgListener);
        message.mMsgDetail.setRefer(refer);
        saveMessage(message, sendIMMsgListener);
    }

    /**
     * Sends an image, compressing the file first unless the original image is asked for; an empty
     * path returns with no callback.
     */
    public void sendIMImageMsg(int talkType, String refer, String url, String otherUserId, int otherUserSource, String openId, String deviceInnerId, boolean ifSendSourceImage, SendIMMsgListener sendIMMsgListener) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        IMImageMsg imageMsg = new IMImageMsg();
        // The compressed file path from BitmapUtil becomes mUrl, so the upload and the size read
        // below use it, not the source file.
        if (ifSendSourceImage) {
            imageMsg.mUrl = url;
        } else {
            imageMsg.mUrl = BitmapUtil.compressImage(url);
        }

        // Width and height are read from the file that will be uploaded and kept as strings; they
        // feed the thumbnail size after upload.
        int[] params = BitmapUtil.imageSize(imageMsg.mUrl);
        imageMsg.mWidth = String.valueOf(params[0]);
        imageMsg.mHeight = String.valueOf(params[1]);

        Message.MessageUserInfo userInfo = new Message.MessageUserInfo();
        userInfo.mUserId = otherUserId;
        userInfo.mUserSource = otherUserSource;
        userInfo.mTalkType = talkType;
        userInfo.mOpenId = openId;
        userInfo.mDeviceId = deviceInnerId;
        Message message = createMessage(talkType, imageMsg, userInfo, sendIMMsgListener);
        message.mMsgDetail.setRefer(refer);
        saveMessage(message, sendIMMsgListener);
    }

    /**
     * Sends any prepared content; unlike the typed senders there is no null or empty check here,
     * and the message is handed to sendIMMsg(Message).
     */
    public void sendIMMsg(int talkType, IMMessage imMessage, String refer, String otherUserId, int otherUserSource, String openId, String deviceInnerId, SendIMMsgListener sendIMMsgListener) {
        Message.MessageUserInfo userInfo = new Message.MessageUserInfo();
        userInfo.mUserId = otherUserId;
        userInfo.mUserSource = otherUserSource;
        userInfo.mTalkType = talkType;
        userInfo.mOpenId = openId;
        userInfo.mDeviceId = deviceInnerId;
        Message message = createMessage(talkType, imMessage, userInfo, sendIMMsgListener);
        message.mMsgDetail.setRefer(refer);
        sendIMMsg(message, sendIMMsgListener);
    }

    /**
     * Entry point for new and already stored messages; returns silently when receiver or detail is
     * missing.
     */
    public void sendIMMsg(Message message, SendIMMsgListener sendIMMsgListener) {
        if (message.mReceiverInfo == null || message.mMsgDetail == null) {
            return;
        }

        // A message built outside createMessage gets the logged-in user as sender and its own talk
        // type.
        if (message.mSenderInfo == null) {
            message.mSenderInfo = Message.MessageUserInfo.createLoginUserInfo();
            message.mSenderInfo.mTalkType = message.mTalkType;
        }
        //如果有id，表示是已经保存过的消息，比如重新发送时。没有id就是新发消息
        if (message.mId > 0) {
            // Resend of a stored message: no new save, straight to sending, cached under its
            // existing local id and sent; the retry window counts from its existing update time,
            // so an old message gets no retries.
            message.mMsgDetail.setMsgSendStatus(CommonPB.SendStatus.MSG_SENDING);
            updateSendStatus(message, CommonPB.SendStatus.MSG_SENDING);
            keepSendingMessage(message);
            //如果发送时发现是本地图应先上传
            startSendMessage(message, sendIMMsgListener);
        } else {
            saveMessage(message, sendIMMsgListener);
        }
    }

    /**
     * Saves the message's current state over the stored row; the result is only logged, and no
     * caller is told.
     */
    public void updateMessage(final Message message) {
        final CommonPB.Msg msg = Message.buildMsg(message);
        com.xxganji.gmacs.Message.getInstance().saveAsync(msg, new com.xxganji.gmacs.Message.SaveMsgCb() {
            @Override
            public void done(CommonPB.NativeError error, CommonPB.Msg savedMsg) {
                if (error == null) {
                    GLog.d(TAG, "updateMessage.error");
                } else {
                    GLog.d(TAG, "updateMessage.errorCode=" + error.getErrorCode());
                }
            }
        });
    }

    /**
     * Loads up to count stored messages of a talk, starting at beginMsgId, and returns them as
     * Message objects through cb.
     */
    public void getHistoryAsync(String targetId, int talkType, long beginMsgId, int count, final GetHistoryMsgCb cb) {
        GLog.i(TAG, "getHistoryAsync.beginMsgId:" + beginMsgId);
        com.xxganji.gmacs.Message.getInstance().getHistoryAsync(targetId, talkType, beginMsgId, count, new com.xxganji.gmacs.Message.GetHistoryMsgCb() {
            @Override
            public void done(CommonPB.NativeError error, final List<CommonPB.Msg> msgs) {
                int errorCode = error.getErrorCode();
                String errorMessage = error.getErrorMessage();

                GLog.i(TAG, "GetHistoryMsgCb.errorCode=" + errorCode
                        + ",GetHistoryMsgCb.errorMessage=" + errorMessage);

                // Errors from the "gmacs" category keep their own message; any other category is
                // replaced by the generic fetch-failed string before reaching cb with a null list.
                if (errorCode != 0) {
                    if (!"gmacs".equals(error.getErrorCategory())) {
                        errorMessage = GmacsEnvi.appContext.getString(R.string.fetch_message_failed);
                    }
                    if (cb != null) {
                        cb.done(errorCode, errorMessage, null);
                    }
                    return;
                }

                // Example: if the stored page holds ids 5, 6, 7 and id 6 is still cached as
                // sending, the list returned is 5, the cached object for 6, then 7, so the UI sees
                // the live send status.
                List<Message> messagesList = Message.buildMessage(msgs);
                GLog.i(TAG, "GetHistoryMsgCb messagesList.size=" + messagesList.size());

                Message sendingMsg;
                // remove(index) followed by add(index) keeps the size and order of the list, so
                // the loop index stays valid.
                for (int index = 0; index < messagesList.size(); index++) {
                    Message message = messagesList.get(index);
                    sendingMsg = getSendingMsgForTalk(Talk.getTalkId(message), message.mId);
                    if (sendingMsg != null) {
                        messagesList.remove(index);
                        messagesList.add(index, sendingMsg);
                    }
                }
                if (cb != null) {
                    cb.done(errorCode, errorMessage, messagesList);
                }
            }
        });
    }

    /**
     * Deletes stored messages by id and hands the native error code and text to cb; cb may be
     * null.
     */
    public void deleteByMsgIdAsync(long[] msgIds, final ActionCb cb) {
        com.xxganji.gmacs.Message.getInstance().deleteByMsgIdAsync(msgIds, new com.xxganji.gmacs.Message.ActionCb() {
            @Override
            public void done(CommonPB.NativeError error) {
                GLog.i(TAG, "deleteByMsgIdAsync.errorCode=" + error.getErrorCode()
                        + ",deleteByMsgIdAsync.errorMessage=" + error.getErrorMessage());
                if (cb != null) {
                    cb.done(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    /**
     * Sets the read status of one stored message; status is the numeric value of
     * CommonPB.ReadStatus.
     */
    public void updateReadStatusByMsgIdAsync(long mid, int status, final ActionCb cb) {
        com.xxganji.gmacs.Message.getInstance().updateReadStatusByMsgIdAsync(mid, CommonPB.ReadStatus.valueOf(status), new com.xxganji.gmacs.Message.ActionCb() {
            @Override
            public void done(CommonPB.NativeError error) {
                if (cb != null) {
                    cb.done(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    /**
     * Sets the read status of every stored message in one talk, given by talk id and talk type.
     */
    public void updateReadStatusByTalkIdAsync(String tid, int ttype, int status, final ActionCb cb) {
        com.xxganji.gmacs.Message.getInstance().updateReadStatusByTalkIdAsync(tid, ttype, CommonPB.ReadStatus.valueOf(status), new com.xxganji.gmacs.Message.ActionCb() {
            @Override
            public void done(CommonPB.NativeError error) {
                if (cb != null) {
                    cb.done(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    /**
     * Sets the play status of one stored message and logs the native result before passing it to
     * cb.
     */
    public void updatePlayStatusByMsgIdAsync(long mid, int status, final ActionCb cb) {
        com.xxganji.gmacs.Message.getInstance().updatePlayStatusByMsgIdAsync(mid, CommonPB.PlayStatus.valueOf(status), new com.xxganji.gmacs.Message.ActionCb() {
            @Override
            public void done(CommonPB.NativeError error) {
                GLog.i(TAG, "updatePlayStatusByMsgIdAsync.errorCode=" + error.getErrorCode()
                        + ",updatePlayStatusByMsgIdAsync.errorMessage=" + error.getErrorMessage());
                if (cb != null) {
                    cb.done(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    /**
     * Sets the play status of every stored message in one talk.
     */
    public void updatePlayStatusByTalkIdAsync(String tid, int ttype, int status, final ActionCb cb) {
        com.xxganji.gmacs.Message.getInstance().updatePlayStatusByTalkIdAsync(tid, ttype, CommonPB.PlayStatus.valueOf(status), new com.xxganji.gmacs.Message.ActionCb() {
            @Override
            public void done(CommonPB.NativeError error) {
                if (cb != null) {
                    cb.done(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    /**
     * Counts unread messages in one talk and passes the native error with the count to cb.
     */
    public void getUnreadCountByTalkIdAsync(String tid, int ttype, final GetUnreadMsgCb cb) {
        com.xxganji.gmacs.Message.getInstance().getUnreadCountByTalkIdAsync(tid, ttype, new com.xxganji.gmacs.Message.GetUnreadMsgCb() {
            @Override
            public void done(CommonPB.NativeError error, int count) {
                if (cb != null) {
                    cb.done(error.getErrorCode(), error.getErrorMessage(), count);
                }
            }
        });
    }

    /**
     * Counts unread messages over the given message types.
     */
    public void getUnreadCountByMsgTypeAsync(List<Integer> msgTypes, final GetUnreadMsgCb cb) {
        com.xxganji.gmacs.Message.getInstance().getUnreadCountByMsgTypeAsync(msgTypes, new com.xxganji.gmacs.Message.GetUnreadMsgCb() {
            @Override
            public void done(CommonPB.NativeError error, int count) {
                if (cb != null) {
                    cb.done(error.getErrorCode(), error.getErrorMessage(), count);
                }
            }
        });
    }

    /**
     * Sets one play status on a list of stored message ids in a single native call.
     */
    public void updatePlayStatusBatchByMsgIdAsync(List<Long> mids, int status, final ActionCb cb) {
        com.xxganji.gmacs.Message.getInstance().updatePlayStatusBatchByMsgIdAsync(mids, CommonPB.PlayStatus.valueOf(status), new com.xxganji.gmacs.Message.ActionCb() {
            @Override
            public void done(CommonPB.NativeError error) {
                if (cb != null) {
                    cb.done(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    /**
     * Writes a send status to the stored row, building the native Msg from the message first; the
     * result is ignored.
     */
    private void updateSendStatus(Message message, final CommonPB.SendStatus status) {
        final CommonPB.Msg msg = Message.buildMsg(message);
        com.xxganji.gmacs.Message.getInstance().updateSendStatusAsync(msg, status, new com.xxganji.gmacs.Message.ActionCb() {
            @Override
            public void done(CommonPB.NativeError error) {

            }
        });
    }

    /**
     * Same write for callers that already hold a native Msg, such as the snapshot or the one the
     * send callback returns.
     */
    private void updateSendStatus(CommonPB.Msg msg, final CommonPB.SendStatus status) {
        com.xxganji.gmacs.Message.getInstance().updateSendStatusAsync(msg, status, new com.xxganji.gmacs.Message.ActionCb() {
            @Override
            public void done(CommonPB.NativeError error) {

            }
        });
    }

    /**
     * Registers the single native receive callback; each incoming message is converted once and
     * handed to all listeners in listenerArray.
     */
    private void regRecvMsgListener() {
        com.xxganji.gmacs.Message.getInstance().regRecvMsgListener(new com.xxganji.gmacs.Message.RecvMsgListener() {
            @Override
            public void msgRecved(CommonPB.Msg msg) {
                // A message that cannot be converted is dropped: no listener is called and no user
                // info is stored.
                Message tmpMsg = Message.buildMessage(msg, false);
                if (tmpMsg != null) {
                    // Same monitor as regRecvMsgListener and unRegRecvMsgListener, so listener
                    // registration waits until this round of delivery ends.
                    synchronized (MessageManager.this) {
                        for (Iterator<RecvMsgListener> listener = listenerArray.iterator(); listener.hasNext(); ) {
                            RecvMsgListener recvMsgListener = listener.next();
                            recvMsgListener.msgRecved(tmpMsg);
                        }
                    }
                    // The other party's profile carried in the message is saved to the user-info
                    // table, apart from the listener loop and off its lock.
                    Message.MessageUserInfo talkInfo = tmpMsg.getTalkOtherUserInfo();
                    GmacsUserInfo gmacsUserInfo = talkInfo.gmacsUserInfo;
                    if(gmacsUserInfo != null){
                        GmacsProviderManager
                                .getInstance()
                                .insertAsync(UserInfoDB.CONTENT_URI, parseContentValuesFromSenderInfo(talkInfo.mUserId, talkInfo.mUserSource, gmacsUserInfo));
                    }
                }
            }
        });
    }

    /**
     * Maps a user's profile to user-info table columns; id and source come from the message, the
     * rest from userInfo.
     */
    private ContentValues parseContentValuesFromSenderInfo(String uid, int source, GmacsUserInfo userInfo) {
        ContentValues cv = new ContentValues();
        cv.put("user_id", uid);
        cv.put("user_source", source);
        // Name and avatar are written only when non-empty, so blank values are left out of those
        // columns; the other four fields are always written.
        if (!TextUtils.isEmpty(userInfo.userName)) {
            cv.put("user_name", userInfo.userName);
        }
        if (!TextUtils.isEmpty(userInfo.avatar)) {
            cv.put("avatar", userInfo.avatar);
        }
        cv.put("user_type", userInfo.userType);
        cv.put("gender", userInfo.gender);
        cv.put("nick_name", userInfo.nickName);
        cv.put("level", userInfo.level);
        return cv;
    }

    /**
     * Removes a receive listener; a listener that was never added is ignored.
     */
    public void unRegRecvMsgListener(RecvMsgListener listener) {
        synchronized (this) {
            if (listenerArray.contains(listener)) {
                listenerArray.remove(listener);
            }
        }
    }

    /**
     * Adds a receive listener unless it is already present, so each listener is called once per
     * message.
     */
    public void regRecvMsgListener(RecvMsgListener listener) {
        synchronized (this) {
            if (!listenerArray.contains(listener)) {
                listenerArray.add(listener);
            }
        }
    }

    /**
     * Passes the shown-message acknowledgement for this id straight to the native layer.
     */
    public void ackMsgShow(long mid) {
        com.xxganji.gmacs.Message.getInstance().ackMsgShow(mid);
    }

    /**
     * Stores a local-only message that is never sent, for example to show a notice in a talk, and
     * returns it with its new local id through cb.
     */
    public void insertLocalMessage(int talkType, Message.MessageUserInfo senderInfo, Message.MessageUserInfo receiverInfo, String refer,
                                   IMMessage imMessage,final boolean shouldHideOnTalkList, final InsertLocalMessageCb cb) {
        // Each failed check returns after a log line and cb is not called.
        if (senderInfo == null || receiverInfo == null) {
            GLog.d(TAG, "insertLocalMessage: sendInfo or receiverInfo is null.");
            return;
        }
        if(TextUtils.isEmpty(senderInfo.mUserId)){
            GLog.d(TAG, "insertLocalMessage: sendInfo's userId is empty.");
            return;
        }
        if(TextUtils.isEmpty(receiverInfo.mUserId)){
            GLog.d(TAG, "insertLocalMessage: receiverInfo's userId is empty.");
            return;
        }
        final Message message = new Message();
        message.mReceiverInfo = receiverInfo;
        message.mSenderInfo = senderInfo;
        message.mMsgDetail = new MessageDetail(message);
        message.mMsgDetail.setMsgContent(imMessage);
        // Marked as a fake message, already played and read, and hidden from the unread count, so
        // it does not add to unread badges.
        message.mMsgDetail.setMsgSendStatus(CommonPB.SendStatus.MSG_FAKE_MSG);
        message.mMsgDetail.setMsgPlayStatus(CommonPB.PlayStatus.MSG_PLAYED);
        message.mMsgDetail.setMsgReadStatus(CommonPB.ReadStatus.MSG_READ);
        message.mMsgDetail.setRefer(refer);
        message.mTalkType = talkType;
        message.mSenderInfo.mTalkType = message.mTalkType;
        message.mReceiverInfo.mTalkType = message.mTalkType;
        message.shouldHideOnTalkList = shouldHideOnTalkList;
        message.shouldHideUnreadCount = true;
        // Sets whether the message counts as sent by the logged-in user, from the sender given
        // here rather than from createMessage.
        message.checkIsSelfSendMessage();
        final CommonPB.Msg msg = Message.buildMsg(message);
        // Saved through the fake-message call and never added to the sending cache, so no send
        // result follows.
        com.xxganji.gmacs.Message.getInstance().saveFakeMsgAsync(msg, new com.xxganji.gmacs.Message.SaveFakeMsgCb() {
            @Override
            public void done(CommonPB.NativeError error, CommonPB.Msg savedMsg) {
                GLog.d(TAG, "saveFakeMsgAsync:errorCode " + error.getErrorCode() + " errorMessage " + error.getErrorMessage());
                // Id and update time are copied only on success; on failure cb gets the message
                // without a local id.
                if (error.getErrorCode() == 0) {
                    message.mId = savedMsg.getLocalId();
                    message.mMsgDetail.mMsgUpdateTime = savedMsg.getUpdateTime();
                }
                // Called for both outcomes with the native code and text.
                if (cb != null) {
                    cb.onInsertLocalMessage(error.getErrorCode(), error.getErrorMessage(), message);
                }
            }
        });
    }

    /**
     * Saves the message after its audio URL became remote, then restarts sending; a failed save
     * ends the send as failed.
     */
    private void updateLocalUrl2Remote(final Message message, final SendIMMsgListener sendIMMsgListener) {
        final CommonPB.Msg msg = Message.buildMsg(message);
        com.xxganji.gmacs.Message.getInstance().saveAsync(msg, new com.xxganji.gmacs.Message.SaveMsgCb() {
            @Override
            public void done(CommonPB.NativeError error, CommonPB.Msg savedMsg) {
                // The id and update time from this save replace the earlier ones, so the retry
                // window restarts from this save.
                if (error.getErrorCode() == 0) {
                    message.mId = savedMsg.getLocalId();
                    message.mMsgDetail.mMsgUpdateTime = savedMsg.getUpdateTime();
                    startSendMessage(message, sendIMMsgListener);
                } else {
                    message.mMsgDetail.setMsgSendStatus(CommonPB.SendStatus.MSG_SEND_FAILED);
                    updateSendStatus(message, CommonPB.SendStatus.MSG_SEND_FAILED);
                    notifySendFinish(message, sendIMMsgListener, error.getErrorCode(), error.getErrorMessage());
                    GLog.d(TAG, "updateLocalUrl2Remote:error" + error.getErrorCode() + error.getErrorMessage());
                }
            }
        });
    }

    /**
     * In-flight messages of one talk, keyed by local id; all access goes through methods that hold
     * the MessageManager monitor.
     */
    private class SendingMsgsOfTalk {
        /**
         * Keyed by Message.mId; a second message with the same id replaces the first.
         */
        LongSparseArray<Message> mSendingMsgs;

        SendingMsgsOfTalk() {
            mSendingMsgs = new LongSparseArray<>();
        }

        //从sendingMsgs中清除sending/failed
        void removeSendingMsg(long msgId) {
            mSendingMsgs.remove(msgId);
        }

        //发送sending/failed保存起来
        void addSendingMsg(Message message) {
            // Null is ignored so keepSendingMessage can be called without checks.
            if (message == null) {
                return;
            }
            // mId must already be set; messages are added only after a save or for stored resends.
            mSendingMsgs.put(message.mId, message);
        }

        Message getSendingMsg(long msgId) {
            return mSendingMsgs.get(msgId);
        }

    }

    //可保证线程安全
    public void keepSendingMessage(Message message) {
        // Puts the message in mAllSendingMsgs under its talk id, creating that talk's entry on
        // first use; it stays there until notifySendFinish removes it.
        String talkId = Talk.getTalkId(message);
        synchronized (this) {
            // Check and insert happen under one lock, so two threads caching messages of the same
            // talk cannot each create an entry and lose one.
            if (mAllSendingMsgs.containsKey(talkId)) {
                SendingMsgsOfTalk listOfTalk = mAllSendingMsgs.get(talkId);
                listOfTalk.addSendingMsg(message);
            } else {
                SendingMsgsOfTalk listOfTalk = new SendingMsgsOfTalk();
                listOfTalk.addSendingMsg(message);
                mAllSendingMsgs.put(talkId, listOfTalk);
            }
        }
    }

    /**
     * Global send listeners, held in a set so duplicates are ignored. The set may be changed
     * while a send result is being told to its listeners.
     */
    private Set<SendIMMsgListener> mSendIMMsgListeners = new CopyOnWriteArraySet<>();
    //存放所有未发送消息Map，key是talkId,Value的key是消息的id，Value为消息体
    private Map<String, SendingMsgsOfTalk> mAllSendingMsgs = new HashMap<>();


    /**
     * Told about each incoming message that converts to a Message, while the manager's lock is
     * held.
     */
    public interface RecvMsgListener {
        void msgRecved(Message message);
    }

    /**
     * Per-send callbacks: before the save, after the save (success or failure), and for upload
     * progress and the final send result.
     */
    public interface SendIMMsgListener {
        void onPreSaveMessage(Message message);

        void onAfterSaveMessage(Message message, int errorCode, String errorMessage);

        void onSendMessageResult(Message message, int errorCode, String errorMessage);
    }

    /**
     * Result of a native action as an error code (0 on success) and a message.
     */
    public interface ActionCb {
        void done(int errorCode, String errorMessage);
    }

    /**
     * History result; msgs is null when errorCode is not 0.
     */
    public interface GetHistoryMsgCb {
        void done(int errorCode, String errorMessage, List<Message> msgs);
    }

    /**
     * Unread count result; count is passed on as the native layer returned it.
     */
    public interface GetUnreadMsgCb {
        void done(int errorCode, String errorMessage, int unread);
    }

    /**
     * Result of insertLocalMessage with the message, its local id filled in only on success.
     */
    public interface InsertLocalMessageCb {
        void onInsertLocalMessage(int errorCode, String errorMessage, Message message);
    }

    /**
     * Changes the retry window in ms; every later retry check reads it, including those for
     * messages already waiting to retry.
     */
    public void setTotalRetryTime(long totalRetryTime) {
        mTotalRetryTime = totalRetryTime;
    }

}
