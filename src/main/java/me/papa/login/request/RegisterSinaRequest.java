/*
 * Registers an account through a Sina Weibo login. Either perform overload fills the shared
 * parameters and then POSTs them to the Sina registration path. processInBackground returns the
 * user id found under the root "response" value, or null. No all-empty check comes first, so every
 * call starts the request.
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

public class RegisterSinaRequest extends AbstractRequest<String> {

	public RegisterSinaRequest(Context context, LoaderManager loaderManager,
                               AbstractApiCallbacks<String> callbacks) {
		super(context, loaderManager, R.id.request_id_register_user, callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient httpClient, String url,
			RequestParams params) {
		return httpClient.postRequest(url, params);
	}

	@Override
	protected String getPath() {
		return "register/sina";
	}

	/**
	 * The value passed as uid goes into the first slot of the six-argument overload and is
	 * therefore sent as access_token. Signature is passed as null.
	 */
	public void perform(String uid, String accessToken, String refreshToken,
                        String userName, String headPhotoUrl) {
		perform(uid, accessToken, refreshToken, userName, null, headPhotoUrl);
	}

	public void perform(String accessToken, String sinaAccessToken, String sinaRefreshToken,
                        String userName, String signature, String headPhotoUrl) {
		RequestParams params = getParams();
		if (!TextUtils.isEmpty(accessToken)) {
			params.put("access_token", accessToken);
		}
		// Sent even when null or empty, and so is signature below. Only an empty app token,
		// refresh token, name or avatar is left out.
		params.put("accesstoken", sinaAccessToken);
		if (!TextUtils.isEmpty(sinaRefreshToken)) {
			params.put("refresh_token", sinaRefreshToken);
		}
		if (!TextUtils.isEmpty(userName)) {
			params.put("name", userName);
		}
		params.put("signature", signature);
		if (!TextUtils.isEmpty(headPhotoUrl)) {
			params.put("avatar", headPhotoUrl);
		}
		super.perform();
	}

	@Override
	public String processInBackground(ApiResponse<String> response) {
		String userId = null;
		if (response != null) {
			userId = response.readRootValue("response",
					String.class);
			if (!TextUtils.isEmpty(userId)) {
				// An empty id is treated like a missing one, so a null response and a blank id
				// both return null.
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
