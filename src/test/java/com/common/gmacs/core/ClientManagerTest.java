/*
 * Robolectric tests of ClientManager against the server inherited from ImTestBase: start-up
 * settings, login and logout, account merging, kick-off and token invalidation, captcha fetch and
 * validation, and online status. Most calls are asynchronous, yet their results are asserted right
 * after the call, so each test relies on the callbacks having run by then. One-element arrays and
 * lists capture callback values, and a shared connect listener records status changes and token
 * messages in order.
 */
package com.common.gmacs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.common.gmacs.R;
import com.common.gmacs.downloader.RequestManager;
import com.common.gmacs.parse.captcha.Captcha;
import com.common.gmacs.parse.contact.Contact;
import com.common.gmacs.parse.contact.GmacsUser;
import com.common.gmacs.parse.contact.UserOnlineInfo;
import com.common.gmacs.provider.UserInfoDB;
import com.common.gmacs.utils.GLog;
import com.dortefen.wmdalite.datastruct.DataStructManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.ImTestBase;

@RunWith(RobolectricTestRunner.class)
public class ClientManagerTest extends ImTestBase {

    /**
     * Every status passed to connectStatusChanged, in arrival order.
     */
    private final List<Integer> statuses = new ArrayList<>();
    /**
     * Every message passed to connectionTokenInvalid, in arrival order.
     */
    private final List<String> invalidTokens = new ArrayList<>();
    private final ClientManager.ConnectListener listener = new ClientManager.ConnectListener() {
        @Override
        public void connectStatusChanged(int status) {
            statuses.add(status);
        }

        @Override
        public void connectionTokenInvalid(String errorMessage) {
            invalidTokens.add(errorMessage);
        }
    };

    /**
     * ClientManager is a singleton, so the listener is removed after each test to keep it from
     * recording events from later tests.
     */
    @After
    public void unregister() {
        ClientManager.getInstance().unRegConnectListener(listener);
    }

    @Test
    public void startSetsUpLoggingTheChannelTheAnalyticsSdkAndLocalizedErrors() {
        Gmacs.getInstance().setServerEnvi(Gmacs.SERVER_QATEST);
        Gmacs.getInstance().setLoggable(true);
        assertTrue(GLog.loggable);
        assertEquals("demo", ChannelManager.appName);
        assertTrue(Gmacs.getInstance().isWMDAEnabled());
        assertEquals("app", DataStructManager.getInstance(app).getAppId());
        assertEquals(app.getString(R.string.error_json_parse), Gmacs.Error.ERROR_JSON_PARSE.getErrorMessage());
        // Initialising the channel replaces the app name read at start-up with "GMACS".
        ChannelManager.getInstance().init(null, "app-1", "key", "key-app");
        assertEquals("GMACS", ChannelManager.appName);
    }

    @Test
    public void loginConnectsToAPerUserDatabaseAndCleanupLogsOut() {
        ClientManager.getInstance().regConnectListener(listener);
        // logIn returns 0 on success.
        assertEquals(0, logIn("42", "token"));

        assertTrue(ClientManager.getInstance().isLoggedIn());
        // A login produces exactly one status change, to 2.
        assertEquals(Arrays.asList(2), statuses);
        assertEquals(2, ClientManager.getInstance().getConnectionStatus());
        assertEquals("42", GmacsUser.getInstance().getUserId());
        assertEquals("42_2.db", UserInfoDB.DB_NAME);
        assertTrue(RequestManager.getInstance().getImageLoader() != null);
        ClientManager.getInstance().cleanup();
        assertFalse(ClientManager.getInstance().isLoggedIn());
    }

    @Test
    public void mergeUserMovesTheOtherAccountsContactsIntoTheLoggedInOne() {
        assertEquals(0, logIn("old", "token"));
        ContactsManager.getInstance().addContactAsync("u3", SOURCE, null);
        // Logging in as "me" after "old" has added u3 sets up the merge: the contact lives only in
        // the old account.
        assertEquals(0, logIn("me", "token"));

        // A one-element array lets the lambda store the code; -1 stays if the callback never runs.
        int[] code = {-1};
        ClientManager.getInstance().mergeUserAsync("old", SOURCE, (errorCode, errorMessage) -> code[0] = errorCode);
        assertEquals(0, code[0]);
        List<List<Contact>> contacts = new ArrayList<>();
        ContactsManager.getInstance().getContactsAsync((errorCode, errorMessage, contactList, starList) -> contacts.add(contactList));
        assertEquals("u3", contacts.get(0).get(0).getUserId());
    }

