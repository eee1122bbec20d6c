/*
 * Registers an account through QQ Connect. perform passes the app token, the QQ token, the openid
 * and the profile fields to sendRegister. sendRegister fills the shared parameters and starts the
 * base request, a POST to the QQ registration path. processInBackground reads the user id from the
 * root "response" value, and a failed request never raises an alert.
 */
package me.papa.login.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.AbstractRequest;

public class RegisterQQRequest extends AbstractRequest<String> {

	public RegisterQQRequest(Context context, LoaderManager loaderManager,
			AbstractApiCallbacks<String> callbacks) {
		super(context, loaderManager, R.id.request_id_qq_register, callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient httpClient, String url,
			RequestParams params) {
		return httpClient.postRequest(url, params);
	}

	@Override
	protected String getPath() {
		return "register/qqconnect";
	}

	/**
	 * The first token is sent as access_token and the QQ token as accesstoken, so swapping the two
	 * arguments sends each token under the other key. If all seven values are null or empty,
	 * nothing is sent and no callback follows.
	 */
	private void sendRegister(String papaAccessToken, String qqAccessToken,
            String openid, String name, String signature, String avatar, String bg) {
		if (!TextUtils.isEmpty(papaAccessToken)
				|| !TextUtils.isEmpty(qqAccessToken)
                || !TextUtils.isEmpty(openid)
				|| !TextUtils.isEmpty(name)
				|| !TextUtils.isEmpty(signature)
				|| !TextUtils.isEmpty(avatar)
				|| !TextUtils.isEmpty(bg)) {
			final RequestParams paramsInstance = getParams();
			if (!TextUtils.isEmpty(papaAccessToken)) {
				paramsInstance.put("access_token", papaAccessToken);
			}

            if (!TextUtils.isEmpty(openid)) {
                paramsInstance.put("openid", openid);
            }

			if (!TextUtils.isEmpty(qqAccessToken)) {
                paramsInstance.put("accesstoken", qqAccessToken);
            }

			if (!TextUtils.isEmpty(name)) {
				paramsInstance.put("name", name);
			}

			// Put without a check, so a null or empty signature is still sent whenever the request
			// goes out.
			paramsInstance.put("signature", signature);

			if (!TextUtils.isEmpty(avatar)) {
				paramsInstance.put("avatar", avatar);
			}

			if (!TextUtils.isEmpty(bg)) {
				paramsInstance.put("background", bg);
			}

			super.perform();
		}
	}

	/**
	 * Background is fixed to null here, and this is the only caller of sendRegister, so the
	 * background key is never sent.
	 */
	public void perform(String papaAccessToken, String qqAccessToken,
                        String openid, String name, String signature, String avatar) {
		sendRegister(papaAccessToken, qqAccessToken, openid, name, signature,
				avatar, null);
	}

	@Override
	public String processInBackground(ApiResponse<String> response) {
		String userId = null;
		if (response != null) {
			userId = response.readRootValue("response",
					String.class);
			// An empty id counts as no result; it and a null response both yield null.
			if (!TextUtils.isEmpty(userId)) {
				return userId;
			}
		}
		return null;
	}

	@Override
	public boolean shouldShowAlertForRequest(ApiResponse<String> response) {
		return Boolean.FALSE;
	}

}
