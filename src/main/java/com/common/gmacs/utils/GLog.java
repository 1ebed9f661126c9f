/*
 * Forwards to android.util.Log only while the static loggable switch is on, which is off by
 * default; the variants taking a message also drop null or empty messages.
 */
package com.common.gmacs.utils;

import android.text.TextUtils;
import android.util.Log;

public class GLog {
	
	/**
	 * Read on every call, so changing it affects all later logging without any reinitialization.
	 */
	public static boolean loggable = false;
	
	public static void v(String tag, String msg) {
		if (loggable && !TextUtils.isEmpty(msg)) {
			Log.v(tag, msg);
		}
	}
	
	public static void d(String tag, String msg) {
		if (loggable && !TextUtils.isEmpty(msg)) {
			Log.d(tag, msg);
		}
	}
	
	public static void i(String tag, String msg) {
		if (loggable && !TextUtils.isEmpty(msg)) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (loggable && !TextUtils.isEmpty(msg)) {
			Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (loggable && !TextUtils.isEmpty(msg)) {
			Log.e(tag, msg);
		}
	}
	
	public static void e(String tag, Throwable tr) {
		if (loggable) {
			// Checks only the switch, so tr must be non-null, though its message may be null.
			Log.e(tag, tr.getMessage(), tr);
		}
	}
	
	public static void e(String tag, String msg, Throwable tr) {
		if (loggable && !TextUtils.isEmpty(msg)) {
			Log.e(tag, msg, tr);
		}
	}

}
