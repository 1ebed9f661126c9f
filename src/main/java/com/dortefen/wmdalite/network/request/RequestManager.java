/*
 * Runs requests one after another on a single daemon worker thread, in the order they are added.
 * Each attempt goes through an HttpUrlNetwork: a 2xx reply is parsed on the worker, and the result
 * or parse error is posted to the main-looper handler. A missing reply or any other status is
 * wrapped in a RequestError and handed to the request's retry policy, which either allows another
 * pass of the loop or rethrows, ending with deliverError on the main thread. getQueue lazily
 * creates the one shared instance.
 */
package com.dortefen.wmdalite.network.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dortefen.wmdalite.network.HttpUrlNetwork;
import com.dortefen.wmdalite.network.Network;
import com.dortefen.wmdalite.network.NetworkResponse;
import com.dortefen.wmdalite.network.Request;
import com.dortefen.wmdalite.network.RequestError;
import com.dortefen.wmdalite.network.Response;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The request queue: requests run one at a time on a worker thread, are retried as their policy
 * allows, and their results are delivered on the main looper.
 */
public class RequestManager {
	private static RequestManager sQueue;

	private final Network mNetwork = new HttpUrlNetwork();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "wmdalite-request");
			// Daemon, so a pending or blocked request does not keep the process from exiting.
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Synchronized so two first callers cannot each create a queue.
	 */
	public static synchronized RequestManager getQueue(Context context) {
		if (sQueue == null) {
			sQueue = new RequestManager();
		}
		return sQueue;
	}

	private RequestManager() {
	}

	/**
	 * Returns at once; the request runs later on the worker thread, after any requests added
	 * before it.
	 */
	public <T> Request<T> add(final Request<T> request) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				perform(request);
			}
		});
		return request;
	}

	private <T> void perform(final Request<T> request) {
		while (true) {
			NetworkResponse response = mNetwork.performRequest(request);
			// Only statuses 200 to 299 are parsed; for example a 404 reply becomes a RequestError
			// with the message "HTTP status 404".
			if (response != null && response.statusCode >= 200 && response.statusCode < 300) {
				final Response<T> parsed = request.parseNetworkResponse(response);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (parsed.isSuccess()) {
							request.deliverResponse(parsed.result);
						} else {
							request.deliverError(parsed.error);
						}
					}
				});
				return;
			}
			RequestError error = response == null ? new RequestError("no response from " + request.getUrl(), null)
					: new RequestError(response);
			try {
				// Returning normally means the policy allows another attempt, so the loop sends
				// the request again; throwing ends the loop.
				request.getRetryPolicy().retry(error);
			} catch (final RequestError last) {
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						request.deliverError(last);
					}
				});
				return;
			}
		}
	}
}
