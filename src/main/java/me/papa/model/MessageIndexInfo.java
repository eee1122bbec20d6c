/*
 * Numeric id and message type string parsed from a Jackson object with the name-then-value loop;
 * JSON null or an empty object yields null.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public class MessageIndexInfo {
	
	private long id;
	private String messageType;
	
	public static MessageIndexInfo fromJsonParser(JsonParser jp) throws IOException {
		MessageIndexInfo holder = null;
		// The parser must be on the object's start token or on null when this is called.
		if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jp.getCurrentName();
				if (fieldName == null) {
					continue;
				}
				
				if (holder == null) {
					holder = new MessageIndexInfo();
				}
				
				if ("id".equals(fieldName)) {
					jp.nextToken();
					// getLongValue needs a numeric token; a quoted value such as "12" makes it
					// throw instead of converting.
					holder.id = jp.getLongValue();
				}
				else if ("messageType".equals(fieldName)) {
					jp.nextToken();
					holder.messageType = jp.getText();		
				}
				else {
					// On the name token skipChildren does nothing; the value comes up next pass
					// under the same name and is skipped whole if it is an object or array.
					jp.skipChildren();
				}
			}
		}
		
		return holder;
	}

	public long getId() {
		return id;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
}
