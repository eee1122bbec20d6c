/*
 * Posts a mobile number and verification code to bind/mobile and reads the "response" field of the
 * reply as NeverBound. The loader id request_id_bind_mobile keys this request in the fragment's
 * LoaderManager.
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

public class BindMobileRequest extends AbstractRequest<NeverBound> {

	public BindMobileRequest(
			BaseFragment fragment,
			AbstractApiCallbacks<NeverBound> callbacks) {
		// Takes the activity and loader manager from the fragment, so the fragment must be
		// attached when this is constructed.
		super(fragment.getActivity(), fragment.getLoaderManager(),
				R.id.request_id_bind_mobile, callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient apiHttpClient,
			String endpoint, RequestParams requestParams) {
		return apiHttpClient.postRequest(endpoint, requestParams);
	}

	@Override
	protected String getEndpoint() {
		return "bind/mobile";
	}

	/**
	 * Both values go into the shared params before the base perform is called; the captcha is sent
	 * under "code".
	 */
	public void perform(String telephone, String captcha) {
		RequestParams params = getParams();
		params.put("mobile", telephone);
		params.put("code", captcha);
		super.perform();
	}

	@Override
	public NeverBound processInBackground(ApiResponse<NeverBound> apiResponse) {
		return apiResponse.readRootValue("response", NeverBound.class);
	}
}
