/*
 * Reads the "olc" count from a response object and skips every other key.
 */
package me.papa.model.response;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public class ChannelOnlineInfoResponse {

	private int olc;

	public int getOlc() {
		return olc;
	}

	public void parse(JsonParser jp) throws IOException {
		jp.nextToken();

		if (jp.getCurrentToken() == JsonToken.VALUE_NULL)
			return;

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			if (name == null) {
				continue;
			}
			// A null value leaves olc at 0 or at its earlier value; nextToken comes first so the
			// test sees the value and not the field name.
			if ("olc".equals(name)) {
				jp.nextToken();
				if (jp.getCurrentToken() != JsonToken.VALUE_NULL)
					olc = jp.getIntValue();
			} else {
				jp.skipChildren();
			}
		}
	}

	public void setOlc(int olc) {
		this.olc = olc;
	}

}
