/*
 * Requests an OAuth token with the qqconnect grant by posting a QQ access token and open id to
 * oauth/token. Unlike the mobile login, the client id and secret fetched through NativeBridge go
 * into the URL query, formatted into getTokenUrlFormat(). The request is an auth request with no
 * retry and no alert, and the reply root is read as an OAuthToken.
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

/**
 * The same lookup names as in MobileLoginRequest, passed to NativeBridge.
 */
public class QQLoginRequest extends AbstractRequest<OAuthToken> {
	public final static String API_SECRET = "papa_s";
	public final static String API_KEY = "papa_k";

	public QQLoginRequest(
			Context context,
			LoaderManager loaderManager,
			AbstractApiCallbacks<OAuthToken> callbacks) {
		super(context, loaderManager, R.id.request_id_qq_login, callbacks);
		
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient apiHttpClient,
			String endpoint, RequestParams requestParams) {
		return apiHttpClient.postRequest(endpoint, requestParams);
	}

	protected String getTokenUrlFormat() {
		return "oauth/token?client_id=%s&client_secret=%s&grant_type=qqconnect&scope=read,write";
	}

	@Override
	protected String getEndpoint() {
		String papa_s = null;
		String papa_k = null;
		try {
			papa_k = NativeBridge.getPapaString(API_KEY);
			papa_s = NativeBridge.getPapaString(API_SECRET);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// String.format renders null as the text "null", so a failed lookup gives
		// "client_id=null&client_secret=null" in the URL.
		return String.format(getTokenUrlFormat(), papa_k, papa_s);
	}

	@Override
	protected boolean isAuthRequest() {
		return Boolean.TRUE;
	}

	@Override
	protected boolean allowsRetry() {
		return Boolean.FALSE;
	}

	/**
	 * Sent under "access_token" with an underscore and under "openid", in the POST body.
	 */
	public void perform(String accessToken, String openId) {
		RequestParams params = getParams();
		params.put("access_token", accessToken);
		params.put("openid", openId);
		super.perform();
	}

	@Override
	public OAuthToken processInBackground(ApiResponse<OAuthToken> apiResponse) {
		return apiResponse.readRootValue(OAuthToken.class);
	}
	
	/**
	 * Returns false for every response.
	 */
	@Override
	public boolean shouldShowAlertForRequest(
			ApiResponse<OAuthToken> apiResponse) {
		return Boolean.FALSE;
	}

}
