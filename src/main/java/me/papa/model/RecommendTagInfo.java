/*
 * Builds a recommended-tag model from a Jackson token stream, reading tag, postCount, image and a
 * users list. Any other key is skipped, so subscribed and hot have no branch here and stay false
 * after parsing.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 推荐标签model.
 */
public class RecommendTagInfo {
	/** 标签 */
	@Getter
	@Setter
	private String tag;
	/** 图片 */
	@Getter
	@Setter
	private String image;
	/** 是否订阅 */
	@Getter
	@Setter
	private boolean subscribed;
	/** 帖子数量 */
	@Getter
	@Setter
	private int postCount;
	/** 是否是热门 */
	@Getter
	@Setter
	private boolean hot;
	/** 标签相关用户 */
	@Setter
	@Getter
	private List<InternalInfo> users;

	/**
	 * Same contract as the other parsers: it starts on START_OBJECT or VALUE_NULL and ends on
	 * END_OBJECT. It returns null for JSON null or an empty object.
	 */
	static public RecommendTagInfo fromJsonParser(JsonParser jp)
			throws JsonParseException, IOException {
		RecommendTagInfo result = null;

		if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String currentName = jp.getCurrentName();
				if (currentName != null) {
					if (result == null) {
						result = new RecommendTagInfo();
					}
					if ("tag".equals(currentName)) {
						jp.nextToken();
						result.tag = jp.getText();
					} else if ("postCount".equals(currentName)) {
						jp.nextToken();
						// getIntValue requires a numeric token, so a string or null postCount
						// makes it throw out of this method.
						result.postCount = jp.getIntValue();
					} else if ("image".equals(currentName)) {
						jp.nextToken();
						result.image = jp.getText();
					} else if ("users".equals(currentName)) {
						// This moves onto START_ARRAY, and each element start is then parsed by
						// InternalInfo.fromJsonParser; null results are left out.
						jp.nextToken();
						InternalInfo internalInfo = null;
						if (result.users == null) {
							result.users = new ArrayList<InternalInfo>();
						}
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							internalInfo = InternalInfo.fromJsonParser(jp);
							if (internalInfo != null) {
								result.users.add(internalInfo);
							}
						}
					} else {
						// For an unknown key, the next pass reaches its value under the same name,
						// and this call then skips any nested structure.
						jp.skipChildren();
					}
				}
			}
		}
		return result;
	}
}
