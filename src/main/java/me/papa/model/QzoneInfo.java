/*
 * Builds a profile record holding a nickname, a name, a verified flag and its reason from a JSON
 * object through fromJsonParser, and stores the values behind plain accessors.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.Serializable;

public class QzoneInfo implements Serializable {

	private static final long serialVersionUID = -3060321330210852394L;
	
	private String nickname;
	
	private boolean verified;
	
	private String verifiedReason;
	
	private String name;
	
	/**
	 * The parser must sit on the object's START_OBJECT or on a null. A null value, or an object
	 * with no fields, returns null, because the record is only created when the first field name
	 * is read.
	 */
	public static QzoneInfo fromJsonParser(JsonParser jp) throws IOException {
		String key;
		QzoneInfo item = null;
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
			return item;
		}
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			key = jp.getCurrentName();
			if (key == null) {
				continue;
			}
			if (item == null) {
				item = new QzoneInfo();
			}
			if ("nickname".equals(key)) {
				jp.nextToken();
				item.nickname = jp.getText();
				continue;
			}
			if ("verifiedReason".equals(key)) {
				// A null verifiedReason leaves the field null instead of reading its text.
				if (jp.nextToken() != JsonToken.VALUE_NULL) {
					item.verifiedReason = jp.getText();
				}
				continue;
			}
			if ("verified".equals(key)) {
				// getBooleanValue needs a true or false token here.
				jp.nextToken();
				item.verified = jp.getBooleanValue();
				continue;
			}
			if ("name".equals(key)) {
				jp.nextToken();
				item.name = jp.getText();
				continue;
			}
			// Unknown fields are skipped, including any nested object or array.
			jp.skipChildren();
		}
		return item;
	}

	public String getName() {
		return name;
	}

	public String getNickname() {
		return nickname;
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

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public void setVerifiedReason(String verifiedReason) {
		this.verifiedReason = verifiedReason;
	}
	
	
}
