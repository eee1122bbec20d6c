/*
 * Posts Sina tokens to bind/sina and reads the "response" field as NeverBound. It shares the
 * loader id request_id_bind_third_party with the other bind requests and never asks for an alert.
 */
package me.papa.login.request;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.AbstractRequest;
import me.papa.fragment.BaseFragment;
import me.papa.model.NeverBound;

public class BindSinaRequest extends AbstractRequest<NeverBound> {

	public BindSinaRequest(
			BaseFragment fragment,
			AbstractApiCallbacks<NeverBound> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(),
				R.id.request_id_bind_third_party, callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient apiHttpClient,
			String endpoint, RequestParams requestParams) {
		return apiHttpClient.postRequest(endpoint, requestParams);
	}

	@Override
	protected String getEndpoint() {
		return "bind/sina";
	}

	/**
	 * Sends only "accesstoken" and "refreshtoken"; the three-argument form below also adds "uid".
	 */
	public void perform(String accessToken, String refreshToken) {
		RequestParams params = getParams();
		params.put("accesstoken", accessToken);
		params.put("refreshtoken", refreshToken);
		super.perform();
	}

	/**
	 * All three values go into params before the base perform runs.
	 */
	public void perform(String accessToken, String refreshToken, String uid) {
		RequestParams params = getParams();
		params.put("accesstoken", accessToken);
		params.put("refreshtoken", refreshToken);
		params.put("uid", uid);
		super.perform();
	}
	
	@Override
	public NeverBound processInBackground(ApiResponse<NeverBound> apiResponse) {
		return apiResponse.readRootValue("response", NeverBound.class);
	}
	
	/**
	 * Returns false for every response.
	 */
	@Override
	public boolean shouldShowAlertForRequest(
			ApiResponse<NeverBound> apiResponse) {
		return Boolean.FALSE;
	}
}
