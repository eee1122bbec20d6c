/*
 * Registers a new account by mobile number. perform hands its arguments to sendRegister, which
 * fills the shared request parameters and then starts the base request. That request is a POST
 * over a secure connection to the mobile registration path. When the reply arrives,
 * processInBackground takes the new user id from the root "response" value, and this request never
 * raises an error alert.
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

public class RegisterMobileRequest extends AbstractRequest<String> {
	
	public RegisterMobileRequest(Context context, LoaderManager loaderManager,
			AbstractApiCallbacks<String> callbacks) {
		super(context, loaderManager, R.id.request_id_register_user, callbacks);
	}


	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient httpClient, String url, RequestParams params) {
		return httpClient.postRequest(url, params);
	}
	
	@Override
	protected String getPath() {
		return "register/mobile";
	}
	
	@Override
	protected boolean isSecure() {
		return true;
	}
	
	/**
	 * Nothing is sent when every argument is null or empty, so in that case the caller gets no
	 * callback at all. Otherwise each non-empty value is added under its server key, and signature
	 * is added even when it is null or empty.
	 */
	private void sendRegister(String thirdPartyAccessToken, String regMobile, String code, String password, String name, String signature, String avatar, String bg) {
		if (!TextUtils.isEmpty(thirdPartyAccessToken)
				|| !TextUtils.isEmpty(password)
				|| !TextUtils.isEmpty(code)
				|| !TextUtils.isEmpty(regMobile)
				|| !TextUtils.isEmpty(name)
				|| !TextUtils.isEmpty(signature)
				|| !TextUtils.isEmpty(avatar)
				|| !TextUtils.isEmpty(bg)) {
			final RequestParams paramsInstance = getParams();
			if (!TextUtils.isEmpty(thirdPartyAccessToken)) {
				paramsInstance.put("access_token", thirdPartyAccessToken);
			}
			
			if (!TextUtils.isEmpty(regMobile)) {
				paramsInstance.put("mobile", regMobile);
			}
			
			if (!TextUtils.isEmpty(code)) {
				paramsInstance.put("mobileVerifyCode", code);
			}
			
			if (!TextUtils.isEmpty(password)) {
				paramsInstance.put("password", password);
			}
			
			if (!TextUtils.isEmpty(name)) {
				paramsInstance.put("name", name);
			}
			
			paramsInstance.put("signature", signature);
			
			if (!TextUtils.isEmpty(avatar)) {
				paramsInstance.put("avatar", avatar);
			}
			
			if (!TextUtils.isEmpty(bg)) {
				paramsInstance.put("background", bg);
			}
			
			// Runs only after all parameters are in place, because the request is built from the
			// same RequestParams that getParams returned.
			super.perform();
		}
	}
	
	
	/**
	 * Always passes null for the background, so this entry point, the only caller of sendRegister,
	 * never sends a background value.
	 */
	public void perform(String thirdPartyAccessToken, String regMobile, String code, String password, String name, String signature, String avatar) {
		sendRegister(thirdPartyAccessToken, regMobile, code, password, name, signature, avatar, null);
	}
	
	@Override
	public String processInBackground(ApiResponse<String> response) {
		String userId = null;
		if (response != null) {
			userId = response.readRootValue("response", String.class);
			if (!TextUtils.isEmpty(userId)) {
				return userId;
			}
		}
		return null;
	}
	
	@Override
	public boolean shouldShowAlertForRequest(ApiResponse<String> response) {
		return false;
	}
	
}
