/*
 * Parses an answer holding an online count and a list of online entries, reusing
 * BaseListResponse's list walk through an anonymous subclass that is built anew on each parse
 * call.
 */
package me.papa.model.response;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import me.papa.model.ChannelOnlineInfo;

public class ChannelOnlineResponse {
	
	private BaseListResponse<ChannelOnlineInfo> response;
	
	private int count;
	public BaseListResponse<ChannelOnlineInfo> getResponse() {
		return response;
	}
	public int getCount() {
		return count;
	}
	public void parse(JsonParser jp) throws IOException {
		response = new BaseListResponse<ChannelOnlineInfo>() {
			
			@Override
			public ChannelOnlineInfo getModelInfo(JsonParser parser) {
				try {
					return ChannelOnlineInfo.fromJsonParser(parser);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		jp.nextToken();
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
			return;
		}
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			if (name == null) {
				continue;
			}
			// nextToken runs only when the name matches. A null count falls through to
			// skipChildren, which leaves a null value token as it is.
			if ("online_count".equals(name)
					&& jp.nextToken() != JsonToken.VALUE_NULL) {
				count = jp.getIntValue();
				continue;
			}
			if ("online".equals(name)
					&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
				jp.nextToken();
				response.parseList(jp);
				continue;
			}
			jp.skipChildren();
		}
	}
}
