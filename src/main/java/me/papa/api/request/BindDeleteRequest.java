/*
 * Has no getPath and no perform overload of its own. It fixes only the method, a POST, and how the
 * answer is read: the root "response" value as a string. The caller supplies both the path and any
 * params.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.utils.LoaderUtil;

/**
 * Removes a third-party or mobile binding. The callers name the path ("bind/sina/delete",
 * "bind/mobile/delete", ...) in an override.
 */
public class BindDeleteRequest extends AbstractRequest<String> {

	public BindDeleteRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<String> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		// Every binding removal goes out as a POST, whichever path the caller's override names.
		return client.postRequest(path, params);
	}

	@Override
	public String processInBackground(ApiResponse<String> response) {
		return response.readRootValue("response", String.class);
	}
}
