/*
 * Fetches a user's pinned profile post as a list parsed from the "posts" array. A caller creates
 * the request with its callbacks and calls perform(userId), which puts the id under "user" before
 * starting the inherited perform. processResponseField then turns each entry into a PostInfo
 * through getModelInfo and stores the list as the success object.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.StreamingApiResponse;
import me.papa.model.PostInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.utils.LoaderUtil;

/**
 * Fetches the post a user pinned to the top of his profile ("timeline/profile/post/top"), under
 * "posts".
 */
public class FetchProfileTopPostRequest extends AbstractStreamingRequest<BaseListResponse<PostInfo>> {

	public FetchProfileTopPostRequest(Context context, LoaderManager loaderManager, AbstractStreamingApiCallbacks<BaseListResponse<PostInfo>> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected String getPath() {
		return "timeline/profile/post/top";
	}

	public void perform(String userId) {
		getParams().put("user", userId);
		// The id is set first so the request carries it when perform starts it.
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<BaseListResponse<PostInfo>> response) throws IOException {
		BaseListResponse<PostInfo> posts = new BaseListResponse<PostInfo>() {
			@Override
			public PostInfo getModelInfo(JsonParser parser) {
				try {
					// A post that fails to parse is logged and returned as null.
					return PostInfo.fromJsonParser(parser);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		posts.parse(jp, "posts");
		response.setSuccessObject(posts);
	}
}
