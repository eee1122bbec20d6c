/*
 * Posts a mobile number together with the SMS code entered for it. The answer's "response" root
 * value is read as a Boolean, so the result arrives as a boxed value rather than a string.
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
 * Checks the SMS code sent to a mobile number; the answer says whether it is right.
 */
public class VerifyMobileCodeRequest extends AbstractRequest<Boolean> {

	public VerifyMobileCodeRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<Boolean> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "mobile/verify/code";
	}

	/**
	 * Number and code go into the params before super.perform(), which takes no arguments; neither
	 * is checked here, so empty values are sent as given.
	 */
	public void perform(String mobile, String code) {
		RequestParams params = getParams();
		params.put("mobile", mobile);
		params.put("code", code);
		super.perform();
	}

	@Override
	public Boolean processInBackground(ApiResponse<Boolean> response) {
		return response.readRootValue("response", Boolean.class);
	}
}
