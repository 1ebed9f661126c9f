/*
 * Maps the numeric error codes declared here to string resources and resolves them to text through
 * a single lazily created instance.
 */
package com.dortefen.wmdalite.datastruct.bean;

import android.content.Context;

import com.common.gmacs.R;

import java.util.HashMap;
import java.util.Map;

public class ErrorInfo {
    public static int MDA_OK = 0;

    public static int NETWORK_ERROR = 1001; //没有连接网络

    public static int NO_LOCATION = 1002; //没有location

    public static int PERMISSION_DENY = 1003; //权限不足

    /**
     * Filled by the static block with the code values present at class load, so later changes to
     * those non-final fields do not change the map's keys.
     */
    private static Map<Integer, Integer> errorStringMap = new HashMap<Integer, Integer>();

    static {
        errorStringMap.put(NETWORK_ERROR, R.string.wmda_network_error);
        errorStringMap.put(NO_LOCATION, R.string.wmda_no_location);
        errorStringMap.put(PERMISSION_DENY, R.string.wmda_permission_deny);
    }

    private static ErrorInfo instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static ErrorInfo getIntance() {
        if (instance == null) {
            instance = new ErrorInfo();
        }
        return instance;
    }

    private ErrorInfo() {

    }

    /**
     * Returns null without a context; otherwise it returns the mapped resource's text in that
     * context's current resources.
     */
    public String getErrorString(Context ctx, int num) {
        if(ctx == null) {
            return null;
        }
        // Resolves a message resource id that was looked up by error code in errorStringMap.
        return ctx.getString(errorStringMap.get(num));
    }
}
