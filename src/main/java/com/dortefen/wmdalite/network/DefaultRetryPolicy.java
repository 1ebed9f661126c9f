package com.dortefen.wmdalite.network;

/**
 * Default retry policy for requests.
 */
public class DefaultRetryPolicy implements RetryPolicy {
	/** The current timeout in milliseconds. */
	private int currentTimeoutMs;

	/** The current retry count. */
	private int currentRetryCount;

	/** The maximum number of retries. */
	private final int maxNumRetries;

	/** The backoff multiplier for the policy. */
	private final float backoffMultiplier;

	/**
	 * Constructs a new retry policy using the default timeouts.
	 */
	public DefaultRetryPolicy() {
		// 2500 ms timeout, no retries, and a multiplier of 1.0, so the first retry call throws.
		this(2500, 0, 1.0F);
	}

	/**
	 * Constructs a new retry policy.
	 * 
	 * @param initialTimeoutMs
	 *            The initial timeout for the policy.
	 * @param maxNumRetries
	 *            The maximum number of retries.
	 * @param backoffMultiplier
	 *            Backoff multiplier for the policy.
	 */
	public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries,
			float backoffMultiplier) {
		this.currentTimeoutMs = initialTimeoutMs;
		this.maxNumRetries = maxNumRetries;
		this.backoffMultiplier = backoffMultiplier;
	}

	/**
	 * Returns the current timeout.
	 */
	@Override
	public int getCurrentTimeout() {
		return currentTimeoutMs;
	}

	/**
	 * Returns the current retry count.
	 */
	@Override
	public int getCurrentRetryCount() {
		return currentRetryCount;
	}

	/**
	 * Prepares for the next retry by applying a backoff to the timeout.
	 * 
	 * @param error
	 *            The error of the last attempt, thrown when no attempts remain.
	 */
	@Override
	public void retry(RequestError error) throws RequestError {
		currentRetryCount++;
		// The timeout grows by timeout * multiplier, truncated to int. With 2500 ms and 1.0 it
		// goes to 5000, then 10000.
		currentTimeoutMs += (currentTimeoutMs * backoffMultiplier);
		// The count is raised before the check. With maxNumRetries = 2, retries 1 and 2 pass and
		// the third throws the given error.
		if (!hasAttemptRemaining()) {
			throw error;
		}
	}

	/**
	 * Returns true if this policy has attempts remaining, false otherwise.
	 */
	protected boolean hasAttemptRemaining() {
		return currentRetryCount <= maxNumRetries;
	}
}
