/*
 * Holds a linked account's name, nickname and verification details, read from JSON by a streaming
 * parser that follows the same contract as the other model parsers.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.Serializable;

public class WechatInfo implements Serializable {
	private static final long serialVersionUID = 1142788808560963065L;

	private String nickname;
	private boolean verified;
	private String verifiedReason;
	private String name;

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

	/**
	 * Expects the parser on the object's START_OBJECT. A JSON null or an empty object yields null;
	 * an exception is printed, and the fields read so far are still returned.
	 */
	public static WechatInfo fromJsonParser(JsonParser jp) throws JsonParseException {
		WechatInfo data = null;
		try {
			if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {

				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = jp.getCurrentName();
					if (fieldName == null)
						continue;

					if (data == null)
						data = new WechatInfo();

					if ("nickname".equals(fieldName)) {
						jp.nextToken();
						data.nickname = jp.getText();
					} else if ("verifiedReason".equals(fieldName)) {
						// verifiedReason is left unset when its value is JSON null.
						if (jp.nextToken() != JsonToken.VALUE_NULL) {
							data.verifiedReason = jp.getText();
						}
					} else if ("verified".equals(fieldName)) {
						jp.nextToken();
						// A value that is not true or false makes getBooleanValue throw, which
						// ends parsing through the outer catch.
						data.verified = jp.getBooleanValue();
					} else if ("name".equals(fieldName)) {
						jp.nextToken();
						data.name = jp.getText();
					} else {
						jp.skipChildren();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
}
