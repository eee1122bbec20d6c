package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import me.papa.api.AbstractApiCallbacks;
import me.papa.model.ProfileInfo;
import me.papa.model.response.BaseListResponse;

/**
 * The friends request under the name the older screens use; it is
 * me.papa.setting.request.FriendsPostRemindRequest.
 */
public class FriendsPostRemindRequest extends me.papa.setting.request.FriendsPostRemindRequest {

	public FriendsPostRemindRequest(Context context, LoaderManager loaderManager, int loaderId, AbstractApiCallbacks<BaseListResponse<ProfileInfo>> callbacks) {
		super(context, loaderManager, loaderId, callbacks);
	}
}
