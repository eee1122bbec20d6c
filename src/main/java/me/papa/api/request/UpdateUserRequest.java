package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.model.UserInfo;
import me.papa.utils.LoaderUtil;

/**
 * Saves the signed-in user's name, signature and avatar (the id of an uploaded image) to "user"
 * and gets the user back.
 */
public class UpdateUserRequest extends AbstractRequest<UserInfo> {

	public UpdateUserRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<UserInfo> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "user";
	}

	/**
	 * The signature is sent even when empty, so it can be cleared; an empty name or avatar keeps
	 * the one the user has.
	 */
	public void perform(String name, String signature, String avatar) {
		RequestParams params = getParams();
		params.put("name", TextUtils.isEmpty(name) ? null : name);
		params.put("signature", signature == null ? "" : signature);
		params.put("avatar", TextUtils.isEmpty(avatar) ? null : avatar);
		super.perform();
	}

	@Override
	public UserInfo processInBackground(ApiResponse<UserInfo> response) {
		return response.readRootValue("response", UserInfo.class);
	}
}
