/*
 * Holds the outcome of parsing a reply as either a result or an error: the two factories choose
 * which, and isSuccess tells them apart only by whether the error is null.
 */
package com.dortefen.wmdalite.network;

/**
 * A parsed response: either a result or an error.
 */
public class Response<T> {

	public interface Listener<T> {
		void onResponse(T response);
	}

	public interface ErrorListener {
		void onErrorResponse(RequestError error);
	}

	public final T result;

	public final RequestError error;

	private Response(T result, RequestError error) {
		this.result = result;
		this.error = error;
	}

	public static <T> Response<T> success(T result) {
		return new Response<T>(result, null);
	}

	public static <T> Response<T> error(RequestError error) {
		return new Response<T>(null, error);
	}

	/**
	 * A success built with a null result still counts as a success, because only the error field
	 * is checked.
	 */
	public boolean isSuccess() {
		return error == null;
	}
}
