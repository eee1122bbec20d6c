/*
 * Reports an app version change with a POST carrying "from" and "to", and reads the answer's
 * "meta" root value as a Meta object rather than a "response" value.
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
 * Tells the server that the app went from one version to another ("update/app").
 */
public class UpdateAppVersionRequest extends AbstractRequest<Meta> {

	public UpdateAppVersionRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<Meta> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "update/app";
	}

	/**
	 * Both versions go into the params before super.perform(), which takes no arguments; they are
	 * sent as given, with no check on their format or order.
	 */
	public void perform(String from, String to) {
		RequestParams params = getParams();
		params.put("from", from);
		params.put("to", to);
		super.perform();
	}

	@Override
	public Meta processInBackground(ApiResponse<Meta> response) {
		return response.readRootValue("meta", Meta.class);
	}
}
