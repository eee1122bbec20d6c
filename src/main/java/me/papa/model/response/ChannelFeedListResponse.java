/*
 * Specializes the shared list parser for channel feeds. parseList also records each post's
 * position in the list, and parse additionally reads a "topPost" feed kept apart from the list.
 * Subclasses still supply getModelInfo, and the parent's hooks and stags handling apply unchanged.
 */
package me.papa.model.response;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;

import me.papa.model.FeedInfo;

public abstract class ChannelFeedListResponse extends
		BaseListResponse<FeedInfo> {

	/**
	 * Null until a "topPost" key appears.
	 */
	protected FeedInfo topFeed;

	@Override
	protected void parseList(JsonParser jp) throws IOException {
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL)
			return;

		if (looseListResponse == null) {
			looseListResponse = new LooseListResponse<FeedInfo>();
		}

		ArrayList<FeedInfo> newArrayList = new ArrayList<FeedInfo>();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			if (name == null) {
				continue;
			}
			if ("list".equals(name)) {
				jp.nextToken();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					FeedInfo feed = getModelInfo(jp);
					if (feed != null) {
						// The index is the count of feeds kept so far, so dropped null entries
						// leave no gaps: if the second element yields null, the third gets index
						// 1. Each feed must carry a non-null post.
						feed.getPost().setListIndex(newArrayList.size());
						initModelInfo(feed);

						newArrayList.add(feed);
					}
				}
			}
			if ("nextCursorId".equals(name)) {
				if (jp.nextToken() != JsonToken.VALUE_NULL)
					looseListResponse.setNextCursorId(jp.getText());
			} else if ("hasMore".equals(name)) {
				jp.nextToken();
				looseListResponse.setHasMore(jp.getBooleanValue());
			} else {
				jp.skipChildren();
			}
		}
		looseListResponse.setList(newArrayList);
	}

	public FeedInfo getTopFeed() {
		return topFeed;
	}

	@Override
	public void parse(JsonParser jp, String resultKey)
			throws IOException {
		if (jp.nextToken() == JsonToken.VALUE_NULL)
			return;

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			if (name == null) {
				continue;
			}

			if (resultKey.equals(name)
					&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
				jp.nextToken();
				parseList(jp);
			} else {
				// topPost is read in place and then falls through the later checks, so
				// extraJsonParser still sees its name.
				if ("topPost".equals(name)) {
					jp.nextToken();
					topFeed = FeedInfo.fromJsonParser(jp);
				}
				if ("timestamp".equals(name)) {
					jp.nextToken();
					timestamp = jp.getLongValue();
				}
				if ("stags".equals(name)
						&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
					jp.nextToken();
					parseStags(jp);
					continue;
				}
				if ("blockAuth".equals(name)) {
					jp.nextToken();
					hasBlockAuth = jp.getBooleanValue();
				}
				extraJsonParser(jp, name);

				jp.skipChildren();
			}
		}
	}

	public void setTopFeed(FeedInfo topFeed) {
		this.topFeed = topFeed;
	}
}
