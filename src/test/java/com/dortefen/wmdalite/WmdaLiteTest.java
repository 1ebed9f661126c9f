/*
 * Drives the analytics SDK end to end under Robolectric against a local AnalyticsServer that
 * answers the device-id and report URLs. setUp points the static CommonUtils settings at that
 * server and resets flags that tests change, since static fields outlive a single test. Most tests
 * call WmdaLiteAPI.init, wait for the device id and first report, then read what landed in the
 * local database through DbAdapter or what the server received. Several tests force an immediate
 * send by setting CommonUtils.DEBUG before trackEvent, then clear it again.
 */
package com.dortefen.wmdalite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dortefen.wmdalite.api.WmdaLiteAPI;
import com.dortefen.wmdalite.database.DbAdapter;
import com.dortefen.wmdalite.datastruct.DataStructManager;
import com.dortefen.wmdalite.datastruct.bean.ErrorInfo;
import com.dortefen.wmdalite.datastruct.bean.FullHeader;
import com.dortefen.wmdalite.datastruct.bean.UpdateAppUsedInfo;
import com.dortefen.wmdalite.http.HttpClient;
import com.dortefen.wmdalite.logic.BusinessLogic;
import com.dortefen.wmdalite.logic.MultiInstanceSyncLogic;
import com.dortefen.wmdalite.logic.SaveDataLogic;
import com.dortefen.wmdalite.network.RequestError;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.AnalyticsServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class WmdaLiteTest {
    private Application app;
    private AnalyticsServer server;

    /**
     * Resets the static SDK settings before every test, including the encrypt key, so a key set by
     * an earlier test does not carry over.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new AnalyticsServer();
        CommonUtils.deviceIdUrl = server.deviceIdUrl();
        CommonUtils.reportUrl = server.reportUrl();
        CommonUtils.offlineMode = false;
        CommonUtils.trackPageViews = true;
        CommonUtils.DEBUG = false;
        DataStructManager.encryptKey = "";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Singleton store for the device id, report time and device info.
     */
    private DataStructManager data() {
        return DataStructManager.getInstance(app);
    }

    private DbAdapter db() {
        return new DbAdapter(app);
    }

    /** Starts the SDK and waits for the device id and the first report. */
    private void start(String encryptKey, boolean debug) throws InterruptedException {
        WmdaLiteAPI.init(app, "key-1", "app-1", encryptKey, debug, false);
        Await.until(() -> data().getReportTime() > 0);
    }

    /** The stored events, without the last row id that queryEvents appends. */
    private List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        ArrayList<String> rows = db().queryEvents();
        // The last element of queryEvents is a row id, not an event, so the loop stops one short;
        // a null result gives an empty list.
        for (int i = 0; rows != null && i < rows.size() - 1; i++) {
            events.add(new JSONObject(rows.get(i)));
        }
        return events;
    }

    /**
     * Flattens the event's kv array of {k, v} objects into a map; a repeated key keeps its last
     * value.
     */
    private static Map<String, String> kv(JSONObject event) throws Exception {
        Map<String, String> map = new HashMap<>();
        JSONArray kv = event.getJSONArray("kv");
        for (int i = 0; i < kv.length(); i++) {
            map.put(kv.getJSONObject(i).getString("k"), kv.getJSONObject(i).getString("v"));
        }
        return map;
    }

    /** Waits until every request queued so far has been answered and delivered. */
    private void flushRequests() throws InterruptedException {
        // An error callback also ends the wait, so a refused request does not hang the test.
        boolean[] done = {false};
        HttpClient.postAsyncWithHeader(app, server.deviceIdUrl(), new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                done[0] = true;
            }

            @Override
            public void onError(RequestError error) {
                done[0] = true;
            }
        }, new JSONObject(), "Authorization", "");
        Await.until(() -> done[0]);
    }

    /**
     * The confirm callback records that the prompt handler confirmed the prompt.
     */
    private static JsPromptResult promptResult(boolean[] confirmed) {
        return new JsPromptResult(result -> confirmed[0] = true);
    }

    @Test
    public void initGetsDeviceIdAndSendsTheFirstReportWithUserAndChannel() throws Exception {
        // Channel and user are set before init so the first report carries them. Turning off
        // activity duration tracking clears CommonUtils.trackPageViews, which setUp had set true.
        WmdaLiteAPI.setChannelID(app, "channel-9");
        WmdaLiteAPI.setUserId(app, "user-7");
        WmdaLiteAPI.setActivityDurationTrackEnable(false);
        start("", false);

        assertFalse(CommonUtils.trackPageViews);
        JSONObject report = server.reports().get(0);
        assertEquals(data().getDeviceId(), report.getString("devid"));
        assertEquals(40, data().getDeviceId().length());
        assertEquals("user-7", report.getString("userid"));
        assertEquals("key-1", report.getString("appid"));
        assertEquals("channel-9", data().deviceInfo.pn);
    }

    @Test
    public void aChannelChangedAfterTheStartIsSentInTheNextReport() throws Exception {
        WmdaLiteAPI.setChannelID(app, "store-xiaomi");
        start("", false);
        // The channel is changed after the first report. Setting DEBUG makes the next trackEvent
        // send at once, and that second report's info carries the new channel.
        WmdaLiteAPI.setChannelID(app, "store-oppo");
        CommonUtils.DEBUG = true;
        WmdaLiteAPI.trackEvent(app, "after");
        Await.until(() -> server.reports().size() == 2);
        CommonUtils.DEBUG = false;
        assertEquals("store-oppo", server.reports().get(1).getJSONObject("info").getString("pn"));
    }

    @Test
    public void withLocationPermissionTheDeviceIdWaitsForAFixThatTheReportCarries() throws Exception {
        // With location permission granted, init does not obtain a device id right away: after
        // flushing, none is stored. Only the simulated GPS fix lets the first report go out,
        // carrying the coordinates as strings.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        WmdaLiteAPI.init(app, "key-1", "app-1", "", false, false);
        flushRequests();
        assertEquals("", data().getDeviceId());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Await.until(() -> !server.reports().isEmpty());
        JSONObject location = server.reports().get(0).getJSONObject("info").getJSONObject("location");
        assertEquals("39.9", location.getString("lat"));
        assertEquals("116.4", location.getString("lon"));
    }

    @Test
    public void trackedEventsAreStoredEncryptedUnderAKeyAndSentInTheReport() throws Exception {
        // Started with the key "secret". Events read back through events() are plain JSON, while
        // the raw data column holds uppercase hex, and the two "plain" events are stored as
        // different strings.
        start("secret", false);
        WmdaLiteAPI.trackEvent(app, "plain");
        WmdaLiteAPI.trackEvent(app, "plain");
        Map<String, String> map = new HashMap<>();
        map.put("k", "v");
        WmdaLiteAPI.trackEvent(app, "withMap", map);

        List<JSONObject> events = events();
        assertEquals("plain", events.get(0).getString("id"));
        // Tracked events carry flag 1; page views in later tests carry flag 2.
        assertEquals(1, events.get(0).getInt("flag"));
        assertEquals("withMap", events.get(2).getString("id"));
        assertEquals("v", kv(events.get(2)).get("k"));
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(app.getDatabasePath("wmdalite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = raw.rawQuery("SELECT data FROM t_event", null)) {
            assertTrue(cursor.moveToFirst());
            String first = cursor.getString(0);
            assertTrue(first.matches("[0-9A-F]+"));
            assertTrue(cursor.moveToNext());
            assertFalse(first.equals(cursor.getString(0)));
        } finally {
            raw.close();
        }

        CommonUtils.DEBUG = true;
        WmdaLiteAPI.trackEvent(app, "third");
        Await.until(() -> server.reports().size() == 2);
        JSONArray sent = server.reports().get(1).getJSONArray("events");
        // The second report carries all four stored events: two "plain", "withMap" and the new
        // "third".
        assertEquals(4, sent.length());
        assertEquals("withMap", sent.getJSONObject(2).getString("id"));
    }

    @Test
    public void anActivityThatStartsTheSdkIsNotKeptOnceItIsDestroyed() throws Exception {
        // The Activity itself is passed to init as the context. After it is destroyed, up to 50
        // rounds of GC with 20 ms pauses must clear the weak reference, so the SDK holds no strong
        // reference to the Activity.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        WmdaLiteAPI.init(controller.get(), "key-1", "app-1", "", false, false);
        Await.until(() -> data().getReportTime() > 0);
        WmdaLiteAPI.trackEvent(controller.get(), "on the page");
        WeakReference<Activity> activity = new WeakReference<>(controller.get());
        controller.pause().stop().destroy();
        controller = null;
        for (int i = 0; i < 50 && activity.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(activity.get());
    }

    @Test
    public void pageStartAndEndSaveAPageViewAndCountIt() throws Exception {
        // A matching start and end save a flag-2 event with the page name as url and 0 seconds
        // used, and count one page view.
        start("", false);
        WmdaLiteAPI.onPageStart(app, "Home");
        WmdaLiteAPI.onPageEnd(app, "Home");

        JSONObject event = events().get(0);
        assertEquals(2, event.getInt("flag"));
        assertEquals("Home", kv(event).get("url"));
        assertEquals("0", kv(event).get("used"));
        assertEquals(1, db().queryAppUsedInfo().getPv());
    }

    @Test
    public void pageEndWithoutItsStartSavesNothing() throws Exception {
        start("", false);
        // The end name differs from the start name, so no event is stored.
        WmdaLiteAPI.onPageStart(app, "Home");
        WmdaLiteAPI.onPageEnd(app, "Other");
        assertTrue(events().isEmpty());
    }

    @Test
    public void activityLifecycleCountsOpensPageViewsUsedTimeAndNetTimeThenTheReportClearsThem() throws Exception {
        start("", false);
        // Setting up the activity and pausing it counts one open and one page view. It also stores
        // a page-view event whose url is the activity's toString, and a net-stat row typed by the
        // class name.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        controller.pause();

        FullHeader.AppUsedInfo used = db().queryAppUsedInfo();
        assertEquals(1, used.getOtimes());
        assertEquals(1, used.getPv());
        assertEquals(activity.toString(), kv(events().get(0)).get("url"));
        assertEquals(Activity.class.getName(), db().queryNetStats().get(0).type);

        // DEBUG forces a send, and the wait lasts until the second report is in and the event
        // table is empty. That report holds the counts, the net stat and two events (the page view
        // and "flush"), and afterwards net stats, page views and opens are reset to zero.
        CommonUtils.DEBUG = true;
        WmdaLiteAPI.trackEvent(app, "flush");
        Await.until(() -> server.reports().size() == 2 && db().countEvents() == 0);
        JSONObject report = server.reports().get(1);
        assertEquals(1, report.getInt("otimes"));
        assertEquals(1, report.getInt("pv"));
        assertEquals(Activity.class.getName(), report.getJSONArray("netstat").getJSONObject(0).getString("type"));
        assertEquals(2, report.getJSONArray("events").length());
        assertTrue(db().queryNetStats().isEmpty());
        assertEquals(0, db().queryAppUsedInfo().getPv());
        assertEquals(0, db().queryAppUsedInfo().getOtimes());

        // After resuming, another net-stat row typed by the activity class is stored.
        controller.resume();
        WmdaLiteAPI.trackEvent(app, "while on the page");
        assertEquals(Activity.class.getName(), db().queryNetStats().get(0).type);
    }

    @Test
    public void aResumeAfterMoreThanThirtyIdleSecondsIsANewOpenAndShorterIdleCountsAsUse() throws Exception {
        start("", false);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.pause();
        SaveDataLogic logic = SaveDataLogic.getInstance(app);
        // Back-dating the pause by 20 seconds makes the next resume count as continued use: opens
        // stay at 1 and used time grows by at least 20. A 45-second gap instead counts a new open,
        // making 2.
        logic.setPauseTime(CommonUtils.currentTimeSeconds() - 20);
        controller.resume().pause();
        assertEquals(1, db().queryAppUsedInfo().getOtimes());
        assertTrue(db().queryAppUsedInfo().getUsed() >= 20);

        logic.setPauseTime(CommonUtils.currentTimeSeconds() - 45);
        controller.resume();
        assertEquals(2, db().queryAppUsedInfo().getOtimes());
    }

    @Test
    public void h5PromptsAreTrackedAndOtherPromptsGoToTheAppsClient() throws Exception {
        start("", false);
        // initWebView turns on JavaScript and installs its own chrome client. Prompts whose
        // message is wmdalite_event or wmdalite_kvevent, in any letter case, are consumed and
        // confirmed; any other prompt goes to the app's client and returns that client's answer.
        WebView webView = new WebView(app);
        boolean[] delegated = {false};
        WmdaLiteAPI.initWebView(app, webView, new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                delegated[0] = true;
                return false;
            }
        });
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        WebChromeClient client = Shadows.shadowOf(webView).getWebChromeClient();
        boolean[] confirmed = {false};

        assertTrue(client.onJsPrompt(webView, "", "wmdalite_event", "{\"eventId\":\"h5\"}", promptResult(confirmed)));
        assertTrue(client.onJsPrompt(webView, "", "WMDALITE_KVEVENT", "{\"eventId\":\"kv\",\"k\":\"v\",\"n\":3}", promptResult(confirmed)));
        // Malformed JSON is still consumed and confirmed but stores nothing; only two events exist
        // below.
        assertTrue(client.onJsPrompt(webView, "", "wmdalite_kvevent", "not json", promptResult(confirmed)));
        assertTrue(confirmed[0]);
        assertFalse(client.onJsPrompt(webView, "", "other", "", promptResult(confirmed)));
        assertTrue(delegated[0]);

        List<JSONObject> events = events();
        assertEquals(2, events.size());
        assertEquals("h5", events.get(0).getString("id"));
        assertEquals("kv", events.get(1).getString("id"));
        // For a kv event the eventId field becomes the event id, and the other fields become kv
        // entries with numbers as strings.
        assertEquals("3", kv(events.get(1)).get("n"));
        assertNull(kv(events.get(1)).get("eventId"));
    }

    @Test
    public void theAppHookHooksWebViewsAtResumeKeepingTheAppsClientAndCountsNothingTwice() throws Exception {
        // The final init argument true turns on the app hook. The web view's own client is wrapped
        // when the activity resumes, so prompts are tracked and onProgressChanged still reaches
        // the app's client.
        WmdaLiteAPI.init(app, "key-1", "app-1", "", false, true);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        WebView webView = new WebView(controller.get());
        int[] progress = {0};
        WebChromeClient own = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress[0] = newProgress;
            }
        };
        webView.setWebChromeClient(own);
        controller.get().setContentView(webView);
        controller.start().resume();

        WebChromeClient hooked = Shadows.shadowOf(webView).getWebChromeClient();
        assertTrue(hooked.onJsPrompt(webView, "", "wmdalite_event", "{\"eventId\":\"hooked\"}", promptResult(new boolean[1])));
        assertEquals("hooked", events().get(0).getString("id"));
        hooked.onProgressChanged(webView, 42);
        assertEquals(42, progress[0]);
        // Opens and page views stay at 1, so hooking the web view counts nothing twice.
        assertEquals(1, db().queryAppUsedInfo().getOtimes());
        assertEquals(1, db().queryAppUsedInfo().getPv());
    }

    @Test
    public void errorStringsAreTheResourceTexts() {
        ErrorInfo info = ErrorInfo.getIntance();
        // Each error code maps to its resource text.
        assertEquals("没有连接网络", info.getErrorString(app, ErrorInfo.NETWORK_ERROR));
        assertEquals("没有location", info.getErrorString(app, ErrorInfo.NO_LOCATION));
        assertEquals("权限不足", info.getErrorString(app, ErrorInfo.PERMISSION_DENY));
    }

    @Test
    public void sendingIsDueWithADeviceIdAndNetworkWhenTheReportIsOldOrManyEventsWaitOrInDebug() throws Exception {
        // Without a device id sending is not due, even in DEBUG.
        BusinessLogic logic = BusinessLogic.getInstance(app);
        CommonUtils.DEBUG = true;
        assertFalse(logic.isTimeForSendEvent());

        data().setDeviceId("device");
        CommonUtils.DEBUG = false;
        // With a device id and no report time yet, sending is due. A report 1700 seconds old is
        // not due on its own, but 21 waiting events make it due.
        assertTrue(logic.isTimeForSendEvent());
        data().setReportTime(CommonUtils.currentTimeSeconds() - 1700);
        assertFalse(logic.isTimeForSendEvent());
        for (int i = 0; i < 21; i++) {
            db().insertEvent("{}");
        }
        assertTrue(logic.isTimeForSendEvent());

        CommonUtils.DEBUG = true;
        // With no active network, sending is not due even in DEBUG.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(logic.isTimeForSendEvent());
        CommonUtils.DEBUG = false;
    }

    @Test
    public void refusedDeviceIdAndRefusedReportKeepEverything() throws Exception {
        // With an empty app id the device-id request is refused, so no device id is stored.
        WmdaLiteAPI.init(app, "key-1", "", "", false, false);
        flushRequests();
        assertEquals("", data().getDeviceId());

        // With a made-up device id the report is sent but refused: the event stays stored and the
        // report time stays 0.
        data().setDeviceId("forged");
        CommonUtils.DEBUG = true;
        WmdaLiteAPI.trackEvent(app, "kept");
        Await.until(() -> server.reports().size() == 1);
        flushRequests();
        CommonUtils.DEBUG = false;
        assertEquals("kept", events().get(0).getString("id"));
        assertEquals(0, data().getReportTime());
    }

    @Test
    public void offlineModeRequestsNoDeviceId() throws Exception {
        // In offline mode init requests no device id and no report reaches the server.
        CommonUtils.offlineMode = true;
        WmdaLiteAPI.init(app, "key-1", "app-1", "", false, false);
        flushRequests();
        CommonUtils.offlineMode = false;
        assertEquals("", data().getDeviceId());
        assertTrue(server.reports().isEmpty());
    }

    @Test
    public void netStatsAndAppUsedTotalsAddUpInOneRowEach() {
        DbAdapter db = db();
        // Net stats of the same type merge: A's 5 and 7 become one row of 12, listed after B. Of
        // the three app-used updates, only the first adds an open, used time adds up to 10 + 5 + 0
        // = 15, and the last two add the 2 page views.
        db.insertNetStat(new FullHeader.NetStat("A", 5));
        db.insertNetStat(new FullHeader.NetStat("A", 7));
        db.insertNetStat(new FullHeader.NetStat("B", 1));
        db.insertAppUsed(new UpdateAppUsedInfo(true, 10, false));
        db.insertAppUsed(new UpdateAppUsedInfo(false, 5, true));
        db.insertAppUsed(new UpdateAppUsedInfo(false, 0, true));

        ArrayList<FullHeader.NetStat> stats = db.queryNetStats();
        assertEquals(2, stats.size());
        assertEquals("B", stats.get(0).type);
        assertEquals(12, stats.get(1).used);
        FullHeader.AppUsedInfo used = db.queryAppUsedInfo();
        assertEquals(1, used.getOtimes());
        assertEquals(15, used.getUsed());
        assertEquals(2, used.getPv());
        // resetAppUsed(10) clears page views and takes 10 from the used time, leaving 15 - 10 = 5.
        db.resetAppUsed(10);
        assertEquals(0, db.queryAppUsedInfo().getPv());
        assertEquals(5, db.queryAppUsedInfo().getUsed());
    }

    @Test
    public void aProcessMarkerCountsOnlyFromAnotherProcessWithinTheTimeout() {
        MultiInstanceSyncLogic sync = MultiInstanceSyncLogic.getInstance(app);
        // A marker this process set does not count. Storing another pid under point_pid makes it
        // count, and moving point_time 301 seconds back, past the 300-second timeout, stops it
        // counting again.
        sync.setAccessed("point", true);
        assertFalse(sync.isAccessed("point", 300));

        long now = CommonUtils.currentTimeSeconds();
        CommonUtils.getSharedPreferences(app).edit().putLong("point_pid", android.os.Process.myPid() + 1).commit();
        assertTrue(sync.isAccessed("point", 300));
        CommonUtils.getSharedPreferences(app).edit().putLong("point_time", now - 301).commit();
        assertFalse(sync.isAccessed("point", 300));
    }

    @Test
    public void everyRegisteredListenerGetsItsValueOnceAnotherProcessWritesIt() throws Exception {
        MultiInstanceSyncLogic sync = MultiInstanceSyncLogic.getInstance(app);
        Map<String, Object> results = new java.util.concurrent.ConcurrentHashMap<>();
        // Listeners are keyed by preference name. Writing both keys from outside delivers each
        // listener its value asynchronously, so Await waits until both results arrive.
        sync.registerListener("point", "a", result -> results.put("a", result));
        sync.registerListener("point", "b", result -> results.put("b", result));
        CommonUtils.getSharedPreferences(app).edit().putString("a", "1").putString("b", "2").commit();
        Await.until(() -> results.size() == 2);
        assertEquals("2", results.get("b"));
    }
}
