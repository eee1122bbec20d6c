/*
 * Holds a user's profile summary: the user, counters for posts, favorites, albums and received
 * gifts, and whether the profile is watched. fromJsonNode maps a parsed tree with a
 * caller-supplied mapper. fromJsonParser reads a streaming parser and passes "user" to
 * UserInfo.fromJsonParser. The separator flag and text are never read from JSON and come only from
 * setters. getUser swaps in the signed-in user's object when the ids match.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;

import me.papa.service.AuthHelper;
import me.papa.service.CustomObjectMapper;
import me.papa.utils.JsonUtil;

public class ProfileInfo implements Serializable {
	private static final long serialVersionUID = -2981322795723348138L;
	private int albumCount;
	private int favCount;
	private String id;
	private int postCount;
	private int receivedGiftCount;
	private UserInfo user;
	private boolean watched;
	
	private boolean seperator;
	private String seperatorText;
	
	/**
	 * Returns an object on every path and has no null check on jsonNode. id is not read here. user
	 * is converted only when the key exists; a conversion error is printed and leaves user null.
	 */
	public static ProfileInfo fromJsonNode(CustomObjectMapper mapper, JsonNode jsonNode) {
		ProfileInfo profileInfo = new ProfileInfo();
		profileInfo.receivedGiftCount = JsonUtil.asInt(jsonNode, "receivedGiftCount");
		profileInfo.watched = JsonUtil.asBoolean(jsonNode, "watched");
		profileInfo.postCount = JsonUtil.asInt(jsonNode, "postCount");
		profileInfo.favCount = JsonUtil.asInt(jsonNode, "favCount");
		profileInfo.albumCount = JsonUtil.asInt(jsonNode, "albumCount");
		if (JsonUtil.exists(jsonNode, "user")) {
			try {
				profileInfo.user = mapper.treeToValue(jsonNode.get("user"), UserInfo.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return profileInfo;
	}
	
	/**
	 * Follows the same streaming pattern as PostInfo. A null value, or an object with no named
	 * fields, gives null; the instance is made on the first field name, and unlisted fields are
	 * skipped.
	 */
	public static ProfileInfo fromJsonParser(JsonParser jp) throws IOException {
		ProfileInfo profileInfo = null;
		
		if (JsonToken.VALUE_NULL == jp.getCurrentToken()) {
			return profileInfo;
		}
		
		// Remains on the '{'
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			if (fieldname != null) {
				if (profileInfo == null) {
					profileInfo = new ProfileInfo();
				}
				// nextToken moves onto the user value's opening token, where
				// UserInfo.fromJsonParser expects to start.
				if ("user".equals(fieldname)) {
					// pointer to START_OBJECT
					jp.nextToken(); 
					profileInfo.user = UserInfo.fromJsonParser(jp);
					continue;
				}
				if ("id".equals(fieldname)) {
					jp.nextToken();
					profileInfo.id = jp.getText();
					continue;
				}
				if ("watched".equals(fieldname)) {
					jp.nextToken();
					profileInfo.watched = jp.getBooleanValue();
					continue;
				}
				if ("postCount".equals(fieldname)) {
					jp.nextToken();
					profileInfo.postCount = jp.getIntValue();
					continue;
				}
				if ("favCount".equals(fieldname)) {
					jp.nextToken();
					profileInfo.favCount = jp.getIntValue();
					continue;
				}
				if ("albumCount".equals(fieldname)) {
					jp.nextToken();
					profileInfo.albumCount = jp.getIntValue();
					continue;
				}
				if ("receivedGiftCount".equals(fieldname)) {
					jp.nextToken();
					profileInfo.receivedGiftCount = jp.getIntValue();
					continue;
				}
				// 其它的字段忽略
				jp.skipChildren();
			}
		}
		
		return profileInfo;
	}
	
	public int getAlbumCount() {
		return albumCount;
	}
	public int getFavCount() {
		return favCount;
	}
	public String getId() {
		return id;
	}
	public int getPostCount() {
		return postCount;
	}
	public int getReceivedGiftCount() {
		return receivedGiftCount;
	}
	
	public String getSeperatorText() {
		return seperatorText;
	}
	/**
	 * Replaces the stored user with AuthHelper's current user when their ids match, so the swap
	 * persists for later callers.
	 */
	public UserInfo getUser() {
		if (this.user != null && AuthHelper.getInstance().isCurrentUser(this.user.getId())) {
			this.user = AuthHelper.getInstance().getCurrentUser();
		}
		return user;
	}
	public boolean getWatched() {
		return watched;
	}
	public boolean isSeperator() {
		return seperator;
	}
	public void setAlbumCount(int albumCount) {
		this.albumCount = albumCount;
	}
	public void setFavCount(int favCount) {
		this.favCount = favCount;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setPostCount(int postCount) {
		this.postCount = postCount;
	}
	public void setReceivedGiftCount(int receivedGiftCount) {
		this.receivedGiftCount = receivedGiftCount;
	}

	public void setSeperator(boolean seperator) {
		this.seperator = seperator;
	}

	public void setSeperatorText(String seperatorText) {
		this.seperatorText = seperatorText;
	}

	public void setUser(UserInfo user) {
		this.user = user;
	}

	public void setWatched(boolean watched) {
		this.watched = watched;
	}
	
}
