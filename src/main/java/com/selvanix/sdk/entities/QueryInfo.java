package com.selvanix.sdk.entities;

/**
 * Totals of a search: how many songs match the query over all pages.
 */
public class QueryInfo {

	private int resultCount;

	public QueryInfo(int resultCount) {
		this.resultCount = resultCount;
	}

	public int getResultCount() {
		return resultCount;
	}
}
