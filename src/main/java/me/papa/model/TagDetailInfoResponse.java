/*
 * Parses a tag detail response into the tag itself, top and subscribed flags, post and subscriber
 * counts and a list of editors. parse walks the response object once. It hands the stag object to
 * StagInfo.fromJsonParser and each element of the editor array to UserInfo.fromJsonParser.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;
import java.util.List;

public class TagDetailInfoResponse {

	private StagInfo stag;
	
	private boolean top;
	
	private boolean subscribed;
	
	private int postCount;
	
	private int subscribeCount;
	
	private List<UserInfo> editors;

	public List<UserInfo> getEditors() {
		return editors;
	}

	public int getPostCount() {
		return postCount;
	}

	public StagInfo getStag() {
		return stag;
	}

	public int getSubscribeCount() {
		return subscribeCount;
	}

	public boolean isSubscribed() {
		return subscribed;
	}

	public boolean isTop() {
		return top;
	}
	
	/**
	 * Expects the parser to sit just before the response value. Only stag is reset at the start;
	 * the flags, counts and editors keep their earlier values when a field is absent or null.
	 */
	public void parse(JsonParser jp) throws IOException {
		String field_name;
		stag = new StagInfo();
		jp.nextToken();
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
			return;
		}
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			field_name = jp.getCurrentName();
			if (field_name == null) {
				continue;
			}
			if ("stag".equals(field_name)
				&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
				// Steps onto the nested object so StagInfo.fromJsonParser starts at its
				// START_OBJECT.
				jp.nextToken();
				stag = StagInfo.fromJsonParser(jp);
				continue;
			}
			if ("top".equals(field_name)
					&& jp.nextToken() != JsonToken.VALUE_NULL) {
				top = jp.getBooleanValue();
				continue;
			}
			if ("subscribed".equals(field_name)
					&& jp.nextToken() != JsonToken.VALUE_NULL) {
				subscribed = jp.getBooleanValue();
				continue;
			}
			if ("postCount".equals(field_name)
					&& jp.nextToken() != JsonToken.VALUE_NULL) {
				postCount = jp.getIntValue();
				continue;
			}
			if ("subscribeCount".equals(field_name)
					&& jp.nextToken() != JsonToken.VALUE_NULL) {
				subscribeCount = jp.getIntValue();
				continue;
			}
			if ("editor".equals(field_name)
					&& jp.nextToken() != JsonToken.VALUE_NULL) {
				UserInfo item;
				// The list is created at the first non-null editor field, and later editor arrays
				// append to it; null items are dropped.
				if (editors == null) {
					editors = new ArrayList<UserInfo>();
				}
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					item = UserInfo.fromJsonParser(jp);
					if (item != null) {
						editors.add(item);
					}
				}
				continue;
			}
			jp.skipChildren();
		}
	}

	public void setEditors(List<UserInfo> editors) {
		this.editors = editors;
	}

	public void setSubscribeCount(int subscribeCount) {
		this.subscribeCount = subscribeCount;
	}
	
}
