/*
 * Holds the title, message, icon and active flag of a push and reads them from a streaming JSON
 * object field by field, skipping unknown fields with their nested content.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.Serializable;

public class PushParam implements Serializable {

	private static final long serialVersionUID = 7333096689113895943L;
	private String apptitle;
	private String appmsg;
	private String icon;
	private boolean active;

	/**
	 * Returns null for a JSON null or for an object with no fields; fields missing from the JSON
	 * keep their defaults, so active stays false.
	 */
	public static PushParam fromJsonParser(JsonParser jsonParser) throws IOException {
		PushParam result = null;
		JsonToken jsonToken = jsonParser.getCurrentToken();

		if (jsonToken != JsonToken.VALUE_NULL) {
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jsonParser.getCurrentName();

				if (fieldName != null) {

					if (result == null) {
						result = new PushParam();
					}

					if ("apptitle".equals(fieldName)) {
						jsonParser.nextToken();
						result.apptitle = jsonParser.getText();
					} 
					else if ("appmsg".equals(fieldName)) {
						jsonParser.nextToken();
						result.appmsg = jsonParser.getText();
					} 
					else if ("icon".equals(fieldName)) {
						jsonParser.nextToken();
						result.icon = jsonParser.getText();
					} 
					else if ("active".equals(fieldName)) {
						jsonParser.nextToken();
						// getValueAsBoolean converts rather than requiring a boolean: true, a
						// non-zero integer or the text "true" give true, and other values,
						// including null, give false.
						result.active = jsonParser.getValueAsBoolean();
					}
					else {
						jsonParser.skipChildren();
					}
				}
			}
		}

		return result;
	}

	public boolean getActive() {
		return active;
	}

	public String getAppmsg() {
		return appmsg;
	}

	public String getApptitle() {
		return apptitle;
	}

	public String getIcon() {
		return icon;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setAppmsg(String appmsg) {
		this.appmsg = appmsg;
	}

	public void setApptitle(String apptitle) {
		this.apptitle = apptitle;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
