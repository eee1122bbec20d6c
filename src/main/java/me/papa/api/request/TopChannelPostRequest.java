/*
 * Sends a POST that pins or unpins a post in a channel. The endpoint is picked by the subclass's
 * isTop each time getPath runs. The answer's "response" root value is read back as a string.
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
 * Pins a post on top of a channel ("tag/user/post/top") or unpins it ("tag/user/post/untop"), as
 * isTop says.
 */
public abstract class TopChannelPostRequest extends AbstractRequest<String> {

	public TopChannelPostRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<String> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	/**
	 * Each subclass fixes this answer: true selects the pin path, false the unpin path.
	 */
	public abstract boolean isTop();

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return isTop() ? "tag/user/post/top" : "tag/user/post/untop";
	}

	/**
	 * Both the tag and post parameters go into the params before super.perform(), which takes no
	 * arguments of its own.
	 */
	public void perform(String tag, String post) {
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
