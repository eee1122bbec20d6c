/*
 * Parses a search suggestion object, keeping only its "text" field and skipping all other keys.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import lombok.Getter;
import lombok.Setter;

/**
 * 搜索建议.
 */
public class SearchSuggestInfo {
	@Setter
	@Getter
	private String text;

	/**
	 * Returns null for JSON null or an empty object, and stops on END_OBJECT.
	 */
	static public SearchSuggestInfo fromJsonParser(JsonParser jp) throws IOException {
		SearchSuggestInfo result = null;

		if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String currentName = jp.getCurrentName();

				if (currentName != null) {
					if (result == null) {
						result = new SearchSuggestInfo();
					}

					if ("text".equals(currentName)) {
						// A null text value leaves text as null rather than storing a string.
						if (jp.nextToken() != JsonToken.VALUE_NULL) {
							result.text = jp.getText();
						}
					} else {
						jp.skipChildren();
					}
				}
			}
		}
		return result;
	}

}
