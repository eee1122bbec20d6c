/*
 * Posts the current coordinates to the nearby path and returns the "response" string from the
 * answer. Callers start it with send rather than a perform overload; send fills both parameters
 * and then runs the base perform.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.utils.LoaderUtil;

/**
 * Records where the user is ("user/nearby/recordme"), so that others find them among the people
 * nearby.
 */
public class RecordMeRequest extends AbstractRequest<String> {

	public RecordMeRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<String> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "user/nearby/recordme";
	}

	/**
	 * Latitude and longitude go as the strings the caller gives, so any number format or rounding
	 * is the caller's choice; both are put before super.perform().
	 */
	public void send(String latitude, String longitude) {
		RequestParams params = getParams();
		params.put("latitude", latitude);
		params.put("longitude", longitude);
		super.perform();
	}

	@Override
	public String processInBackground(ApiResponse<String> response) {
		return response.readRootValue("response", String.class);
	}
}
