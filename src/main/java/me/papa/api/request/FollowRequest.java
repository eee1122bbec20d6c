/*
 * POSTs to a relation path with one or more "user" params, and reads the "response" root as a
 * string. buildRequestPath picks the path from five overridable hooks, falling back to "relation".
 * Callers use perform(userId) for one user, or follow(userIds) to send a list of ParamsInfo
 * entries under the same "user" name.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import java.util.ArrayList;
import java.util.List;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.model.InternalInfo;
import me.papa.model.ParamsInfo;
import me.papa.utils.LoaderUtil;

/**
 * Follows users ("relation"). The screens name the path for an unfollow ("relation/delete") in an
 * override: getRelationPath, getFollowPath, getRelationAction, getRequestPath or getRequestUrl
 * (besides getPath and getApiPath).
 */
public class FollowRequest extends AbstractRequest<String> {

	public FollowRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<String> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	public static boolean hasUserId(InternalInfo info) {
		// True only when info, its user and the user's id are all present and the id is non-empty.
		// A null at any level gives false instead of throwing.
		return info != null && info.getUser() != null && !TextUtils.isEmpty(info.getUser().getId());
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		// Always sent as a POST, whichever path the hooks choose.
		return client.postRequest(path, params);
	}

	protected String getRelationPath() {
		return null;
	}

	protected String getFollowPath() {
		return null;
	}

	protected String getRelationAction() {
		return null;
	}

	protected String getRequestPath() {
		return null;
	}

	protected String getRequestUrl() {
		return null;
	}

	/**
	 * Consulted after getPath and getApiPath.
	 */
	@Override
	protected String buildRequestPath() {
		// The first non-null hook wins, in this order. For example, a subclass overriding only
		// getRequestPath to return "relation/delete" gets that path, while one overriding both
		// getRelationPath and getRequestPath gets getRelationPath's value.
		String[] paths = {getRelationPath(), getFollowPath(), getRelationAction(), getRequestPath(), getRequestUrl()};
		for (String path : paths) {
			if (path != null) {
				return path;
			}
		}
		return "relation";
	}

	public void perform(String userId) {
		getParams().put("user", userId);
		super.perform();
	}

	/**
	 * Follows several users in one request.
	 */
	public void follow(String[] userIds) {
		List<ParamsInfo> users = new ArrayList<ParamsInfo>();
		// An empty array sends no user at all. A null array throws NullPointerException in this
		// loop.
		for (String userId : userIds) {
			users.add(new ParamsInfo("user", userId));
		}
		// Clears any single "user" left by an earlier perform(userId) on this instance, so it is
		// not sent along with the list.
		getParams().remove("user");
		getParams().put(users);
		super.perform();
	}

	@Override
	public String processInBackground(ApiResponse<String> response) {
		return response.readRootValue("response", String.class);
	}
}
