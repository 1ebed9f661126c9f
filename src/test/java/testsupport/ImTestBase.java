/*
 * Prepares every test by resetting the shared ImServer, registering the users u2 and u3, starting
 * Gmacs and ChannelManager on the Robolectric application, and logging in as "me". The test fails
 * at once if that login does not answer 0. Subclasses then call logIn, history and drainDbWrites,
 * which read results that SDK callbacks write into local arrays, lists or a latch. SendRecorder
 * keeps what one send reports so a test can check the message and codes afterwards.
 */
package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.common.gmacs.core.ChannelManager;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.parse.message.GmacsUserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.utils.GmacsUtils;
import com.dortefen.wmdalite.CommonUtils;
import com.xxganji.gmacs.ImServer;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts the IM SDK as an app does, on a fresh stand-in server with two users, and logs in as "me". */
public abstract class ImTestBase {
    protected static final int SOURCE = 2;
    protected static final int NORMAL = Gmacs.TalkType.TALKETYPE_NORMAL.getValue();

    protected Application app;
    protected final ImServer server = ImServer.getInstance();

    @Before
    public void startAndLogIn() {
        app = RuntimeEnvironment.getApplication();
        CommonUtils.deviceIdUrl = "";
        CommonUtils.reportUrl = "";
        // ImServer.getInstance() gives every test the same object, so the reset must come before
        // the registrations below.
        server.reset();
        server.registerUser("u2", SOURCE, "Bob", "bob", 1);
        server.registerUser("u3", SOURCE, "张三", "zhangsan", 1);
        Gmacs.getInstance().initialize(app);
        ChannelManager.getInstance().init("demo", "app-1", "key", "key-app");
        // logIn gives -1 when the callback has not answered, so this assertion also fails when no
        // answer comes.
        assertEquals(0, logIn("me", "token"));
    }

    /** Logs in through Gmacs and returns the error code, or -1 when no answer came. */
    protected int logIn(String userId, String token) {
        GmacsUserInfo info = new GmacsUserInfo();
        info.userId = userId;
        info.userSource = SOURCE;
        info.userName = "Name of " + userId;
        Gmacs.getInstance().setGmacsUserInfo(info);
        // A one-element array lets the lambda write the code. logIn returns it as soon as
        // loginAsync returns, so the result is only right if the callback ran before that.
        int[] code = {-1};
        Gmacs.getInstance().loginAsync(userId, "point", SOURCE, token, "auth", 0, (errorCode, errorMessage) -> code[0] = errorCode);
        return code[0];
    }

    /** Waits until the user-info writes queued so far have run. */
    protected static void drainDbWrites() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // The count-down is queued behind the tasks already submitted to GmacsUtils' executor, and
        // await fails the test after 10 seconds if it never runs.
        GmacsUtils.getInstance().execute(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    /** Records what a send tells its listener. */
    public static class SendRecorder implements MessageManager.SendIMMsgListener {
        public Message message;
        /**
         * Stays -1 until onAfterSaveMessage is called.
         */
        public int saveCode = -1;
        public final List<Integer> results = new ArrayList<>();
        public String lastMessage;

        @Override
        public void onPreSaveMessage(Message message) {
            this.message = message;
        }

        @Override
        public void onAfterSaveMessage(Message message, int errorCode, String errorMessage) {
            saveCode = errorCode;
        }

        @Override
        public void onSendMessageResult(Message message, int errorCode, String errorMessage) {
            this.message = message;
            // Every result callback adds one entry, so a test can see how many results a send
            // reported, and in what order.
            results.add(errorCode);
            lastMessage = errorMessage;
        }

        public int lastResult() {
            // Throws IndexOutOfBoundsException when no send result has been recorded yet.
            return results.get(results.size() - 1);
        }
    }

    protected List<Message> history(String otherId, int count) {
        List<List<Message>> result = new ArrayList<>();
        MessageManager.getInstance().getHistoryAsync(otherId, NORMAL, 0, count, (errorCode, errorMessage, msgs) -> result.add(msgs));
        // Takes the list from the first callback. This throws IndexOutOfBoundsException if
        // getHistoryAsync had not called back before it returned.
        return result.get(0);
    }
}
