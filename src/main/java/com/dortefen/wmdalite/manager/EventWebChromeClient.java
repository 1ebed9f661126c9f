/*
 * Wraps another WebChromeClient so that a page can report analytics events through JavaScript
 * prompt(). onJsPrompt checks the prompt message for the two event markers and parses defaultValue
 * as JSON. It then passes an event id, plus an optional string map, to MdaManager.trackEvent for
 * the application context. Every other prompt and every other callback overridden here goes to the
 * wrapped delegate unchanged. MdaManager.hookWebView enables JavaScript and installs this wrapper.
 */
package com.dortefen.wmdalite.manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.dortefen.wmdalite.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 包装传入的WebChromeClient，拦截H5通过prompt上报的事件，其余回调交给被包装的对象处理。
 */
final class EventWebChromeClient extends WebChromeClient{
    /**
     * Used only to look up the MdaManager instance each time an event arrives.
     */
    private Context mContext;
    /**
     * 被包装的WebChromeClient，传入为null时使用默认实现
     */
    WebChromeClient delegate = null;

    /**
     * A null client is replaced by a base WebChromeClient so that the forwarding overrides below,
     * which call delegate without a null check, always have a target after construction.
     */
    public EventWebChromeClient(Context context, WebChromeClient client) {
        this.mContext = context;
        if(client == null) {
            delegate = new WebChromeClient();
        }else {
            delegate = client;
        }
    }

    // message为事件类型标记，defaultValue为事件内容的JSON
    @Override
    public boolean onJsPrompt(WebView view, String url, String message,String defaultValue, JsPromptResult result) {
        // Matching ignores case, so "WMDALITE_EVENT" also counts. For a simple event, optString
        // returns an empty string when "eventId" is absent, so an event with an empty id is
        // tracked instead of an error being raised.
        if("wmdalite_event".equalsIgnoreCase(message)) {
            try {
                // Text that is not valid JSON throws JSONException. It is logged, and the prompt
                // is still confirmed below without reaching the delegate.
                JSONObject jo = new JSONObject(defaultValue);
                String eventId = jo.optString("eventId");
                MdaManager.getInstance(mContext).trackEvent(eventId, null);
            } catch (JSONException e) {
                CommonUtils.logError("WBWebChromeClient","track webview simple event error: " + e.toString());
            }
        }else if("wmdalite_kvevent".equalsIgnoreCase(message)) {
            try {
                JSONObject jb = new JSONObject(defaultValue);
                // remove both reads the id and drops it from the object, so it does not also
                // appear in the parameter map. For {"eventId":"buy","sku":"42"} the id is "buy"
                // and the map is {sku=42}. A missing id gives null, and a non-string id throws
                // ClassCastException, which is caught by the general handler below.
                String eventId = (String)jb.remove("eventId");
                CommonUtils.logInfo("WBWebChromeClient","onJsPrompt "+eventId);
                String key = null;
                Map<String, String> map = new HashMap<String,String>();
                Iterator<String> iter = jb.keys();
                while(iter.hasNext()) {
                    key = iter.next();
                    // getString converts non-string values to text, so {"n":5} becomes the entry
                    // n="5".
                    map.put(key,jb.getString(key));
                }
                MdaManager.getInstance(mContext).trackEvent(eventId, map);
            } catch (JSONException e) {
                CommonUtils.logError("WBWebChromeClient","track webview kvevent error: " + e.toString());
            }catch (Exception e) {
                CommonUtils.logError("WBWebChromeClient","track webview kvevent error: " + e.toString());
            }
        }else if(delegate != null) {
            // Only prompts that are not event markers reach the delegate, and its return value
            // decides whether the prompt was handled.
            return delegate.onJsPrompt(view, url, message, defaultValue, result);
        }
        // Event prompts, including ones whose JSON failed to parse, are confirmed without a value
        // and reported as handled. The page's prompt() call therefore returns at once and no
        // dialog is shown.
        result.confirm();
        return true;
    }

    /**
     * From here to the end, each override passes its arguments and its return value straight to
     * the delegate. Window, dialog, progress, permission, media and storage behaviour therefore
     * stays that of the wrapped client.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        return delegate.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public void onCloseWindow(WebView window) {
        delegate.onCloseWindow(window);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return delegate.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return delegate.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return delegate.onJsBeforeUnload(view, url, message, result);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        delegate.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        delegate.onReceivedIcon(view, icon);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        delegate.onReceivedTitle(view, title);
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        delegate.onReceivedTouchIconUrl(view, url, precomposed);
    }

    @Override
    public void onRequestFocus(WebView view) {
        delegate.onRequestFocus(view);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        delegate.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        delegate.onHideCustomView();
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        delegate.onGeolocationPermissionsHidePrompt();
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        delegate.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    /**
     * TargetApi only affects lint checks. The WebView invokes these callbacks only on platform
     * versions that define them.
     */
    @TargetApi(21)
    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        delegate.onPermissionRequestCanceled(request);
    }

    @TargetApi(21)
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        delegate.onPermissionRequest(request);
    }

    /**
     * The older three-argument overload and the ConsoleMessage overload are forwarded separately,
     * so the delegate's own handling of each one is kept.
     */
    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        delegate.onConsoleMessage(message, lineNumber, sourceID);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        return delegate.onConsoleMessage(cm);
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return delegate.getDefaultVideoPoster();
    }

    @Override
    public View getVideoLoadingProgressView() {
        return delegate.getVideoLoadingProgressView();
    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        delegate.getVisitedHistory(callback);
    }

    @TargetApi(21)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        return delegate.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

    @TargetApi(14)
    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        delegate.onShowCustomView(view, requestedOrientation, callback);
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        delegate.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
    }

    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        delegate.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
    }

    @Override
    public boolean onJsTimeout() {
        // Forwarded like the other callbacks, which completes the wrapper's coverage of the
        // overridden methods.
        return delegate.onJsTimeout();
    }
}
