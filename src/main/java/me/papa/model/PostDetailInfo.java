/*
 * Reads a post-detail JSON object with the Jackson streaming parser into a post, a gift count and
 * a paged list of stags. parse is the entry point: it creates a fresh stags response, hands the
 * "post" value to PostInfo.fromJsonParser, and hands the "stags" value to parseStags. parseStags
 * fills that same response and puts each stag into StagStore as it is read. Any other field is
 * skipped.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;

import me.papa.model.response.LooseListResponse;
import me.papa.store.StagStore;

public class PostDetailInfo {

	private PostInfo post;
	private int giftCount;
	
	private LooseListResponse<StagInfo> stags;
	
	/**
	 * Needs stags to exist already, which parse ensures by creating it first. On a null value it
	 * returns at once, and the response keeps no list. A stag that parses to null is neither
	 * cached nor listed.
	 */
	private void parseStags(JsonParser jp) throws IOException {
		if (JsonToken.VALUE_NULL == jp.getCurrentToken()) {
			return;
		}
		
		ArrayList<StagInfo> stagList = new ArrayList<StagInfo>();
		
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			if (fieldname != null) {
				if ("list".equals(fieldname)) {
					// pointer to START_ARRAY
					jp.nextToken();
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						StagInfo stagInfo = StagInfo.fromJsonParser(jp);
						if (stagInfo != null) {
							// 缓存stag列表
							StagStore.getInstance().put(stagInfo);
							stagList.add(stagInfo);
						}
					}
				}
				if ("nextCursorId".equals(fieldname)) {
					JsonToken jToken = jp.nextToken();
					if (jToken != JsonToken.VALUE_NULL) {
						stags.setNextCursorId(jp.getText());
					}
					continue;
				}
				if ("hasMore".equals(fieldname)) {
					jp.nextToken();
					stags.setHasMore(jp.getBooleanValue());
					continue;
				}
				jp.skipChildren();
			}
		}
		
		// Set even when "list" was absent, so the response then holds an empty list rather than
		// none.
		stags.setList(stagList);
	}

	
	public int getGiftCount() {
		return giftCount;
	}
	
	public PostInfo getPost() {
		return post;
	}
	public LooseListResponse<StagInfo> getStags() {
		return stags;
	}
	
	/**
	 * Expects the parser positioned just before the detail value. A null value leaves post and
	 * giftCount as they were, but stags is still replaced by a new, empty response.
	 */
	public void parse(JsonParser jp) throws IOException {
		stags = new LooseListResponse<StagInfo>();
		
		jp.nextToken();
		
		if (JsonToken.VALUE_NULL != jp.getCurrentToken()) {
			// Remains on the '{'
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = jp.getCurrentName();
				if (fieldname != null) {
					if ("post".equals(fieldname)) {
						// pointer to START_OBJECT
						jp.nextToken(); 
						post = PostInfo.fromJsonParser(jp);
						continue;
					}
					
					if ("giftCount".equals(fieldname)) {
						jp.nextToken();
						giftCount = jp.getIntValue();
						continue;
					}
					
					if ("stags".equals(fieldname) && JsonToken.VALUE_NULL != jp.getCurrentToken()) {
						jp.nextToken();
						parseStags(jp);
						continue;
					}
					
					jp.skipChildren();
				}
			}
		}
	}

	public void setGiftCount(int giftCount) {
		this.giftCount = giftCount;
	}
	
	public void setPost(PostInfo post) {
		this.post = post;
	}
	
	public void setStags(LooseListResponse<StagInfo> stags) {
		this.stags = stags;
	}
	
}
