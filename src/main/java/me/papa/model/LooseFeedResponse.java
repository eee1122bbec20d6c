/*
 * Holds one page of FeedInfo items with a count and the ids of the first and last item, read and
 * written through plain getters and setters.
 */
package me.papa.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import me.papa.service.CustomObjectMapper;

public class LooseFeedResponse {

	private List<FeedInfo> items;
	/**
	 * Set separately from items, so nothing here keeps it equal to the list's size.
	 */
	private int count;
	private String lastId;
	private String firstId;

	public static LooseFeedResponse fromJsonNode(CustomObjectMapper mapper, JsonNode node) {
		return null;
	}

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

}
