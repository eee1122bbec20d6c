/*
 * Reads two user settings from JSON with snake_case keys, "private_message_setting" as an int and
 * "post_tagged" as a boolean. Its accessors are named after those keys.
 */
package me.papa.model;

import java.io.IOException;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.Serializable;

public class UserConfigInfo implements Serializable {

	private static final long serialVersionUID = 1958878221866471313L;
	private int privateMessageSetting;
	private boolean postTagged;

	/**
	 * The parser must sit on START_OBJECT or VALUE_NULL. The result is null for a JSON null, or
	 * for an object with no fields.
	 */
	public static UserConfigInfo fromJsonParser(JsonParser jp)
			throws IOException {
		UserConfigInfo ret = null;
		if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jp.getCurrentName();
				if (!TextUtils.isEmpty(fieldName)) {
					if (ret == null) {
						ret = new UserConfigInfo();
					}
				}
				// Values are read with getIntValue and getBooleanValue, so these keys must hold a
				// number and a boolean.
				if ("private_message_setting".equals(fieldName)) {
					jp.nextToken();
					ret.privateMessageSetting = jp.getIntValue();
				} else if ("post_tagged".equals(fieldName)) {
					jp.nextToken();
					ret.postTagged = jp.getBooleanValue();
				} else {
					jp.skipChildren();
				}
			}
		}
		return ret;
	}

	public boolean getPost_tagged() {
		return postTagged;
	}

	public int getPrivate_message_setting() {
		return privateMessageSetting;
	}

	public void setPost_tagged(boolean postTagged) {
		this.postTagged = postTagged;
	}

	public void setPrivate_message_setting(int privateMessageSetting) {
		this.privateMessageSetting = privateMessageSetting;
	}
}
