/*
 * Extends the base list response with an index string, read as text when extraJsonParser is handed
 * the index field; any other field name is ignored here.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParser;

public abstract class RecommendChannelsResponse<T> extends BaseListResponse<T> {

	private String index;

	@Override
	public void extraJsonParser(JsonParser jp, String field_name) throws IOException {
		if ("index".equals(field_name)) {
			jp.nextToken();
			index = jp.getText();
		}
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

}
