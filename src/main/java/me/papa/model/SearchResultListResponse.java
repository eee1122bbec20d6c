/*
 * Extends the base list response with a total hit count, read as an int when extraJsonParser is
 * handed the totalHits field; other field names are ignored here.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParser;

public abstract class SearchResultListResponse<T> extends BaseListResponse<T> {

	private int totalHits;
	
	@Override
	public void extraJsonParser(JsonParser jp, String field_name) throws IOException {
		if ("totalHits".equals(field_name)) {
			jp.nextToken();
			totalHits = jp.getIntValue();
		}
	}

	public int getTotalHits() {
		return totalHits;
	}

	public void setTotalHits(int totalHits) {
		this.totalHits = totalHits;
	}
	
}
