/*
 * Streaming GET with no params. processResponseField steps the parser forward one token and lets
 * LatestMessage build itself from there, storing the result as the success object.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.model.LatestMessage;
import me.papa.utils.LoaderUtil;

/**
 * Loads the newest message for the user ("message/latest"), shown in the bar above the feeds.
 */
public class LatestMessageRequest extends AbstractStreamingRequest<LatestMessage> {

	public LatestMessageRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<LatestMessage> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		// Sent as a GET; the request carries no params of its own.
		return client.getRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "message/latest";
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<LatestMessage> response) throws IOException {
		// Advances one token before LatestMessage.fromJsonParser reads, so that method starts on
		// the next token, not the current one. Dropping this would shift where parsing begins.
		jp.nextToken();
		response.setSuccessObject(LatestMessage.fromJsonParser(jp));
	}
}
