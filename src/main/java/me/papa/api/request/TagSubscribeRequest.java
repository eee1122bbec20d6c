/*
 * Posts channel follow or unfollow requests; a subclass picks the direction through isSubscribe
 * and the path follows it. One channel goes through perform(String), several through
 * perform(Collection), and the "meta" part of the answer is handed back.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.model.Meta;
import me.papa.model.ParamsInfo;
import me.papa.utils.LoaderUtil;

/**
 * Follows ("tag/subscribe") or unfollows ("tag/unsubscribe") channels, as isSubscribe says; each
 * channel goes as one "tag" value.
 */
public abstract class TagSubscribeRequest extends AbstractRequest<Meta> {

	public TagSubscribeRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<Meta> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	public abstract boolean isSubscribe();

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	/**
	 * Overrides getApiPath rather than getPath as the other requests do; true from isSubscribe
	 * gives "tag/subscribe", false gives "tag/unsubscribe".
	 */
	@Override
	protected String getApiPath() {
		return isSubscribe() ? "tag/subscribe" : "tag/unsubscribe";
	}

	public void perform(String tag) {
		getParams().put("tag", tag);
		super.perform();
	}

	/**
	 * Each tag becomes its own "tag" entry, so {"a", "b"} sends tag=a and tag=b; an empty
	 * collection adds none.
	 */
	public void perform(Collection<String> tags) {
		RequestParams params = getParams();
		List<ParamsInfo> list = new ArrayList<ParamsInfo>();
		for (String tag : tags) {
			list.add(new ParamsInfo("tag", tag));
		}
		// Removes any single "tag" value already in the parameters, so it doesn't go along with
		// the list.
		params.remove("tag");
		params.put(list);
		super.perform();
	}

	@Override
	public Meta processInBackground(ApiResponse<Meta> response) {
		return response.readRootValue("meta", Meta.class);
	}
}
