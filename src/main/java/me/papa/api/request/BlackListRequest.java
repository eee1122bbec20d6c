/*
 * One class both adds and removes a user from the blacklist. perform records the direction in the
 * add field, getPath picks the endpoint from that field, and processInBackground returns the root
 * "meta" object. Both directions are POSTed with the user id under "user".
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.model.Meta;
import me.papa.utils.LoaderUtil;

/**
 * Puts a user on the blacklist ("blacklist/add") or takes him off it ("blacklist/delete").
 */
public class BlackListRequest extends AbstractRequest<Meta> {

	/**
	 * Is false until a perform call sets it, which means the delete path. After that it follows
	 * the latest perform call.
	 */
	private boolean add;

	public BlackListRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<Meta> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return add ? "blacklist/add" : "blacklist/delete";
	}

	public void perform(String userId) {
		// The one-argument form always adds.
		perform(userId, true);
	}

	public void perform(String userId, boolean add) {
		// getPath reads this field, so it is set before the base request starts.
		this.add = add;
		getParams().put("user", userId);
		super.perform();
	}

	@Override
	public Meta processInBackground(ApiResponse<Meta> response) {
		// Reads the root "meta" object rather than a "response" value.
		return response.readRootValue("meta", Meta.class);
	}
}
