package com.dortefen.wmdalite.network;

import java.util.Collections;
import java.util.Map;

/**
 * An interface for a cache keyed by a String with a byte array as data.
 */
public interface Cache {
	/**
	 * Retrieves an entry from the cache.
	 * 
	 * @param key
	 *            Cache key
	 * @return The entry for the key
	 */
	public Entry get(String key);

	/**
	 * Adds or replaces an entry to the cache.
	 * 
	 * @param key
	 *            Cache key
	 * @param entry
	 *            Data to store and metadata for cache coherency, TTL, etc.
	 */
	public void put(String key, Entry entry);

	/**
	 * Initializes the cache.
	 */
	public void initialize();

	/**
	 * Data and metadata for an entry returned by the cache.
	 */
	public static class Entry {
		/** The data returned from cache. */
		public byte[] data;

		/** ETag for cache coherence. */
		public String etag;

		/** Date of this response as reported by the server. */
		public long serverDate;

		/** The last modified date for the requested object. */
		public long lastModified;

		/** TTL for this record. */
		public long ttl;

		/** Soft TTL for this record. */
		public long softTtl;

		/** Response headers. */
		public Map<String, String> responseHeaders = Collections.emptyMap();

		/** True if the entry is expired. */
		public boolean isExpired() {
			// ttl is an absolute wall-clock time in milliseconds, not a duration. A ttl of 0 is
			// always expired.
			return this.ttl < System.currentTimeMillis();
		}

		/** True if a refresh is needed from the original data source. */
		public boolean refreshNeeded() {
			// softTtl is compared the same way. For example, softTtl = now - 1 means a refresh is
			// needed even if ttl is still in the future.
			return this.softTtl < System.currentTimeMillis();
		}
	}
}
