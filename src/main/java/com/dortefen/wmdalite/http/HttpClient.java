/*
 * Sends JSON POST requests through a shared request queue and hands each reply to a caller's
 * callback. The static entry point gets the lazily created singleton. The call that creates it
 * also installs a process-wide HTTPS socket factory built around the system trust manager. The
 * instance then builds a JsonObjectRequest carrying two headers and adds it to the queue that
 * RequestManager returns for the given context. Success and failure both go to one
 * ResponseCallback, and any exception the callback throws is logged instead of escaping the
 * listener.
 */
package com.dortefen.wmdalite.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dortefen.wmdalite.CommonUtils;
import com.dortefen.wmdalite.network.RequestError;
import com.dortefen.wmdalite.network.Response;
import com.dortefen.wmdalite.network.request.JsonObjectRequest;
import com.dortefen.wmdalite.network.request.RequestManager;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class HttpClient {

	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public static HttpClient getInstance() {

		// The outer check avoids locking once the instance exists. The inner check, inside the
		// lock, stops two racing threads from each constructing an instance.
		if (instance == null) {
			synchronized (HttpClient.class) {
				if (instance == null) {
					// getInstance calls setHttpsSSL only on the call that creates the instance, so
					// later calls do not touch the default HTTPS socket factory again.
					instance = new HttpClient();
					// 初始化https证书校验
					setHttpsSSL();
				}
			}
		}

		return instance;
	}

	private static HttpClient instance;

	public static void postAsyncWithHeader(Context ctx, final String url,
			final ResponseCallback responseCallback, JSONObject object,
			final String headerKey, final String headerValue) {
		getInstance().enqueuePost(ctx, url, responseCallback, object,
				headerKey, headerValue);
	}

	/**
	 * Post异步请求
	 */
	private void enqueuePost(Context ctx, final String url,
			final ResponseCallback responseCallback, JSONObject object,
			final String headerKey, final String headerValue) {

		// The request sends object as its body. If responseCallback is null, both the success and
		// the error result are dropped silently.
		JsonObjectRequest jsonObjRequest = new JsonObjectRequest(
				1, url, object, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						try {
							if (responseCallback != null) {
								responseCallback.onSuccess(response);
							}
						} catch (Exception e) {
							CommonUtils.logError("HttpClientManager",
									"_postAsynWithHeader onResponse exception: "
											+ e.toString());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(RequestError error) {

						try {
							if (responseCallback != null) {
								responseCallback.onError(error);
							}
						} catch (Exception e) {
							CommonUtils
									.logError("HttpClientManager",
											"_postAsynWithHeader onErrorResponse exception: "
													+ e.toString());
						}
					}
				}) {
			@Override
			public Map<String, String> getHeaders() {
				// Content-Type is put before the caller's header, so a headerKey of "Content-Type"
				// replaces the JSON value. HashMap also accepts a null headerKey as a key.
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json; charset=UTF-8");
				headers.put(headerKey, headerValue);
				return headers;
			}
		};

		RequestManager.getQueue(ctx).add(jsonObjRequest);
	}

	/**
	 * Takes the first X509TrustManager from the default factory and wraps it so each client and
	 * server check is logged, then delegated unchanged. A TLS context using that wrapper becomes
	 * the default for HttpsURLConnection. If there is no X509 manager, or any step throws, the
	 * default factory is left as it was and nothing is reported.
	 */
	public static void setHttpsSSL() {
		try {
			// 使用系统默认的证书校验
			TrustManagerFactory factory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust anchors.
			factory.init((KeyStore) null);
			X509TrustManager systemTrustManager = null;
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					systemTrustManager = (X509TrustManager) manager;
					break;
				}
			}
			if (systemTrustManager == null) {
				return;
			}
			final X509TrustManager defaultTrustManager = systemTrustManager;
			TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {

				@Override
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
					CommonUtils
							.logDebug("HttpClientManager",
									"_setHttpsSSL checkClientTrusted authType:"
											+ authType);
					defaultTrustManager.checkClientTrusted(chain, authType);
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
					CommonUtils
							.logDebug("HttpClientManager",
									"_setHttpsSSL checkServerTrusted authType:"
											+ authType);
					defaultTrustManager.checkServerTrusted(chain, authType);
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return defaultTrustManager.getAcceptedIssuers();
				}
			} };
			SSLContext sContext = SSLContext.getInstance("TLS");
			// Passing null for key managers and the random source makes the provider use its
			// defaults for both.
			sContext.init(null, trustManagers, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(sContext
					.getSocketFactory());
		} catch (Exception e) {
		}
	}

	/**
	 * Receives the parsed JSON body on success or the RequestError on failure. Both calls run
	 * inside try blocks, so an exception thrown here is only logged.
	 */
	public interface ResponseCallback {
		public void onSuccess(JSONObject response);

		public void onError(RequestError error);
	}

}
