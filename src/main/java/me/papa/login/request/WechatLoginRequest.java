/*
 * Trades WeChat tokens for an app OAuth token. perform stores the WeChat access token, openid and
 * refresh token. getPath writes the client credentials and those parameters into a fixed token
 * path with the weixin grant type. The request goes out as a secure GET that needs no app auth,
 * and processInBackground reads the whole reply root as an OAuthToken.
 */
package me.papa.login.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.AbstractRequest;
import me.papa.jni.NativeBridge;
import me.papa.model.OAuthToken;

public class WechatLoginRequest extends AbstractRequest<OAuthToken> {
	
	public static final String API_KEY = "papa_k";
	public static final String API_SECRET = "papa_s";

	public WechatLoginRequest(Context context, LoaderManager loaderManager,
			AbstractApiCallbacks<OAuthToken> callbacks) {
		super(context, loaderManager, R.id.request_id_wechat_login, callbacks);
	}
	
	protected String getAuthUrlFormat() {
		return "oauth/token?client_id=%s&client_secret=%s&grant_type=weixin&%s&scope=read,write";
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient httpClient, String url,
			RequestParams params) {
		// Params passed here are not attached. They travel only inside the URL that getPath
		// builds.
		return httpClient.getRequest(url);
	}

	@Override
	protected String getPath() {
		String appKey = null;
		String appSecret = null;
		try {
			appKey = NativeBridge.getPapaString(API_KEY);
			appSecret = NativeBridge.getPapaString(API_SECRET);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return String.format(getAuthUrlFormat(), appKey, appSecret,
				getParams().getParamString());
	}
	
	@Override
	protected boolean isSecure() {
		return Boolean.TRUE;
	}
	
	@Override
	protected boolean requiresAuth() {
		return Boolean.FALSE;
	}
	
	/**
	 * All three values are put without checks, so nulls go straight into the parameter string used
	 * in the URL.
	 */
	public void perform(String token, String openid, String refreshtoken) {
		RequestParams params = getParams();
		params.put("access_token", token);
		params.put("openid", openid);
		params.put("refreshtoken", refreshtoken);
		super.perform();
	}
	
	@Override
	public OAuthToken processInBackground(ApiResponse<OAuthToken> response) {
		return response.readRootValue(OAuthToken.class);
	}
	
	@Override
	public boolean shouldShowAlertForRequest(ApiResponse<OAuthToken> response) {
		return Boolean.FALSE;
	}
}
