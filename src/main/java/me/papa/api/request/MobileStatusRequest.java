/*
 * Non-streaming GET that sends one "mobile" param and reads the "response" root as a plain string.
 * perform(mobile) is the entry point that sets the number before the base perform runs.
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
 * Asks how a mobile number stands: the answer is "Registered", "Binded" or "NotBinded".
 */
public class MobileStatusRequest extends AbstractRequest<String> {

	public MobileStatusRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<String> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		// GET, so the mobile number goes in the query string.
		return client.getRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "mobile/status";
	}

	public void perform(String mobile) {
		// Sets the number on each call, replacing any value put by an earlier call on this
		// instance.
		getParams().put("mobile", mobile);
		super.perform();
	}

	@Override
	public String processInBackground(ApiResponse<String> response) {
		return response.readRootValue("response", String.class);
	}
}
