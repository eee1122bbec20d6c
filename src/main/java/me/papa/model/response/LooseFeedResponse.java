/*
 * Holds one page of feed items together with the first and last item ids and a count. Its getters
 * and setters read and write the four fields with no checking, and it does no JSON parsing of its
 * own.
 */
package me.papa.model.response;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import me.papa.model.FeedInfo;
import me.papa.service.CustomObjectMapper;

public class LooseFeedResponse {
	private List<FeedInfo> items;
	
	private String firstId;
	
	private String lastId;
	
	private int count;

	public int getCount() {
		return count;
	}

	public String getFirstId() {
		return firstId;
	}

	public List<FeedInfo> getItems() {
		return items;
	}

	public String getLastId() {
		return lastId;
	}
	

	public void setCount(int count) {
		this.count = count;
	}

	public void setFirstId(String firstId) {
		this.firstId = firstId;
	}
	

	public void setItems(List<FeedInfo> items) {
		this.items = items;
	}
	

	public void setLastId(String lastId) {
		this.lastId = lastId;
	}

	public static LooseFeedResponse fromJsonNode(CustomObjectMapper mapper, JsonNode node) {
		return null;
	}
}
