/*
 * Static entry points that forward each call to a per-context singleton. Tracking, init, channel
 * updates, page timing and WebView hooks go to MdaManager, the user id goes to DataStructManager,
 * and the page-duration switch is written straight into a static CommonUtils flag. Nothing is
 * stored here, and onPageStart and onPageEnd are matched only by the pageName passed to beginEvent
 * and endEvent.
 */
package com.dortefen.wmdalite.api;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dortefen.wmdalite.CommonUtils;
import com.dortefen.wmdalite.datastruct.DataStructManager;
import com.dortefen.wmdalite.manager.MdaManager;

import java.util.Map;

public class WmdaLiteAPI {
	/**
	 * Sends the event with a null attribute map.
	 */
	public static void trackEvent(Context ctx, String eventId) {
		MdaManager.getInstance(ctx).trackEvent(eventId, null);
	}

	public static void trackEvent(Context ctx, String eventId, Map<String, String> map) {
		MdaManager.getInstance(ctx).trackEvent(eventId, map);
	}

	public static void setUserId(Context context, String uniqueUserId) {
		DataStructManager.getInstance(context).setUserId(uniqueUserId);
	}

	public static void init(Context context, String aid, String uid, String channelId, boolean trackWebView,
			boolean webViewNetQualityTrackEnable) {
		MdaManager.getInstance(context).init(aid, uid, channelId, trackWebView, webViewNetQualityTrackEnable);
	}

	public static void setChannelID(Context context, String channelId) {
		MdaManager.getInstance(context).updateInfo(channelId);
	}

	public static void onPageStart(Context context, String pageName) {
		MdaManager.getInstance(context).beginEvent(pageName);
	}

	public static void onPageEnd(Context context, String pageName) {
		MdaManager.getInstance(context).endEvent(pageName);
	}

	/**
	 * Needs no Context because it only sets a static flag in CommonUtils.
	 */
	public static void setActivityDurationTrackEnable(boolean trackPageDuration) {
		CommonUtils.trackPageViews = trackPageDuration;
	}

	/**
	 * Hooks the WebView with a null WebChromeClient.
	 */
	public static void initWebView(Context context, WebView webView) {
		MdaManager.getInstance(context).hookWebView(webView, null);
	}

	public static void initWebView(Context context, WebView webView, WebChromeClient webChromeClient) {
		MdaManager.getInstance(context).hookWebView(webView, webChromeClient);
	}
}
