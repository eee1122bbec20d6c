/*
 * Deletes a comment with a POST. perform puts the id under "commentId" and then starts the base
 * request, and processInBackground returns the root "response" value as a string.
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
 * Deletes a comment ("comments/delete").
 */
public class DeleteCommentRequest extends AbstractRequest<String> {

	public DeleteCommentRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<String> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		// The delete goes out as a POST through the shared client's postRequest.
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "comments/delete";
	}

	public void perform(String commentId) {
		// The id is placed in the params before super.perform, so it is part of the request.
		getParams().put("commentId", commentId);
		super.perform();
	}

	@Override
	public String processInBackground(ApiResponse<String> response) {
		// Only the root "response" value is read back, as a String; any other root fields are
		// ignored here.
		return response.readRootValue("response", String.class);
	}
}
