/*
 * Sends a read mark for a batch of messages and hands the server's "response" string to the
 * callbacks. perform fills both parameters and then starts the base request, which is built by the
 * client's postRequest against getPath.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;

/**
 * Marks messages of one type as read ("message/read"); the ids go as one comma-separated value.
 */
public class RecommandReadMarkRequest extends AbstractRequest<String> {

	/**
	 * Unlike most requests here, the loader id is chosen by the caller rather than taken fresh
	 * from LoaderUtil.
	 */
	public RecommandReadMarkRequest(Context context, LoaderManager loaderManager, int loaderId, AbstractApiCallbacks<String> callbacks) {
		super(context, loaderManager, loaderId, callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "message/read";
	}

	/**
	 * messageIds must already be joined with commas by the caller; this method passes it on
	 * unchanged.
	 */
	public void perform(String messageType, String messageIds) {
		RequestParams params = getParams();
		params.put("messageType", messageType);
		params.put("messageIds", messageIds);
		super.perform();
	}

	@Override
	public String processInBackground(ApiResponse<String> response) {
		return response.readRootValue("response", String.class);
	}
}
