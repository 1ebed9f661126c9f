package com.dortefen.wmdalite.network;

import java.io.Serializable;
import java.util.Map;

/**
 * The data array and headers map are stored as passed in. Only the field references are final.
 */
public class NetworkResponse implements Serializable {
	/**
	 * Creates a new network response.
	 * 
	 * @param statusCode
	 *            the HTTP status code
	 * @param data
	 *            Response body
	 * @param headers
	 *            Headers returned with this response
	 * @param notModified
	 *            True if the response was not modified
	 * @param networkTimeMs
	 *            Round-trip network time to receive network response
	 */
	public NetworkResponse(int statusCode, byte[] data,
			Map<String, String> headers, boolean notModified,
			long networkTimeMs) {
		this.statusCode = statusCode;
		this.data = data;
		this.headers = headers;
		this.notModified = notModified;
		this.networkTimeMs = networkTimeMs;
	}

	/**
	 * Assumes status 200, a modified body and zero network time.
	 */
	public NetworkResponse(byte[] data, Map<String, String> headers) {
		this(200, data, headers, false, 0L);
	}

	/** The HTTP status code. */
	public final int statusCode;

	/** Raw data from this response. */
	public final byte[] data;

	/** Response headers. */
	public final Map<String, String> headers;

	/** True if the response was not modified. */
	public final boolean notModified;

	/** Network roundtrip time in milliseconds. */
	public final long networkTimeMs;

}