    @Test
    public void loginWithoutUserInfoIsDroppedAndAnEmptyTokenIsRefused() {
        ClientManager.getInstance().cleanup();
        Gmacs.getInstance().setGmacsUserInfo(null);
        int[] code = {-1};
        // With the user info cleared, the callback never runs, so the code stays at -1.
        Gmacs.getInstance().loginAsync("me", "point", SOURCE, "token", "auth", 0, (errorCode, errorMessage) -> code[0] = errorCode);
        assertEquals(-1, code[0]);
        assertFalse(ClientManager.getInstance().isLoggedIn());

        // An empty token is refused with a code of 40000 or more.
        assertTrue(logIn("me", "") >= 40000);
        assertFalse(ClientManager.getInstance().isLoggedIn());
    }

    @Test
    public void aKickOffForcesStatusFourAndAnInvalidTokenIsReportedApart() {
        ClientManager.getInstance().regConnectListener(listener);
        server.kickOff();
        assertEquals(Arrays.asList(4), statuses);
        assertEquals(4, ClientManager.getInstance().getConnectionStatus());
        assertFalse(ClientManager.getInstance().isLoggedIn());

        assertEquals(0, logIn("me", "token"));
        server.invalidateToken();
        assertEquals(Arrays.asList("token invalid"), invalidTokens);
        // The 4 comes from the kick-off and the 2 from the later login; the token invalidation
        // reports its message but adds no status of its own.
        assertEquals(Arrays.asList(4, 2), statuses);
        assertFalse(ClientManager.getInstance().isLoggedIn());
    }

    /** Reads the seven-segment digits that the stand-in draws. */
    private static String readCaptcha(Bitmap bitmap) {
        // The index of a pattern in this list is the digit it stands for.
        List<Integer> digits = Arrays.asList(0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F);
        // Sample points of the seven segments within one digit cell, in bit order: segment s sets
        // bit s.
        int[][] centers = {{7, 1}, {13, 7}, {13, 19}, {7, 25}, {1, 19}, {1, 7}, {7, 13}};
        StringBuilder code = new StringBuilder();
        // Four digits, each cell 20 pixels wide; digit 1's first sample point {7, 1} is read at (6
        // + 20 + 7, 5 + 1) = (33, 6).
        for (int i = 0; i < 4; i++) {
            int segments = 0;
            for (int s = 0; s < 7; s++) {
                // A segment counts as lit only when its pixel has exactly this colour.
                if (bitmap.getPixel(6 + i * 20 + centers[s][0], 5 + centers[s][1]) == 0xFF203080) {
                    segments |= 1 << s;
                }
            }
            // A pattern not in the list gives indexOf -1, so "-1" is appended instead of a digit.
            code.append(digits.indexOf(segments));
        }
        return code.toString();
    }

    @Test
    public void captchaIsFetchedRedrawnAndValidated() {
        Captcha[] captchas = new Captcha[2];
        ClientManager.getInstance().getCaptcha((errorCode, errorMessage, captcha) -> captchas[0] = captcha);
        ClientManager.getInstance().updateCaptcha((errorCode, errorMessage, captcha) -> captchas[1] = captcha);
        // Updating the captcha keeps the response id and only redraws the image.
        assertEquals(captchas[0].responseId, captchas[1].responseId);
        assertEquals(88, captchas[1].bitmap.getWidth());
        String code = readCaptcha(captchas[1].bitmap);
        // Both images must read the same, so the redraw shows the same code.
        assertEquals(code, readCaptcha(captchas[0].bitmap));

        int[] result = {-1, -1};
        // An answer sure to be wrong: "0000", or "1111" when the real code is "0000".
        ClientManager.getInstance().validateCaptcha(captchas[0].responseId, code.equals("0000") ? "1111" : "0000",
                (errorCode, errorMessage) -> result[0] = errorCode);
        ClientManager.getInstance().validateCaptcha(captchas[0].responseId, code, (errorCode, errorMessage) -> result[1] = errorCode);
        assertNotEquals(0, result[0]);
        assertEquals(0, result[1]);
    }

    @Test
    public void onlineInfoTellsTheLoggedInUserOnlineAndOthersOffline() {
        UserOnlineInfo[] infos = new UserOnlineInfo[2];
        int[] unknown = {-1};
        // Online status of the logged-in user, of a known other user, and of an unknown user.
        ClientManager.getInstance().getUserOnlineInfo("me", SOURCE, (errorCode, errorMessage, info) -> infos[0] = info);
        ClientManager.getInstance().getUserOnlineInfo("u2", SOURCE, (errorCode, errorMessage, info) -> infos[1] = info);
        ClientManager.getInstance().getUserOnlineInfo("nobody", SOURCE, (errorCode, errorMessage, info) -> {
            unknown[0] = errorCode;
            assertNull(info);
        });
        assertTrue(infos[0].isOnline());
        assertEquals(Arrays.asList("android"), infos[0].getClientTypeList());
        assertFalse(infos[1].isOnline());
        // The unknown user is an error of 40000 or more, with a null info.
        assertTrue(unknown[0] >= 40000);
    }
}
