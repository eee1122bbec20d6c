/*
 * Adds reading of a top-level "totalHits" integer to BaseListResponse's list parsing, for search
 * results. When the field is absent, totalHits stays 0.
 */
package me.papa.model.response;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParser;

public abstract class SearchResultListResponse<T> extends BaseListResponse<T> {
	private int totalHits;
	
	@Override
	public void extraJsonParser(JsonParser jsonParser, String currentName) throws IOException {
		
         if ("totalHits".equals(currentName)) {
       	           jsonParser.nextToken();
     		       totalHits = jsonParser.getIntValue();
         }

	}

	public int getTotalHits() {
		return totalHits;
	}

	public void setTotalHits(int totalHits) {
		this.totalHits = totalHits;
	}

	
}
