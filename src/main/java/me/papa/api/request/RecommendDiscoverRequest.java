/*
 * Fetches the discovery groups through the client's getRequest and turns the streamed answer into
 * one RecommendDiscoverInfoArray. The base class asks cacheResponseFile where to keep a copy, and
 * that call goes through getCacheFile.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParser;

import java.io.File;
import java.io.IOException;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.model.RecommendDiscoverInfoArray;
import me.papa.utils.LoaderUtil;

/**
 * Loads the groups of users recommended on the discovery feed ("recommend/discover"). With
 * setNeedCache the answer is kept in getCacheFile.
 */
public class RecommendDiscoverRequest extends AbstractStreamingRequest<RecommendDiscoverInfoArray> {

	public RecommendDiscoverRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<RecommendDiscoverInfoArray> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.getRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "recommend/discover";
	}

	/**
	 * Returns null in this class, so no file is given to the base; a subclass overrides it to name
	 * one.
	 */
	public File getCacheFile() {
		return null;
	}

	@Override
	public File cacheResponseFile() {
		return getCacheFile();
	}

	/**
	 * Each call builds a new array from the parser and replaces any success object set earlier,
	 * rather than adding to it.
	 */
	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<RecommendDiscoverInfoArray> response) throws IOException {
		response.setSuccessObject(RecommendDiscoverInfoArray.fromJsonParser(jp));
	}
}
