/*
 * Non-streaming POST that sends one "mobile" param. perform(mobile) sets the number before the
 * base perform runs. The "response" root is read back as a Boolean telling whether the server
 * accepted the request.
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
 * Has the server send the SMS code that resets the password of a mobile account.
 */
public class PasswordMobileCodeRequest extends AbstractRequest<Boolean> {

	public PasswordMobileCodeRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<Boolean> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "password/mobile/code";
	}

	public void perform(String mobile) {
		// The number is put on each call, so a reused instance sends the latest one.
		getParams().put("mobile", mobile);
		super.perform();
	}

	@Override
	public Boolean processInBackground(ApiResponse<Boolean> response) {
		// A missing or non-boolean "response" is left to readRootValue.
		return response.readRootValue("response", Boolean.class);
	}
}
