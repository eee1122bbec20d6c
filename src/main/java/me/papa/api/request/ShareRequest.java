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
 * Shares through the server to a bound network; getProxyPath names the proxy ("proxy/sina/share",
 * "proxy/qqweibo/common" and so on). A post goes with its id and text, a web page with text and
 * picture.
 */
public abstract class ShareRequest extends AbstractRequest<Meta> {

	public ShareRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<Meta> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	protected abstract String getProxyPath();

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return getProxyPath();
	}

	public void perform(String post, String text) {
		RequestParams params = getParams();
		params.put("post", post);
		params.put("text", text);
		super.perform();
	}

	public void performCommonShare(String text, String imageUrl) {
		RequestParams params = getParams();
		params.put("text", text);
		params.put("imageUrl", imageUrl);
		super.perform();
	}

	@Override
	public Meta processInBackground(ApiResponse<Meta> response) {
		return response.readRootValue("meta", Meta.class);
	}
}
