package com.dortefen.wmdalite.network;

/**
 * A failed request, with the server's response when there was one.
 */
public class RequestError extends Exception {
	/**
	 * Null when the failure came with no server reply.
	 */
	public final NetworkResponse networkResponse;

	public RequestError() {
		networkResponse = null;
	}

	/**
	 * The message carries the status code, for example "HTTP status 404". The response must not be
	 * null here.
	 */
	public RequestError(NetworkResponse response) {
		super("HTTP status " + response.statusCode);
		networkResponse = response;
	}

	public RequestError(String message, Throwable cause) {
		super(message, cause);
		networkResponse = null;
	}
}
