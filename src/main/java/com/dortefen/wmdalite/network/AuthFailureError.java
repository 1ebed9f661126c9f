/*
 * A RequestError for failed authentication. Its message becomes a fixed credentials prompt when a
 * resolution intent is held, and otherwise comes from the parent class.
 */
package com.dortefen.wmdalite.network;

import android.content.Intent;

public class AuthFailureError extends RequestError {
	private Intent mResolutionIntent;

	public AuthFailureError() {
		super();
	}

	public AuthFailureError(NetworkResponse response) {
		super(response);
	}

	@Override
	public String getMessage() {
		if (mResolutionIntent != null) {
			return "User needs to (re)enter credentials.";
		}

		return super.getMessage();
	}
}
