/*
 * Posts a change to a post's tags, sending each added and removed tag as its own name-value pair,
 * and reads the answer's "meta" root value as a Meta object.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import java.util.ArrayList;
import java.util.List;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.model.Meta;
import me.papa.model.ParamsInfo;
import me.papa.utils.LoaderUtil;

/**
 * Changes the tags of a post ("post/tag/update"): one "addedTag" value per tag added, one
 * "deletedTag" per tag removed.
 */
public class UpdateTagRequest extends AbstractRequest<Meta> {

	public UpdateTagRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<Meta> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "post/tag/update";
	}

	/**
	 * Either list may be null when nothing was added or removed.
	 */
	public void update(String post, List<String> added, List<String> deleted) {
		RequestParams params = getParams();
		params.put("post", post);
		// Drops any addedTag and deletedTag values already held in the params before this call's
		// pairs are added.
		params.remove("addedTag");
		params.remove("deletedTag");
		// Tags go in as ParamsInfo pairs rather than put(name, value), one pair per tag, so a name
		// can repeat: added [a, b] and deleted [c] give addedTag=a, addedTag=b, deletedTag=c. With
		// both lists null or empty, an empty list is put and only the post is sent with tag
		// changes.
		List<ParamsInfo> tags = new ArrayList<ParamsInfo>();
		if (added != null) {
			for (String tag : added) {
				tags.add(new ParamsInfo("addedTag", tag));
			}
		}
		if (deleted != null) {
			for (String tag : deleted) {
				tags.add(new ParamsInfo("deletedTag", tag));
			}
		}
		params.put(tags);
		super.perform();
	}

	@Override
	public Meta processInBackground(ApiResponse<Meta> response) {
		return response.readRootValue("meta", Meta.class);
	}
}
