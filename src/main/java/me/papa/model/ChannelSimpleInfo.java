/*
 * Reads only the subscribeCount value from a streamed JSON object and skips every other key.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public class ChannelSimpleInfo {
	private int subscrieCount;

	public int getSubscrieCount() {
		return subscrieCount;
	}

	/**
	 * Advances one token itself, so the caller leaves the parser just before the object. A null
	 * object or a null subscribeCount leaves the count at its current value, 0 by default.
	 */
	public void parse(JsonParser jp) throws IOException {
		jp.nextToken();
		if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = jp.getCurrentName();
				if (fieldname != null) {
					if ("subscribeCount".equals(fieldname)
							&& jp.nextToken() != JsonToken.VALUE_NULL) {
						setSubscrieCount(jp.getIntValue());
					} else {
						jp.skipChildren();
					}
				}
			}
		}
	}

	public void setSubscrieCount(int subscrieCount) {
		this.subscrieCount = subscrieCount;
	}
}
