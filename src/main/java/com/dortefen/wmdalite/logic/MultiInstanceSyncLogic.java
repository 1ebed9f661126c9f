/*
 * Coordinates work across the processes of one app through shared preferences, and waits for
 * preference values with a polling timer. isAccessed and setAccessed read and write a flag, a time
 * in seconds and a process id under keys derived from a name, so one process can claim a task that
 * others then skip. registerListener records a preference key and its callback, then restarts a
 * timer. Every 3 seconds the timer checks each key and calls its callback once a non-empty string
 * appears. The constructor creates a timer, but nothing is scheduled on it until the first
 * registration.
 */
package com.dortefen.wmdalite.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dortefen.wmdalite.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MultiInstanceSyncLogic {

    /**
     * Maps each application context to its instance. It is guarded both by the static method lock
     * and by the map's monitor.
     */
    private static final Map<Context, MultiInstanceSyncLogic> instances = new HashMap<Context, MultiInstanceSyncLogic>();
    
    private Context mContext;
    
    private Timer timer;
    
    private TimerTask timerTask;
    
    /**
     * Maps a marker name to the preference key being waited on.
     */
    private HashMap<String, String> pendingValues = new HashMap<String, String>();

    /**
     * Maps a preference key to its callback. The timer removes an entry after its callback runs,
     * and a later registration for the same key replaces the earlier callback.
     */
    private HashMap<String, SyncCallback> listeners = new HashMap<String, SyncCallback>();

    /**
     * Guards listeners and pendingValues between registerListener and the timer thread.
     */
    private Object lock = new Object();

    private MultiInstanceSyncLogic(Context context) {
        mContext = context;
        initTimer();
    }

    /**
     * Holds the class monitor and the map lock; the instance keeps the application context.
     */
    public static synchronized MultiInstanceSyncLogic getInstance(Context context) {
        if (null == context) {
            return null;
        }

        MultiInstanceSyncLogic instance = null;
        synchronized (instances) {
            Context applicationContext = context.getApplicationContext();
            instance = instances.get(applicationContext);

            if (null == instance) {
                instance = new MultiInstanceSyncLogic(applicationContext);
                instances.put(applicationContext, instance);
            }
        }
        return instance;
    }
    
    /**
     * 判断spName是否已被其他进程在timeout内访问过
     */
    public synchronized boolean isAccessed(String spName, long timeout) {
        
        boolean isAccessed = false;
        if (mContext == null) {
            return isAccessed;
        }
        
        try {
            SharedPreferences sharedPreferences = CommonUtils.getSharedPreferences(mContext);
            isAccessed = sharedPreferences.getBoolean(spName, isAccessed);
            
            // The keys are derived from the name, e.g. "get_device_id_point_time" and
            // "get_device_id_point_pid". Missing entries read as 0.
            long lastAccessTime = sharedPreferences.getLong(String.format("%s_time", spName), 0);
            long lastAccessProcessId = sharedPreferences.getLong(String.format("%s_pid", spName), 0);
            long currentProcessId = android.os.Process.myPid();
           
            // A marker older than timeout seconds counts as not accessed. Example: time 1000 and
            // timeout 300 at now 1301 give 1300 < 1301, so the result is false; at now 1300 the
            // stored flag stands.
            if (lastAccessTime + timeout < CommonUtils.currentTimeSeconds()) {
                CommonUtils.logDebug("MultiInstanceSyncLogic", "isAccessed key " + spName + " is time out duration:" + timeout);
                isAccessed = false;
            }
            
            // A marker written by this process id is ignored, so only other processes can block
            // this one.
            if (lastAccessProcessId == currentProcessId) {
                CommonUtils.logDebug("MultiInstanceSyncLogic", "isAccessed key " + spName + " is the same pid,not sync:" + timeout);
                isAccessed = false;
            }
            
        } catch (Exception e) {
            CommonUtils.logError("MultiInstanceSyncLogic", "isAccessed exception: " + e.toString());
        }
        
        return isAccessed;
    }

    /**
     * 记录访问状态、时间和当前进程id
     */
    @SuppressWarnings("deprecation")
    public synchronized void setAccessed(String spName, boolean isUpload) {
        try {
            SharedPreferences.Editor editor = CommonUtils.getSharedPreferences(mContext).edit();
            editor.putBoolean(spName, isUpload);
            editor.putLong(String.format("%s_time", spName), CommonUtils.currentTimeSeconds());
            editor.putLong(String.format("%s_pid", spName), android.os.Process.myPid());
            // commit writes to storage before it returns, unlike apply.
            editor.commit();
        } catch (Exception e) {
            CommonUtils.logError("MultiInstanceSyncLogic", "setAccessed exception: " + e.toString());
        }
        
    }

    /**
     * 注册监听，定时检查spKey是否有值
     */
    public synchronized void registerListener(String spName, String spKey, SyncCallback listener) {
        synchronized (lock) {
            if (pendingValues != null) {
                pendingValues.put(spName, spKey);
            }

            if (listeners != null) {
                listeners.put(spKey, listener);
            }

            // Polls every 3 seconds after a 3 second delay. A Timer or TimerTask runs only one
            // schedule, so each call polls on new ones.
            timer.cancel();
            initTimer();
            timer.schedule(timerTask, 3000, 3000);
        }
    }

    /**
     * Replaces both fields without cancelling the old timer, so a caller that has scheduled the
     * old timer must cancel it first.
     */
    private void initTimer() {

        timer = new Timer();
        timerTask = new TimerTask() {

            @Override
            public void run() {
                if (pendingValues == null || listeners == null) {
                    return;
                }
                synchronized (lock) {
                    if (listeners.size() == 0) {
                        // With no listeners left the timer stops; registerListener starts a new
                        // one.
                        timer.cancel();
                    }

                    // The iterator's remove drops entries during the loop without a
                    // ConcurrentModificationException. Each callback runs on the timer thread
                    // while the lock is held.
                    for (Iterator<String> keys = listeners.keySet().iterator(); keys.hasNext(); ) {
                        String spKey = keys.next();
                        // A missing value and an empty value are treated alike, and the key keeps
                        // being polled.
                        String value = CommonUtils.getSharedPreferences(mContext).getString(spKey, "");
                        if (!TextUtils.isEmpty(value)) {
                            // 此时有值了，拿出来
                            listeners.get(spKey).onResult(value);
                            keys.remove();
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Receives the awaited preference value, a String passed as Object.
     */
    public interface SyncCallback {
        void onResult(Object result);
    }
}
