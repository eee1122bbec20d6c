/*
 * Medal name and image URL read from a Jackson stream by a hand-written loop that returns null for
 * a JSON null or an object with no fields.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public class MedalInfo {
	
	private String name;
	private String url;
	
	public static MedalInfo fromJsonParser(JsonParser jp) throws IOException {
		MedalInfo holder = null;
		// The parser must sit on the object's start token or on null; the loop consumes tokens
		// through the matching END_OBJECT.
		if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jp.getCurrentName();
				if (fieldName == null) {
					continue;
				}
				
				if (holder == null) {
					holder = new MedalInfo();
				}
				
				if ("name".equals(fieldName)) {
					jp.nextToken();
					holder.name = jp.getText();
				}
				else if ("url".equals(fieldName)) {
					jp.nextToken();
					holder.url = jp.getText();		
				}
				else {
					// Unknown fields take two passes: on the name token skipChildren does nothing,
					// and next pass the value token, reporting the same name, is skipped whole if
					// it is an object or array.
					jp.skipChildren();
				}
			}
		}
		
		return holder;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
