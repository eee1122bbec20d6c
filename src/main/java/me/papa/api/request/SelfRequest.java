/*
 * Fetches the signed-in account through the client's getRequest and maps the "response" field of
 * the answer to a SelfInfo for the callbacks. No parameters are added here; the request carries
 * only the path.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.model.SelfInfo;
import me.papa.utils.LoaderUtil;

/**
 * Loads the signed-in user's own account from "user": the user, the counts, the balance and the
 * bindings.
 */
public class SelfRequest extends AbstractRequest<SelfInfo> {

	public SelfRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<SelfInfo> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.getRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "user";
	}

	/**
	 * Only the "response" field is read, so other fields at the root of the answer are not used
	 * here.
	 */
	@Override
	public SelfInfo processInBackground(ApiResponse<SelfInfo> response) {
		return response.readRootValue("response", SelfInfo.class);
	}
}
