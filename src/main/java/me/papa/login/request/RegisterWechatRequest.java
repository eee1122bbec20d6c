/*
 * Registers an account through a WeChat login. perform passes the app token, the WeChat tokens,
 * the openid and the profile fields to sendRegister. sendRegister fills the shared parameters and
 * starts the base request, a POST to the weixin registration path. processInBackground returns the
 * user id from the root "response" value, and failures raise no alert.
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

public class RegisterWechatRequest extends AbstractRequest<String> {

	public RegisterWechatRequest(Context context, LoaderManager loaderManager,
                                    AbstractApiCallbacks<String> callbacks) {
		super(context, loaderManager, R.id.request_id_wechat_register, callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient httpClient, String url,
			RequestParams params) {
		return httpClient.postRequest(url, params);
	}

	@Override
	protected String getPath() {
		return "register/weixin";
	}

	/**
	 * The guard does not check refreshToken. A call whose only non-empty value is the refresh
	 * token therefore sends nothing and gets no callback.
	 */
	private void sendRegister(String papaAccessToken, String wechatAccessToken,
			String refreshToken, String openid, String name, String signature, String avatar, String bg) {
		if (!TextUtils.isEmpty(papaAccessToken)
				|| !TextUtils.isEmpty(wechatAccessToken)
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
			
			// The WeChat token is sent as accesstoken, separate from the app token sent as
			// access_token above.
			if (!TextUtils.isEmpty(wechatAccessToken)) {
				paramsInstance.put("accesstoken", wechatAccessToken);
			}
			
			if (!TextUtils.isEmpty(refreshToken)) {
				paramsInstance.put("refreshtoken", refreshToken);
			}
			
			if (!TextUtils.isEmpty(name)) {
				paramsInstance.put("name", name);
			}
			
			// Added without a check, so a null or empty signature still goes out with the request.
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
	 * The background is always null, so the background key is never sent through this entry point.
	 */
	public void perform(String papaAccessToken, String wechatAccessToken,
			String refreshToken, String openid, String name, String signature, String avatar) {
		sendRegister(papaAccessToken, wechatAccessToken, refreshToken, openid,
				name, signature, avatar, null);
	}
	
	@Override
	public String processInBackground(ApiResponse<String> response) {
		String userId = null;
		if (response != null) {
			userId = response.readRootValue("response", String.class);
			// Both a null response and an empty id return null.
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
