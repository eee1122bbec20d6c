package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParser;

import java.io.File;
import java.io.IOException;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.model.CommentInfo;
import me.papa.utils.LoaderUtil;

/**
 * Posts a comment on a post ("comments"): a text under "comment", or a recorded audio file as the
 * "audio" part; "at" carries the mentioned users. The answer is the new comment.
 */
public class CommentRequest extends AbstractStreamingRequest<CommentInfo> {

	public CommentRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<CommentInfo> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "comments";
	}

	public void perform(String postId, String comment, String at) {
		RequestParams params = getParams();
		params.put("post", postId);
		params.put("comment", comment);
		params.put("at", at);
		super.perform();
	}

	/**
	 * fileName names the uploaded part's file.
	 */
	public void performWithAudio(String postId, String filePath, String fileName, String at) {
		RequestParams params = getParams();
		params.put("post", postId);
		params.put("audio", new File(filePath));
		params.put("at", at);
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<CommentInfo> response) throws IOException {
		jp.nextToken();
		response.setSuccessObject(CommentInfo.fromJsonParser(jp));
	}
}
