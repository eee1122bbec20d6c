/*
 * Adds reading of a top-level "index" text field to BaseListResponse's list parsing. It stays
 * abstract, so subclasses still supply how model items are built.
 */
package me.papa.model.response;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParser;

public abstract class RecommendChannelsResponse<T> extends BaseListResponse<T> {
	private String index;

	@Override
	public void extraJsonParser(JsonParser jsonParser, String currentName) throws IOException {
		 if ("index".equals(currentName)) {
        	   jsonParser.nextToken();
        	   index = jsonParser.getText();
         }

	}

	public String getIndex() {
		return index;
	}
	
	public void setIndex(String index) {
		this.index = index;
	}
}
