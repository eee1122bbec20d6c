package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.model.ProfileInfo;
import me.papa.utils.LoaderUtil;

/**
 * Turns the reminder of a friend's new posts on ("relation/friendPostPush/watch") or, when the
 * profile is watched already, off ("relation/friendPostPush/unwatch"). The callbacks flip the
 * profile's flag once the server agrees.
 */
public class WatchRequest extends AbstractRequest<String> {

	private boolean watched;

	public WatchRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<String> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return watched ? "relation/friendPostPush/unwatch" : "relation/friendPostPush/watch";
	}

	public void watch(ProfileInfo profile) {
		perform(profile, profile.getUser().getId());
	}

	public void perform(ProfileInfo profile, String user) {
		watched = profile.getWatched();
		getParams().put("user", user);
		super.perform();
	}

	@Override
	public String processInBackground(ApiResponse<String> response) {
		return response.readRootValue("response", String.class);
	}
}
