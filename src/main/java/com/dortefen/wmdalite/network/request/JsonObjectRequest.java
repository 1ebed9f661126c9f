/*
 * Sends an optional JSON object as a UTF-8 body and turns the reply bytes into a JSONObject,
 * delivering it to the listener. A reply that does not parse becomes an error response, not an
 * exception, so the queue can deliver it through the error listener.
 */
package com.dortefen.wmdalite.network.request;

import com.dortefen.wmdalite.network.NetworkResponse;
import com.dortefen.wmdalite.network.Request;
import com.dortefen.wmdalite.network.RequestError;
import com.dortefen.wmdalite.network.Response;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a JSON object and parses the reply as one.
 */
public class JsonObjectRequest extends Request<JSONObject> {
	private final JSONObject mBody;
	private final Response.Listener<JSONObject> mListener;

	public JsonObjectRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mBody = body;
		mListener = listener;
	}

	@Override
	public byte[] getBody() {
		// A null body object sends no body at all; otherwise the object's text form is encoded as
		// UTF-8 bytes.
		return mBody == null ? null : mBody.toString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// The bytes are always decoded as UTF-8, whatever the reply declares; parse failures
			// are returned as an error response carrying the JSONException as cause.
			return Response.success(new JSONObject(new String(response.data, StandardCharsets.UTF_8)));
		} catch (JSONException e) {
			return Response.error(new RequestError("reply is no JSON object", e));
		}
	}

	@Override
	public void deliverResponse(JSONObject response) {
		// With no listener the parsed object is dropped without error.
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}
}
