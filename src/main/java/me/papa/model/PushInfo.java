/*
 * Models a push message and reads it from a streaming JSON object, handing the nested "aps" and
 * "param" objects to PushAps and PushParam, which read their own fields from the same parser. Only
 * "type", "aps", "param" and "version" are taken from JSON; id, user and the custom-data map are
 * filled only through the setters and putCustomData.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PushInfo implements Serializable {

	private static final long serialVersionUID = 1478453260536238019L;
	private String type;
	private PushAps aps;
	private PushParam param;
	private String user;
	private String id;
	/**
	 * Keyed by custom id; it starts empty, and the JSON reader never adds to it.
	 */
	private Map<String, Object> customData = new HashMap<String, Object>();
	/** Patterns of the app versions the push is meant for, from "version". */
	private ArrayList<String> version;

	public static PushInfo fromJsonParser(JsonParser jsonParser) throws IOException {
		PushInfo result = null;
		JsonToken jsonToken = jsonParser.getCurrentToken();

		if (jsonToken != JsonToken.VALUE_NULL) {
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jsonParser.getCurrentName();

				if (fieldName != null) {
					
					if (result == null) {
						result = new PushInfo();
					}

					if ("type".equals(fieldName)) {
						jsonParser.nextToken();
						result.type = jsonParser.getText();
					}
					else if ("aps".equals(fieldName)) {
						jsonParser.nextToken();
						result.aps=PushAps.fromJsonParser(jsonParser);
					}
					else if ("param".equals(fieldName)) {
						jsonParser.nextToken();						
						result.param= PushParam.fromJsonParser(jsonParser);;
					}
					else if ("version".equals(fieldName)) {
						// A null "version" leaves the list null. Otherwise the token is taken as
						// the array start, and each element's text is added until END_ARRAY, so
						// ["1.*","2.0"] gives two entries and [] gives an empty list.
						if (jsonParser.nextToken() != JsonToken.VALUE_NULL) {
							result.version = new ArrayList<String>();
							while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
								result.version.add(jsonParser.getText());
							}
						}
					}
					else {
						// An unknown field passes here twice. On its name, skipChildren does
						// nothing. On its value, getCurrentName still returns the name, and any
						// nested object or array is skipped whole.
						jsonParser.skipChildren();
					}
				}
			}
		}

		return result;
	}

	public PushAps getAps() {
		return aps;
	}

	public Object getCustomData(String customId) {
		return customData.get(customId);
	}

	/**
	 * The custom data under the name the main screen uses: getCustomData.
	 */
	public Object getExtra(String key) {
		return getCustomData(key);
	}

	public ArrayList<String> getVersion() {
		return version;
	}

	public String getId() {
		return id;
	}

	public PushParam getParam() {
		return param;
	}

	public String getType() {
		return type;
	}

	public String getUser() {
		return user;
	}

	public void putCustomData(String customId, Object customData) {
		this.customData.put(customId, customData);
	}

	public void setAps(PushAps aps) {
		this.aps = aps;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setParam(PushParam param) {
		this.param = param;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
