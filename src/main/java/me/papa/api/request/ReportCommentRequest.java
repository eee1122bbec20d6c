/*
 * Posts a comment report and returns the "response" string. perform(commentId, type) puts the
 * reason and then goes through submitCommentId, which puts the id and starts the base request;
 * calling submitCommentId alone puts no type.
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
 * Reports a comment to "report/comment", with the reason the user picked (1 to 4) where there is
 * one.
 */
public class ReportCommentRequest extends AbstractRequest<String> {

	public ReportCommentRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<String> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "report/comment";
	}

	/**
	 * The report without a reason: only the comment id is put before the request starts.
	 */
	public void submitCommentId(String commentId) {
		getParams().put("commentId", commentId);
		super.perform();
	}

	/**
	 * The reason goes as its decimal string, so type 3 becomes "3", and it is put before
	 * submitCommentId starts the request.
	 */
	public void perform(String commentId, int type) {
		getParams().put("type", String.valueOf(type));
		submitCommentId(commentId);
	}

	@Override
	public String processInBackground(ApiResponse<String> response) {
		return response.readRootValue("response", String.class);
	}
}
