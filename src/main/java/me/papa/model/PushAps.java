/*
 * Holds the alert text of a push notification and reads it from a streaming JSON object, taking
 * only the "alert" field and skipping every other field with its nested content.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.Serializable;

public class PushAps implements Serializable {

	private static final long serialVersionUID = 3962576227235027127L;
	private String alert;

	/**
	 * A JSON null returns null without moving the parser; an empty object also returns null,
	 * because the instance is made only on the first field name.
	 */
	public static PushAps fromJsonParser(JsonParser jsonParser) throws IOException {
		PushAps result = null;
		JsonToken jsonToken = jsonParser.getCurrentToken();

		if (jsonToken != JsonToken.VALUE_NULL) {
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jsonParser.getCurrentName();

				if (fieldName != null) {
					
					if (result == null) {
						result = new PushAps();
					}

					if ("alert".equals(fieldName)) {
                        jsonParser.nextToken();
                        result.alert = jsonParser.getText();
                    }
					else {
                        jsonParser.skipChildren();
                    }
				}
			}
		}

		return result;
	}

	public String getAlert() {
		return alert;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}
}
