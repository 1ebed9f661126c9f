package com.dortefen.wmdalite.network;

/**
 * Timeout and retries of one request.
 */
public interface RetryPolicy {
	/**
	 * Request creates a new policy per instance, so an implementation may keep per-request state.
	 */
	int getCurrentTimeout();

	int getCurrentRetryCount();

	/**
	 * Prepares the next attempt, or throws the error when none is left.
	 */
	void retry(RequestError error) throws RequestError;
}
