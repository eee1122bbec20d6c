package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import java.util.List;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.model.Meta;
import me.papa.model.ParamsInfo;
import me.papa.utils.LoaderUtil;

/**
 * Invites friends of a bound network through the server; getRequestPath names the proxy
 * ("proxy/sina/invite" and so on). The text goes with one "userId" value per invited friend.
 */
public abstract class InviteRequest extends AbstractRequest<Meta> {

	public InviteRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<Meta> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	protected abstract String getRequestPath();

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return getRequestPath();
	}

	/**
	 * A null list sends the text alone.
	 */
	public void perform(String text, List<ParamsInfo> users) {
		RequestParams params = getParams();
		params.put("text", text);
		params.remove("userId");
		if (users != null) {
			params.put(users);
		}
		super.perform();
	}

	@Override
	public Meta processInBackground(ApiResponse<Meta> response) {
		return response.readRootValue("meta", Meta.class);
	}
}
