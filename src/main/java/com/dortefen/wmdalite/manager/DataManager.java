package com.dortefen.wmdalite.manager;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.dortefen.wmdalite.CommonUtils;
import com.dortefen.wmdalite.database.DbAdapter;
import com.dortefen.wmdalite.datastruct.DataStructManager;
import com.dortefen.wmdalite.datastruct.bean.FullHeader;
import com.dortefen.wmdalite.datastruct.bean.UpdateAppUsedInfo;
import com.dortefen.wmdalite.http.HttpClient;
import com.dortefen.wmdalite.logic.BusinessLogic;
import com.dortefen.wmdalite.network.RequestError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stores events, net stats and app-used totals, and uploads them as one report. One instance per
 * application context; every database access holds the instance's lock.
 */
public class DataManager {

    /**
     * One instance per application context, kept for the life of the process.
     */
    private static final Map<Context, DataManager> instances = new HashMap<Context, DataManager>();
    private final Context mContext;
    private final DbAdapter mDbAdapter;
    private final Handler mHandler;

    private DataManager(Context context) {
        mContext = context;
        mDbAdapter = new DbAdapter(context);
        // Each instance gets its own thread, so its uploads run one after another and never on the
        // caller's thread.
        HandlerThread thread = new HandlerThread("wmdalite-data");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    public static DataManager getInstance(Context context) {
        if (null == context) {
            // A null context gives null, which callers must check.
            return null;
        }
        synchronized (instances) {
            Context appContext = context.getApplicationContext();
            DataManager instance = instances.get(appContext);
            if (null == instance) {
                instance = new DataManager(appContext);
                instances.put(appContext, instance);
            }
            return instance;
        }
    }

    /**
     * Stores the event, then lets BusinessLogic decide whether it is time to send.
     */
    public void saveEvent(String event) {
        // Only the insert holds the lock. BusinessLogic runs outside it, so the lock is not held
        // while it decides.
        synchronized (this) {
            mDbAdapter.insertEvent(event);
        }
        BusinessLogic.getInstance(mContext).sendEvents();
    }

    public synchronized void updateNetStat(FullHeader.NetStat netStat) {
        mDbAdapter.insertNetStat(netStat);
    }

    public synchronized void updateAppUsedInfo(UpdateAppUsedInfo info) {
        mDbAdapter.insertAppUsed(info);
    }

    public synchronized int getEventCount() {
        return mDbAdapter.countEvents();
    }

    /**
     * Uploads the stored events, net stats and app-used totals after the delay. On msgcode "0"
     * what was sent is cleared and the report time stamped; on failure all is kept for the next
     * try.
     */
    public void sendEvents(long delayMillis) {
        // Every call posts its own upload, so two calls send two reports.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendReport();
            }
        }, delayMillis);
    }

    private void sendReport() {
        ArrayList<String> events;
        ArrayList<FullHeader.NetStat> netStats;
        FullHeader.AppUsedInfo used;
        // All three are read under one lock so that the report is a single snapshot; the upload
        // itself runs unlocked.
        synchronized (this) {
            events = mDbAdapter.queryEvents();
            netStats = mDbAdapter.queryNetStats();
            used = mDbAdapter.queryAppUsedInfo();
        }
        // No stored totals yet: the report carries zeros.
        if (used == null) {
            used = new FullHeader.AppUsedInfo(0, 0, 0);
        }
        // The last element of the events is the id of the last row read, not an event.
        final String lastId = events == null ? null : events.remove(events.size() - 1);
        // The used seconds as they were sent, handed to resetAppUsed only on success.
        final long sentUsed = used.getUsed();
        final DataStructManager dataStruct = DataStructManager.getInstance(mContext);
        JSONObject report = dataStruct.getReportInfo(used.getOtimes(), used.getUsed(), used.getPv(), netStats, events);
        HttpClient.postAsyncWithHeader(mContext, CommonUtils.reportUrl, new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // A missing msgcode reads as "", so any reply other than "0" keeps every row for
                // the next try.
                if (response == null || !"0".equals(response.optString("msgcode"))) {
                    CommonUtils.logError("DataManager", "report refused: " + response);
                    return;
                }
                synchronized (DataManager.this) {
                    if (lastId != null) {
                        // Events are removed only up to the last id that was read.
                        mDbAdapter.deleteRecordsUpTo("t_event", lastId);
                    }
                    mDbAdapter.clearTable("t_netstate");
                    mDbAdapter.resetAppUsed(sentUsed);
                }
                // The report time is stamped only after a successful upload.
                dataStruct.setReportTime(CommonUtils.currentTimeSeconds());
            }

            @Override
            public void onError(RequestError error) {
                CommonUtils.logError("DataManager", "report failed: " + error.toString());
            }
        }, report, "Authorization", dataStruct.getAppId());
    }
}
