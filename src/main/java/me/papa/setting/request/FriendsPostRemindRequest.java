/*
 * Loads a friend list for the new-post reminder settings and hands it to the callbacks as a
 * BaseListResponse of ProfileInfo, read from the "users" array.
 */
package me.papa.setting.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.StreamingApiResponse;
import me.papa.api.request.AbstractStreamingRequest;
import me.papa.model.ProfileInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.service.CustomObjectMapper;

/**
 * Fetches the user's friends for the new-post reminders ("relation/friend", or the watched
 * followings, "relation/following/watched"; the screens name it in getPath or getRequestPath),
 * under "users".
 */
public class FriendsPostRemindRequest extends AbstractStreamingRequest<BaseListResponse<ProfileInfo>> {

	public FriendsPostRemindRequest(Context context, LoaderManager loaderManager, int loaderId, AbstractApiCallbacks<BaseListResponse<ProfileInfo>> callbacks) {
		super(context, loaderManager, loaderId, callbacks);
	}

	/**
	 * A subclass overrides this to point the same parsing at another path.
	 */
	protected String getRequestPath() {
		return "relation/friend";
	}

	/**
	 * Consulted after getPath.
	 */
	@Override
	protected String buildRequestPath() {
		// Routing through getRequestPath means overriding getRequestPath alone changes the URL.
		return getRequestPath();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<BaseListResponse<ProfileInfo>> response) throws IOException {
		// A new list is built on each call, and fieldName is not checked.
		BaseListResponse<ProfileInfo> friends = new BaseListResponse<ProfileInfo>() {
			@Override
			public ProfileInfo getModelInfo(JsonParser parser) {
				try {
					// Each element is read as a tree and mapped with the shared
					// CustomObjectMapper; an IOException leaves null for that element.
					return ProfileInfo.fromJsonNode(CustomObjectMapper.getInstance(), parser.readValueAsTree());
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		friends.parse(jp, "users");
		response.setSuccessObject(friends);
	}
}
