/*
 * Binds the base list response to FeedInfo; its per-item hook getModelInfo always returns null.
 */
package me.papa.model.response;

import com.fasterxml.jackson.core.JsonParser;

import me.papa.model.FeedInfo;

public class FeedListResponse extends BaseListResponse<FeedInfo> {

	@Override
	public FeedInfo getModelInfo(JsonParser jp) {
		return null;
	}

}
