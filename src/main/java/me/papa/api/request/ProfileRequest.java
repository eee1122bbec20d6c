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
import me.papa.model.ProfileInfo;
import me.papa.utils.LoaderUtil;

/**
 * Loads a user's profile from "profile": the signed-in user's own without a user id, another
 * user's with one.
 */
public class ProfileRequest extends AbstractStreamingRequest<ProfileInfo> {

	public ProfileRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<ProfileInfo> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.getRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "profile";
	}

	@Override
	public void perform() {
		perform(null);
	}

	/**
	 * A null user asks for the signed-in user's own profile.
	 */
	public void perform(String user) {
		getParams().put("user", user);
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<ProfileInfo> response) throws IOException {
		jp.nextToken();
		response.setSuccessObject(ProfileInfo.fromJsonParser(jp));
	}
}
