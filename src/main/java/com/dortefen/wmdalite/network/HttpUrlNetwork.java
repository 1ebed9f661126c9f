/*
 * Sends one request through HttpURLConnection, using the request's method, headers, body and the
 * retry policy's current timeout. It reads the whole response body, keeping the error stream for
 * status 400 and above, and collects the headers. The result is a NetworkResponse with the elapsed
 * milliseconds. Connection or URL failures are logged and return null, and the connection is
 * always disconnected.
 */
package com.dortefen.wmdalite.network;

import com.dortefen.wmdalite.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Performs a request through HttpURLConnection, with the retry policy's current timeout.
 */
public class HttpUrlNetwork implements Network {

	/**
	 * Returns null when no response could be had, such as for a bad url or a refused connection.
	 */
	@Override
	public NetworkResponse performRequest(Request<?> request) {
		// The start time gives the elapsed milliseconds passed into the NetworkResponse.
		long start = System.currentTimeMillis();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
			// The same current timeout bounds both connecting and each read.
			connection.setConnectTimeout(request.getRetryPolicy().getCurrentTimeout());
			connection.setReadTimeout(request.getRetryPolicy().getCurrentTimeout());
			// Any method other than POST is sent as GET.
			connection.setRequestMethod(request.getMethod() == Request.POST ? "POST" : "GET");
			for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			byte[] body = request.getBody();
			if (body != null) {
				// Output must be enabled before getOutputStream. Without a body, nothing is
				// written.
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = connection.getResponseCode();
			// getInputStream throws for error statuses, so their body comes from getErrorStream,
			// which may be null. The null check below handles that.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					data.write(buffer, 0, n);
				}
				in.close();
			}
			Map<String, String> headers = new HashMap<String, String>();
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				// The status line appears under a null key and is skipped. A header with several
				// values keeps only the first.
				if (header.getKey() != null && !header.getValue().isEmpty()) {
					headers.put(header.getKey(), header.getValue().get(0));
				}
			}
			return new NetworkResponse(status, data.toByteArray(), headers, false, System.currentTimeMillis() - start);
		} catch (IOException | IllegalArgumentException e) {
			CommonUtils.logError("HttpUrlNetwork", "request to " + request.getUrl() + " failed: " + e.toString());
			return null;
		} finally {
			if (connection != null) {
				// Disconnecting in finally releases the connection on both the success and the
				// failure paths.
				connection.disconnect();
			}
		}
	}
}
