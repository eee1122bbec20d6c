/*
 * Does not override buildRequest, so the bindings are fetched with the base class's own request
 * building. processInBackground maps the root "response" field onto a BindInfo.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.model.BindInfo;
import me.papa.utils.LoaderUtil;

/**
 * Fetches the current user's bindings (mobile, QQ, Weibo, WeChat) from "bind".
 */
public class BindInfoRequest extends AbstractRequest<BindInfo> {

	public BindInfoRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<BindInfo> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected String getPath() {
		return "bind";
	}

	@Override
	public BindInfo processInBackground(ApiResponse<BindInfo> response) {
		// The whole "response" value is bound to BindInfo by class in one read, not field by
		// field.
		return response.readRootValue("response", BindInfo.class);
	}
}
