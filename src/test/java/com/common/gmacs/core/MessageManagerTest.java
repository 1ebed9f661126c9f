/*
 * Robolectric tests of MessageManager against the inherited server: sending text, image, audio and
 * arbitrary content, send retries governed by network status and the retry window, local messages,
 * receiving, paged history, and read, play, edit and delete updates. SendRecorder collects the
 * save code, each send result and the last message; history() returns a talk's messages newest
 * first. The singletons changed by tests are reset after each one, and asynchronous results are
 * asserted right after the call.
 */
package com.common.gmacs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.common.gmacs.R;
import com.common.gmacs.msg.data.IMAudioMsg;
import com.common.gmacs.msg.data.IMImageMsg;
import com.common.gmacs.msg.data.IMLocationMsg;
import com.common.gmacs.msg.data.IMTextMsg;
import com.common.gmacs.msg.data.IMTipMsg;
import com.common.gmacs.parse.message.GmacsUserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.talk.Talk;
import com.xxganji.gmacs.ImServer;
import com.xxganji.gmacs.proto.CommonPB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import testsupport.Await;
import testsupport.ImTestBase;

@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest extends ImTestBase {
    private final MessageManager manager = MessageManager.getInstance();

    /**
     * Tests shorten the retry window and turn the network off on shared singletons, so both are
     * reset to five minutes and Wi-Fi for the next test.
     */
    @After
    public void restore() {
        manager.setTotalRetryTime(5 * 60 * 1000);
        ClientManager.getInstance().setNetworkStatus(CommonPB.NetworkStatus.NETWORK_STATUS_WIFI_VALUE);
    }

    private SendRecorder sendText(String otherId, String text) {
        SendRecorder recorder = new SendRecorder();
        manager.sendIMTextMsg(NORMAL, text, "", otherId, SOURCE, "", "", recorder);
        return recorder;
    }

    private static String text(Message message) {
        return message.mMsgDetail.getmMsgContent().getPlainText();
    }

    /**
     * Returns -1 if the count callback has not run by then.
     */
    private int unreadInTalk() {
        int[] unread = {-1};
        manager.getUnreadCountByTalkIdAsync("u2", NORMAL, (errorCode, errorMessage, count) -> unread[0] = count);
        return unread[0];
    }

    /**
     * Has the server deliver a text from u2 and returns the id the message got locally.
     */
    private long deliverText(String text) {
        return server.deliver("u2", SOURCE, NORMAL, "text", "{\"type\":\"text\",\"msg\":\"" + text + "\"}").getLocalId();
    }

    @Test
    public void aTextIsSavedSentAndToldToTheGlobalListeners() {
        SendRecorder global = new SendRecorder();
        // The global listener is registered only around this send, so it should see exactly this
        // one result.
        manager.addSendIMMsgListener(global);
        SendRecorder recorder = sendText("u2", "hello");
        manager.removeSendIMMsgListener(global);

        assertEquals(0, recorder.saveCode);
        assertEquals(Arrays.asList(0), recorder.results);
        assertEquals(Arrays.asList(0), global.results);
        assertTrue(recorder.message.mMsgDetail.isMsgSendSuccess());
        Message stored = history("u2", 10).get(0);
        assertEquals("hello", text(stored));
        assertEquals(CommonPB.SendStatus.MSG_SENT, stored.mMsgDetail.getSendStatus());
    }

    @Test
    public void contentOverFourThousandCharactersFails() {
        // 4001 characters, one more than the limit the test name gives, so the send fails with the
        // overflow code.
        SendRecorder recorder = sendText("u2", String.join("", Collections.nCopies(4001, "a")));
        assertEquals(Arrays.asList(Gmacs.Error.ERROR_MESSAGE_CONTENT_OVERFLOW.getErrorCode()), recorder.results);
        assertEquals(app.getString(R.string.error_message_content_overflow), recorder.lastMessage);
        assertTrue(recorder.message.mMsgDetail.isMsgSendFailed());
    }

    @Test
    public void aKickedOffClientShowsTheToastAndSendsNothing() {
        server.kickOff();
        SendRecorder recorder = sendText("u2", "after kick");
        // A save code of -1 and no results show that the message was neither saved nor sent once
        // kicked off.
        assertEquals(-1, recorder.saveCode);
        assertTrue(recorder.results.isEmpty());
        assertEquals(app.getString(R.string.connection_status_kickedoff), ShadowToast.getTextOfLatestToast());
        assertEquals(0, logIn("me", "token"));
        // An empty history after logging back in confirms nothing was stored.
        assertTrue(history("u2", 10).isEmpty());
    }

    @Test
    public void aFailedSendIsRetriedAndHistoryShowsTheMessageInFlight() throws Exception {
        // With no network the send cannot go out, so it stays in the sending state instead of
        // failing.
        ClientManager.getInstance().setNetworkStatus(CommonPB.NetworkStatus.NETWORK_STATUS_NONE_VALUE);
        SendRecorder recorder = sendText("u2", "retry me");
        assertTrue(recorder.results.isEmpty());
        assertTrue(recorder.message.mMsgDetail.isMsgSending());
        // The talk id joins the source and user id, as "3-lj_li" does for source 3 later in this
        // file.
        assertTrue(manager.isTalkHasSendingMsgs("2-u2"));
        assertSame(recorder.message, manager.getSendingMsgForTalk("2-u2", recorder.message.mId));
        // History hands back the very message object still in flight, not a copy read from
        // storage.
        assertSame(recorder.message, history("u2", 10).get(0));

        ClientManager.getInstance().setNetworkStatus(CommonPB.NetworkStatus.NETWORK_STATUS_WIFI_VALUE);
        // Moving the Robolectric clock forward ten seconds lets the pending retry fire; Await then
        // waits until a result arrives.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        Await.until(() -> !recorder.results.isEmpty());
        assertEquals(Arrays.asList(0), recorder.results);
        assertFalse(manager.isTalkHasSendingMsgs("2-u2"));
    }

    @Test
    public void retryingEndsWhenLoggedOutAndNeverStartsForServerErrorsOrWithoutARetryWindow() throws Exception {
        ClientManager.getInstance().setNetworkStatus(CommonPB.NetworkStatus.NETWORK_STATUS_NONE_VALUE);
        SendRecorder loggedOut = sendText("u2", "never");
        ClientManager.getInstance().cleanup();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        Await.until(() -> !loggedOut.results.isEmpty());
        // After logout the retry gives up with a code from 1 to 39999, below the range of server
        // errors.
        assertTrue(loggedOut.lastResult() > 0 && loggedOut.lastResult() < 40000);
        assertTrue(loggedOut.message.mMsgDetail.isMsgSendFailed());

        assertEquals(0, logIn("me", "token"));
        manager.setTotalRetryTime(0);
        // With a zero retry window the offline send fails at once with a single result.
        assertEquals(1, sendText("u2", "no window").results.size());
        ClientManager.getInstance().setNetworkStatus(CommonPB.NetworkStatus.NETWORK_STATUS_WIFI_VALUE);
        manager.setTotalRetryTime(5 * 60 * 1000);
        // A server error, here an unknown receiver, fails with a code of 40000 or more and is not
        // retried, even with a retry window.
        SendRecorder unknown = sendText("nobody", "lost");
        assertTrue(unknown.lastResult() >= 40000);
        assertTrue(unknown.message.mMsgDetail.isMsgSendFailed());
    }

    @Test
    public void anImageIsCompressedUploadedMappedAndSent() throws Exception {
        File file = new File(app.getCacheDir(), "photo.png");
        // A 300 by 200 image, so the width and height stored on the message can be checked as
        // "300" and "200".
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", file);
        SendRecorder recorder = new SendRecorder();
        manager.sendIMImageMsg(NORMAL, "", file.getAbsolutePath(), "u2", SOURCE, "", "", false, recorder);

        assertEquals(0, recorder.lastResult());
        IMImageMsg image = (IMImageMsg) recorder.message.mMsgDetail.getmMsgContent();
        assertTrue(image.mUrl.startsWith(ImServer.fileBaseUrl));
        // Progress reads 100 once the upload is done.
        assertEquals(100, image.progress);
        assertEquals("300", image.mWidth);
        assertEquals("200", image.mHeight);
        assertEquals(image.mUrl, ((IMImageMsg) history("u2", 1).get(0).mMsgDetail.getmMsgContent()).mUrl);
    }

    @Test
    public void aBadPathOrAFailedUploadEndsTheSendAndIsToldToTheGlobalListeners() {
        SendRecorder global = new SendRecorder();
        manager.addSendIMMsgListener(global);
        SendRecorder recorder = new SendRecorder();
        // A relative path is refused as an invalid local path before any upload.
        manager.sendIMImageMsg(NORMAL, "", "not/a/path.png", "u2", SOURCE, "", "", true, recorder);
        assertEquals(Arrays.asList(Gmacs.Error.ERROR_INVALID_LOCAL_PATH.getErrorCode()), recorder.results);
        manager.sendIMImageMsg(NORMAL, "", "/no/such.png", "u2", SOURCE, "", "", true, recorder);
        manager.sendIMAudioMsg(NORMAL, "", "/no/such.amr", 5, "u2", SOURCE, "", "", recorder);
        manager.removeSendIMMsgListener(global);

        // Three sends, the bad path and two missing files, each produce one result, and the global
        // listener received the same codes.
        assertEquals(3, recorder.results.size());
        assertEquals(recorder.results, global.results);
        assertTrue(recorder.message.mMsgDetail.isMsgSendFailed());
        assertFalse(manager.isTalkHasSendingMsgs("2-u2"));
    }

    @Test
    public void anAudioIsUploadedAndTheStoredCopyKeepsTheRemoteUrl() throws Exception {
        File file = new File(app.getCacheDir(), "voice.amr");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        SendRecorder recorder = new SendRecorder();
        manager.sendIMAudioMsg(NORMAL, "", file.getAbsolutePath(), 5, "u2", SOURCE, "", "", recorder);

        assertEquals(Arrays.asList(0), recorder.results);
        IMAudioMsg stored = (IMAudioMsg) history("u2", 1).get(0).mMsgDetail.getmMsgContent();
        assertTrue(stored.mUrl.startsWith(ImServer.fileBaseUrl));
        assertEquals(5, stored.mDuration);
    }

    @Test
    public void anyContentIsSentAndASavedMessageIsResent() {
        IMLocationMsg location = new IMLocationMsg();
        location.mAddress = "Beijing";
        SendRecorder recorder = new SendRecorder();
        manager.sendIMMsg(NORMAL, location, "ref", "u2", SOURCE, "", "", recorder);
        assertEquals(Arrays.asList(0), recorder.results);
        assertEquals("ref", history("u2", 1).get(0).mMsgDetail.getRefer());

        // A zero window and no network make this send fail at once, giving a saved failed message
        // to resend.
        manager.setTotalRetryTime(0);
        ClientManager.getInstance().setNetworkStatus(CommonPB.NetworkStatus.NETWORK_STATUS_NONE_VALUE);
        SendRecorder failed = sendText("u2", "again");
        assertTrue(failed.message.mMsgDetail.isMsgSendFailed());
        ClientManager.getInstance().setNetworkStatus(CommonPB.NetworkStatus.NETWORK_STATUS_WIFI_VALUE);
        SendRecorder resend = new SendRecorder();
        manager.sendIMMsg(failed.message, resend);
        assertEquals(Arrays.asList(0), resend.results);
        List<Message> history = history("u2", 10);
        // Resending reuses the stored message, so history holds two entries, not three.
        assertEquals(2, history.size());
        // The resent message is the newest entry and now shows as sent.
        assertEquals(failed.message.mId, history.get(0).mId);
        assertEquals(CommonPB.SendStatus.MSG_SENT, history.get(0).mMsgDetail.getSendStatus());
    }

    @Test
    public void aLocalMessageIsStoredButNeverSent() {
        Message.MessageUserInfo sender = new Message.MessageUserInfo();
        sender.mUserId = "u2";
        sender.mUserSource = SOURCE;
        Message.MessageUserInfo receiver = Message.MessageUserInfo.createLoginUserInfo();
        IMTipMsg tip = new IMTipMsg();
        tip.mText = "you are friends now";
        Message[] inserted = new Message[1];
        // Inserted with false, the tip is stored as a fake message and, as the unread count of 0
        // shows, adds nothing to it.
        manager.insertLocalMessage(NORMAL, sender, receiver, "", tip, false, (errorCode, errorMessage, message) -> inserted[0] = message);

        assertTrue(inserted[0].mId > 0);
        Message stored = history("u2", 1).get(0);
        assertEquals(CommonPB.SendStatus.MSG_FAKE_MSG, stored.mMsgDetail.getSendStatus());
        assertEquals("you are friends now", text(stored));
        assertEquals(0, unreadInTalk());
    }

    @Test
    public void aReceivedMessageReachesTheListenerAndItsSendersProfileIsCached() throws Exception {
        List<Message> received = new ArrayList<>();
        MessageManager.RecvMsgListener listener = received::add;
        manager.regRecvMsgListener(listener);
        deliverText("hi");
        manager.unRegRecvMsgListener(listener);

        assertEquals("hi", text(received.get(0)));
        assertEquals("u2", received.get(0).mSenderInfo.mUserId);
        assertEquals("Bob", received.get(0).mSenderInfo.gmacsUserInfo.userName);
        drainDbWrites();
        assertEquals("Bob", GmacsUserInfo.getUserInfoFromDBCache("u2", SOURCE).userName);
    }

    @Test
    public void historyPagesNewestFirstAndAFailureOutsideTheServerIsLocalized() {
        sendText("u2", "1");
        sendText("u2", "2");
        sendText("u2", "3");
        sendText("u3", "other talk");
        // The newest two of u2's three texts; the message to u3 is in another talk.
        List<Message> page = history("u2", 2);
        assertEquals("3", text(page.get(0)));
        assertEquals("2", text(page.get(1)));
        List<Message> older = new ArrayList<>();
        // Paging from the oldest id of the first page returns only older messages, here just "1".
        manager.getHistoryAsync("u2", NORMAL, page.get(1).mId, 10, (errorCode, errorMessage, msgs) -> older.addAll(msgs));
        assertEquals(1, older.size());
        assertEquals("1", text(older.get(0)));

        // After logout the failure carries a localized message, a nonzero code and a null list.
        ClientManager.getInstance().cleanup();
        Object[] failure = new Object[3];
        manager.getHistoryAsync("u2", NORMAL, 0, 10, (errorCode, errorMessage, msgs) -> {
            failure[0] = errorCode;
            failure[1] = errorMessage;
            failure[2] = msgs;
        });
        assertTrue((Integer) failure[0] != 0);
        assertEquals(app.getString(R.string.fetch_message_failed), failure[1]);
        assertNull(failure[2]);
    }

    @Test
    public void messagesAreMarkedReadPlayedUpdatedAndDeleted() {
        long first = deliverText("one");
        long second = deliverText("two");
        long third = deliverText("three");
        // Three delivered texts, none read yet.
        assertEquals(3, unreadInTalk());
        MessageManager.ActionCb ok = (errorCode, errorMessage) -> assertEquals(0, errorCode);

        // Marking one message read drops the talk's count from 3 to 2; marking the whole talk then
        // drops it to 0.
        manager.updateReadStatusByMsgIdAsync(first, CommonPB.ReadStatus.MSG_READ_VALUE, ok);
        assertEquals(2, unreadInTalk());
        int[] byType = {-1};
        manager.getUnreadCountByMsgTypeAsync(Arrays.asList(NORMAL), (errorCode, errorMessage, count) -> byType[0] = count);
        assertEquals(2, byType[0]);
        manager.updateReadStatusByTalkIdAsync("u2", NORMAL, CommonPB.ReadStatus.MSG_READ_VALUE, ok);
        assertEquals(0, unreadInTalk());

        manager.updatePlayStatusByMsgIdAsync(first, CommonPB.PlayStatus.MSG_PLAYED_VALUE, ok);
        manager.updatePlayStatusBatchByMsgIdAsync(Arrays.asList(second), CommonPB.PlayStatus.MSG_PLAYED_VALUE, ok);
        List<Message> history = history("u2", 10);
        // History is newest first: index 0 is "three", which was never marked played, and indexes
        // 1 and 2 are "two" and "one".
        assertEquals(CommonPB.PlayStatus.MSG_NOT_PLAYED, history.get(0).mMsgDetail.getMsgPlayStatus());
        assertEquals(CommonPB.PlayStatus.MSG_PLAYED, history.get(1).mMsgDetail.getMsgPlayStatus());
        assertEquals(CommonPB.PlayStatus.MSG_PLAYED, history.get(2).mMsgDetail.getMsgPlayStatus());
        manager.updatePlayStatusByTalkIdAsync("u2", NORMAL, CommonPB.PlayStatus.MSG_PLAYED_VALUE, ok);
        assertEquals(CommonPB.PlayStatus.MSG_PLAYED, history("u2", 1).get(0).mMsgDetail.getMsgPlayStatus());

        // Index 2 is the oldest message, "one".
        Message edited = history("u2", 10).get(2);
        ((IMTextMsg) edited.mMsgDetail.getmMsgContent()).mMsg = "one, edited";
        manager.updateMessage(edited);
        manager.ackMsgShow(first);
        // Deleting "three" leaves "two" first and the edited "one" second.
        manager.deleteByMsgIdAsync(new long[]{third}, ok);
        history = history("u2", 10);
        assertEquals(2, history.size());
        assertEquals(second, history.get(0).mId);
        assertEquals("one, edited", ((IMTextMsg) history.get(1).mMsgDetail.getmMsgContent()).mMsg);
    }

    @Test
    public void anUpdatedMessageFromAnotherSourceStaysInItsTalk() {
        // Source 3 differs from SOURCE, so the check shows an update keeps the sender's own source
        // and talk id.
        server.registerUser("lj_li", 3, "Li", "li", 1);
        server.deliver("lj_li", 3, NORMAL, "text", "{\"type\":\"text\",\"msg\":\"hi\"}");
        manager.updateMessage(history("lj_li", 1).get(0));
        Message updated = history("lj_li", 1).get(0);
        assertEquals(3, updated.mSenderInfo.mUserSource);
        assertEquals("3-lj_li", Talk.getTalkId(updated));
    }
}
