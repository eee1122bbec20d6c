/*
 * Non-streaming POST carrying "tag" and "post" params, set together by perform(tag, post). The
 * server's "response" root comes back as a string.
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
 * An editor filters a post out of a channel: the tag and the post are posted to
 * "tag/user/post/block".
 */
public class MoreFilterPostRequest extends AbstractRequest<String> {

	public MoreFilterPostRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<String> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		// Sent as a POST, so the params go in the body.
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "tag/user/post/block";
	}

	public void perform(String tag, String post) {
		// Both values are put on every call, so an instance reused for another post overwrites the
		// previous tag and post.
		RequestParams params = getParams();
		params.put("tag", tag);
		params.put("post", post);
		super.perform();
	}

	@Override
	public String processInBackground(ApiResponse<String> response) {
		return response.readRootValue("response", String.class);
	}
}
