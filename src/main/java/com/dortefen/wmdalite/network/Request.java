package com.dortefen.wmdalite.network;

import java.util.Collections;
import java.util.Map;

/**
 * One HTTP request: method (0 GET, 1 POST), url, headers, body and retry policy; it parses its
 * response and delivers the result.
 */
public abstract class Request<T> {
	/**
	 * Method codes are plain ints. Only GET and POST are defined here.
	 */
	public static final int GET = 0;
	public static final int POST = 1;

	private final int mMethod;
	private final String mUrl;
	private final Response.ErrorListener mErrorListener;
	/**
	 * Each request builds its own policy, so retry state is never shared between requests.
	 */
	private final RetryPolicy mRetryPolicy = new DefaultRetryPolicy();

	public Request(int method, String url, Response.ErrorListener listener) {
		mMethod = method;
		mUrl = url;
		mErrorListener = listener;
	}

	public int getMethod() {
		return mMethod;
	}

	public String getUrl() {
		return mUrl;
	}

	/**
	 * No extra headers by default. Subclasses override this to add some.
	 */
	public Map<String, String> getHeaders() {
		return Collections.emptyMap();
	}

	/** The body to send, or null for none. */
	public byte[] getBody() {
		return null;
	}

	public RetryPolicy getRetryPolicy() {
		return mRetryPolicy;
	}

	public abstract Response<T> parseNetworkResponse(NetworkResponse response);

	public abstract void deliverResponse(T response);

	/**
	 * With a null error listener, errors are dropped without notice.
	 */
	public void deliverError(RequestError error) {
		if (mErrorListener != null) {
			mErrorListener.onErrorResponse(error);
		}
	}
}
