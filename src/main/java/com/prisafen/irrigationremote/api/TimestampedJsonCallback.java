/*
 * Same shape as TimestampedCallback but used for read endpoints. Retrofit calls success or failure
 * for a request, and each is passed straight to the matching handler, whose returned Date is
 * ignored.
 */
package com.prisafen.irrigationremote.api;

import com.google.gson.JsonElement;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Adapts Retrofit callbacks to subclasses that handle JSON results.
 */
public abstract class TimestampedJsonCallback implements Callback<JsonElement> {
	
	@Override
	public void success(JsonElement result, Response response) {
		handleSuccess(result, response);
	}

	@Override
	public void failure(RetrofitError error) {
		handleFailure(error);
	}

	protected abstract Date handleSuccess(JsonElement result, Response response);

	/**
	 * Gets the RetrofitError for network, HTTP or conversion failures.
	 */
	protected abstract Date handleFailure(RetrofitError error);
	
}
