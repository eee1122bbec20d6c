/*
 * Holds the parsed list of add-text templates plus a ttl value, filled from a live streaming
 * response or from a cached JSON file. loadSerializedList opens the file and calls parseCache,
 * which finds the "response" field and passes it to the base class's list parsing under "tpls".
 * Each list item is built by getModelInfo. The one-argument parse reads only "ttl" from an object
 * and skips every other field.
 */
package me.papa.camera.request;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import me.papa.camera.AddTextCellInfo;
import me.papa.model.response.BaseListResponse;

public class AddTextCellListResponse extends BaseListResponse<AddTextCellInfo> {

	private int ttl;

	public int getTtl() {
		return ttl;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	public void parse(JsonParser jp) throws IOException {
		// Go to response object and loop through it.
		jp.nextToken();
		if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
			String fieldName;
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				fieldName = jp.getCurrentName();
				if (null != fieldName) {
					if ("ttl".equals(fieldName)) {
						if (jp.nextToken() != JsonToken.VALUE_NULL) {
							ttl = jp.getIntValue();
						}
					} else {
						// Any field other than ttl is skipped, including nested objects and
						// arrays, so the loop stays at this object's level and ends on its own
						// END_OBJECT.
						jp.skipChildren();
					}
				}
			}
		}
	}

	public void parseCache(JsonParser jp) throws IOException {
		// Parse next fields
		String fieldName;
		// The hasCurrentToken check also ends the loop at end of input, so a truncated cache file
		// does not loop forever.
		while (jp.nextToken() != JsonToken.END_OBJECT && jp.hasCurrentToken()) {
			fieldName = jp.getCurrentName();
			if (null != fieldName) {
				if ("response".equals(fieldName)) {
					parse(jp, "tpls");
				}
				// Skips whatever remains of the current value so that the next pass starts on a
				// sibling field.
				jp.skipChildren();
			}
		}
	}

	@Override
	public AddTextCellInfo getModelInfo(JsonParser jp) {
		// Returns null when the item cannot be parsed; the exception is only printed.
		AddTextCellInfo userInfo = null;
		try {
			userInfo = AddTextCellInfo.fromJsonParser(jp);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return userInfo;
	}

	/**
	 * Returns null if the file is missing, unreadable or not valid JSON, so callers must
	 * null-check; an empty object gives a response with no templates.
	 */
	public static AddTextCellListResponse loadSerializedList(File f) {
		InputStream inputStream = null;
		BufferedInputStream bis = null;
		try {
			inputStream = new FileInputStream(f);
			bis = new BufferedInputStream(inputStream, 8192);
			// Parse the JSON
			JsonFactory factory = new JsonFactory();
			JsonParser parser = factory.createJsonParser(bis);
			AddTextCellListResponse listResponse = new AddTextCellListResponse();
			listResponse.parseCache(parser);
			parser.close();
			// Return the template list
			return listResponse;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed whether parsing succeeded or failed.
			if (null != bis) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

}
