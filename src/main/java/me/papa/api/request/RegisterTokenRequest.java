/*
 * Builds a token request whose query string carries the client id and secret, posts it and maps
 * the whole answer to an OAuthToken. It overrides getEndpoint instead of getPath, so the full
 * endpoint with its query is built here.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.jni.NativeBridge;
import me.papa.model.OAuthToken;
import me.papa.utils.LoaderUtil;

/**
 * Gets the app's own access token for registering (grant_type=client_credentials) from the OAuth
 * token endpoint.
 */
public class RegisterTokenRequest extends AbstractRequest<OAuthToken> {

	public RegisterTokenRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<OAuthToken> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getEndpoint() {
		// Both values come from the native bridge; if the library can't be linked, the error is
		// printed and not rethrown, and the endpoint is still formatted.
		String papa_k = null;
		String papa_s = null;
		try {
			papa_k = NativeBridge.getPapaString("papa_k");
			papa_s = NativeBridge.getPapaString("papa_s");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
		return String.format("oauth/token?client_id=%s&client_secret=%s&grant_type=client_credentials&scope=read,write", papa_k, papa_s);
	}

	@Override
	protected boolean isAuthRequest() {
		return true;
	}

	/**
	 * Reads the root of the answer itself as the token, not a "response" field as the other
	 * requests here do.
	 */
	@Override
	public OAuthToken processInBackground(ApiResponse<OAuthToken> response) {
		return response.readRootValue(OAuthToken.class);
	}
}
