/*
 * Holds a user's name, verified flag and verification reason, read by hand from a streaming
 * Jackson parser in fromJsonParser rather than by data binding; the getters and setters only store
 * and return those three values. The class is Serializable with a fixed serialVersionUID.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.Serializable;

public class WeiboInfo implements Serializable {

	private static final long serialVersionUID = -3105760702263741916L;

	/**
	 * Expects the parser to sit on the value's current token. A JSON null returns null without
	 * advancing, and so does an object with no named tokens, because the instance is made only
	 * when the first name is seen.
	 */
	public static WeiboInfo fromJsonParser(JsonParser jp)
			throws IOException {
		WeiboInfo weiboInfo = null;
		if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
			String curName = null;
			// An unknown field reaches the else branch twice. On the name token, skipChildren does
			// nothing. On the value token, a nested object or array is skipped to its end, so its
			// END_OBJECT cannot end this loop.
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				curName = jp.getCurrentName();
				if (curName == null) {
					continue;
				}
				if (weiboInfo == null) {
					weiboInfo = new WeiboInfo();
				}
				if ("name".equals(curName)) {
					jp.nextToken();
					weiboInfo.name = jp.getText();
				} else if ("verified".equals(curName)) {					
					jp.nextToken();
					weiboInfo.verified = jp.getBooleanValue();
				} else if ("verifiedReason".equals(curName)) {
					// A null reason leaves the field null, and continue goes straight to the
					// loop's next token.
					if (jp.nextToken() == JsonToken.VALUE_NULL) 
						continue;
					weiboInfo.verifiedReason = jp.getText();
				} else {
					jp.skipChildren();
				}
			}

		}
		return weiboInfo;
	}

	private String name;
	private boolean verified;
	private String verifiedReason;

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
