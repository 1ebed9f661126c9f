/*
 * Runs the chat library end to end under Robolectric and prints what comes back, asserting
 * nothing. The analytics URLs are pointed at a local AnalyticsServer, and two peers are registered
 * on ImServer before the SDK starts. Then it initializes, logs in as "me", adds both peers as
 * contacts, sends bob a text and an image, has bob reply, and reads the history. Finally it tracks
 * one analytics event, waits for the upload to reach the stub, and prints the report's device id
 * and events.
 */
import android.app.Application;

import com.common.gmacs.core.ChannelManager;
import com.common.gmacs.core.ContactsManager;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.parse.contact.Contact;
import com.common.gmacs.parse.message.GmacsUserInfo;
import com.common.gmacs.parse.message.Message;
import com.dortefen.wmdalite.CommonUtils;
import com.dortefen.wmdalite.api.WmdaLiteAPI;
import com.xxganji.gmacs.ImServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.AnalyticsServer;
import testsupport.Await;

/**
 * The library used as an app uses it, under Robolectric, against the stand-in IM server and the
 * stub analytics server. It prints what comes back and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GmacsExample {

    /** Prints what a send tells its listener. */
    private static MessageManager.SendIMMsgListener printer(String what) {
        return new MessageManager.SendIMMsgListener() {
            @Override
            public void onPreSaveMessage(Message message) {
            }

            @Override
            public void onAfterSaveMessage(Message message, int errorCode, String errorMessage) {
            }

            @Override
            public void onSendMessageResult(Message message, int errorCode, String errorMessage) {
                // Only the final result is printed: a send that succeeded, or one that failed with
                // a non-zero code.
                if (message.mMsgDetail.isMsgSendSuccess() || errorCode != 0) {
                    System.out.println("sent " + what + ": code " + errorCode + ", " + message.mMsgDetail.getmMsgContent());
                }
            }
        };
    }

    @Test
    public void run() throws Exception {
        AnalyticsServer analytics = new AnalyticsServer();
        // These are set before the SDK is initialized so that later analytics requests, such as
        // the report DataManager posts to CommonUtils.reportUrl, reach the local server.
        CommonUtils.deviceIdUrl = analytics.deviceIdUrl();
        CommonUtils.reportUrl = analytics.reportUrl();
        // The peers must exist on the server before they are added as contacts or sent messages.
        ImServer.getInstance().registerUser("bob", 2, "Bob", "bob", 1);
        ImServer.getInstance().registerUser("alice", 2, "Alice", "alice", 1);

        Application app = RuntimeEnvironment.getApplication();
        // Initialize comes before any manager is used, since it sets up the shared environment
        // that they read.
        Gmacs.getInstance().initialize(app);
        Gmacs.getInstance().setServerEnvi(Gmacs.SERVER_ONLINE);
        ChannelManager.getInstance().init("ExampleApp", "app-1", "key", "key-app");

        GmacsUserInfo me = new GmacsUserInfo();
        me.userId = "me";
        me.userSource = 2;
        me.userName = "Me";
        // The user info is set before loginAsync.
        Gmacs.getInstance().setGmacsUserInfo(me);
        Gmacs.getInstance().loginAsync("me", "point", 2, "token", "auth", 0,
                (code, message) -> System.out.println("login: code " + code));

        ContactsManager.getInstance().addContactAsync("bob", 2, null);
        ContactsManager.getInstance().addContactAsync("alice", 2, null);
        ContactsManager.getInstance().getContactsAsync((code, message, contacts, stars) -> {
            for (Contact contact : contacts) {
                System.out.println("contact: " + contact.getUserId() + " " + contact.getNameToShow());
            }
        });

        MessageManager messages = MessageManager.getInstance();
        messages.regRecvMsgListener(message -> System.out.println("received from " + message.mSenderInfo.mUserId + ": "
                + message.mMsgDetail.getmMsgContent().getPlainText()));
        messages.sendIMTextMsg(2, "Hello Bob", "", "bob", 2, "", "", printer("text"));
        // A blank 640x480 PNG is written to the app's cache folder so the image send has a real
        // file to read.
        File photo = new File(app.getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", photo);
        messages.sendIMImageMsg(2, "", photo.getAbsolutePath(), "bob", 2, "", "", false, printer("image"));
        // This makes the server deliver a text from bob, which reaches the receive listener
        // registered above and shows up in the history read next.
        ImServer.getInstance().deliver("bob", 2, 2, "text", "{\"type\":\"text\",\"msg\":\"Hi, got your photo\"}");
        messages.getHistoryAsync("bob", 2, 0, 10, (code, message, msgs) -> {
            for (Message msg : msgs) {
                System.out.println("history: " + msg.mSenderInfo.mUserId + " -> " + msg.mReceiverInfo.mUserId + ": "
                        + msg.mMsgDetail.getmMsgContent().getPlainText());
            }
        });

        WmdaLiteAPI.trackEvent(app, "example_done");
        // The upload runs asynchronously, so the test blocks until the stub holds at least one
        // report before reading it.
        Await.until(() -> !analytics.reports().isEmpty());
        JSONObject report = analytics.reports().get(0);
        JSONArray events = report.getJSONArray("events");
        System.out.println("analytics server got a report from device " + report.getString("devid") + " with " + events.length() + " events:");
        for (int i = 0; i < events.length(); i++) {
            System.out.println("  event " + events.getJSONObject(i).getString("id") + " " + events.getJSONObject(i).getJSONArray("kv"));
        }
        // The stub server is stopped once its report has been read.
        analytics.stop();
    }
}
