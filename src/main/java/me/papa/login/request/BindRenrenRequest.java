/*
 * Posts Renren tokens to bind/renren and reads the "response" field as NeverBound. It uses the
 * same loader id, request_id_bind_third_party, as the other third-party bind requests, and it
 * turns off the base alert for every response.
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

public class BindRenrenRequest extends AbstractRequest<NeverBound> {

	public BindRenrenRequest(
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
		return "bind/renren";
	}

	/**
	 * Sends only the two tokens under "accesstoken" and "refreshtoken".
	 */
	public void perform(String accessToken, String refreshToken) {
		RequestParams params = getParams();
		params.put("accesstoken", accessToken);
		params.put("refreshtoken", refreshToken);
		super.perform();
	}

	/**
	 * Adds "mackey" and "uid" to the same two token fields; each overload fills params and then
	 * calls the base perform.
	 */
	public void perform(String accessToken, String refreshToken, String macKey, String uid) {
		RequestParams params = getParams();
		params.put("accesstoken", accessToken);
		params.put("refreshtoken", refreshToken);
		params.put("mackey", macKey);
		params.put("uid", uid);
		super.perform();
	}
	
	@Override
	public NeverBound processInBackground(ApiResponse<NeverBound> apiResponse) {
		return apiResponse.readRootValue("response", NeverBound.class);
	}
	
	/**
	 * Returns false for every response, whatever its content.
	 */
	@Override
	public boolean shouldShowAlertForRequest(
			ApiResponse<NeverBound> apiResponse) {
		return Boolean.FALSE;
	}
}
