/*
 * Builds a profile record of a name, a verified flag and a verification reason from a JSON object
 * through fromJsonParser, and keeps the values behind plain accessors.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.Serializable;

public class RenrenInfo implements Serializable {

	private static final long serialVersionUID = -3105760702263741916L;

	private String name;

	private boolean verified;

	private String verifiedReason;

	/**
	 * Must be called with the parser on the object's START_OBJECT or on a null. Returns null for a
	 * null value or an empty object, since the record is created lazily at the first field name;
	 * unknown fields are skipped whole.
	 */
	public static RenrenInfo fromJsonParser(JsonParser jp) throws IOException {
		RenrenInfo item;
		String key;
		item = null;
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
			return item;
		}
		while (jp.nextToken() != JsonToken.END_OBJECT) { 
			key = jp.getCurrentName();
			if (key == null) {
				continue;
			}
			if (item == null) {
				item = new RenrenInfo();
			}
			if ("name".equals(key)) {
				jp.nextToken();
				item.name = jp.getText();
				continue;
			}
			if ("verified".equals(key)) {
				jp.nextToken();
				item.verified = jp.getBooleanValue();
				continue;
			}
			if ("verifiedReason".equals(key)) {
				// A null reason leaves verifiedReason null.
				if (jp.nextToken() != JsonToken.VALUE_NULL) {
					item.verifiedReason = jp.getText();
				}
				continue;
			}
			jp.skipChildren();
		}
		return item;
	}

	public String getName() {
		return name;
	}

	public boolean getVerified() {
		return verified;
	}

	public String getVerifiedReason() {
		return verifiedReason;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public void setVerifiedReason(String verifiedReason) {
		this.verifiedReason = verifiedReason;
	}

}
