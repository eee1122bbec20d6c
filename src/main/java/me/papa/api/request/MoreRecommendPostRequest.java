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
 * An editor recommends a post in a channel: the tag, the post and, where the channel asks for one,
 * a summary are posted to "tag/user/post/hot".
 */
public class MoreRecommendPostRequest extends AbstractRequest<String> {

	public MoreRecommendPostRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<String> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "tag/user/post/hot";
	}

	public void perform(String tag, String post) {
		perform(tag, post, null);
	}

	/**
	 * A null summary is left out.
	 */
	public void perform(String tag, String post, String summary) {
		RequestParams params = getParams();
		params.put("tag", tag);
		params.put("post", post);
		params.put("summary", summary);
		super.perform();
	}

	@Override
	public String processInBackground(ApiResponse<String> response) {
		return response.readRootValue("response", String.class);
	}
}
