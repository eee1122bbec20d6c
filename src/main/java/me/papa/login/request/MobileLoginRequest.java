/*
 * Requests an OAuth token with the mobile grant by posting the phone number, password and client
 * credentials to oauth/token. getEndpoint() fetches the client id and secret through NativeBridge
 * and adds them to params, so it also changes the request body. The request is marked as an auth
 * request with no retry and no alert, and the whole reply root is read as an OAuthToken.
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

public class MobileLoginRequest extends AbstractRequest<OAuthToken> {
	/**
	 * Names passed to NativeBridge.getPapaString for the lookup, not the credentials themselves.
	 */
	public final static String API_SECRET = "papa_s";
	public final static String API_KEY = "papa_k";

	public MobileLoginRequest(
			Context context,
			LoaderManager loaderManager,
			AbstractApiCallbacks<OAuthToken> callbacks) {
		super(context, loaderManager, R.id.request_id_mobile_login, callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient apiHttpClient,
			String endpoint, RequestParams requestParams) {
		return apiHttpClient.postRequest(endpoint, requestParams);
	}

	protected String getTokenUrlFormat() {
		return "oauth/token?grant_type=mobile&scope=read,write";
	}

	@Override
	protected String getEndpoint() {
		// Both values stay null if the native lookup fails, and the params then leave them out.
		// They go in the POST body with mobile and password, not in the URL.
		String papa_s = null;
		String papa_k = null;
		try {
			papa_k = NativeBridge.getPapaString(API_KEY);
			papa_s = NativeBridge.getPapaString(API_SECRET);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Writes into the same params that perform() fills, so each call to this method sets
		// client_id and client_secret again.
		RequestParams params = getParams();
		params.put("client_id", papa_k);
		params.put("client_secret", papa_s);
		return getTokenUrlFormat();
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
	 * Puts the phone number and password under "mobile" and "password"; the client credentials
	 * join them in getEndpoint.
	 */
	public void perform(String phoneNumber, String password) {
		RequestParams params = getParams();
		params.put("mobile", phoneNumber);
		params.put("password", password);
		super.perform();
	}

	@Override
	public OAuthToken processInBackground(ApiResponse<OAuthToken> apiResponse) {
		// Reads the root of the reply itself, unlike the bind requests, which read the "response"
		// field.
		return apiResponse.readRootValue(OAuthToken.class);
	}
	
	@Override
	public boolean shouldShowAlertForRequest(
			ApiResponse<OAuthToken> apiResponse) {
		return Boolean.FALSE;
	}

}
