/*
 * Reads a paged list of gifts from a JSON response with Jackson's streaming parser: parse finds
 * the "gifts" object and parseGifts fills a LooseListResponse with its items, next cursor and
 * hasMore flag.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;
import java.util.List;

public class GiftListResponse {
	private LooseListResponse<GiftInfo> gifts;

	/**
	 * The parser must be on the gifts value; a null sets nothing, otherwise fields are read up to
	 * the object's END_OBJECT.
	 */
	private void parseGifts(JsonParser parser) throws IOException {
		if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
			List<GiftInfo> list = new ArrayList<GiftInfo>();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = parser.getCurrentName();
				if (fieldName == null) {
					continue;
				}
				if ("list".equals(fieldName)) {
					parser.nextToken();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						GiftInfo giftInfo = GiftInfo.fromJsonParser(parser);
						list.add(giftInfo);
					}
				}
				if ("nextCursorId".equals(fieldName)) {
					if (parser.nextToken() != JsonToken.VALUE_NULL)
						this.gifts.setNextCursorId(parser.getText());
				} else if ("hasMore".equals(fieldName)) {
					parser.nextToken();
					this.gifts.setHasMore(parser.getBooleanValue());
				} else {
					parser.skipChildren();
				}
			}
			this.gifts.setList(list);
		}
	}

	public LooseListResponse<GiftInfo> getGifts() {
		return this.gifts;
	}

	public void parse(JsonParser parser) throws IOException {
		// Replaced on every call; the parser must sit just before the response value, which the
		// next line advances onto.
		this.gifts = new LooseListResponse<GiftInfo>();
		parser.nextToken();
		if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = parser.getCurrentName();
				if (fieldName == null) {
					continue;
				}
				if ("gifts".equals(fieldName)
						&& (parser.getCurrentToken() != JsonToken.VALUE_NULL)) {
					parser.nextToken();
					parseGifts(parser);
				} else {
					parser.skipChildren();
				}
			}
		}
	}

	public void setGifts(
			LooseListResponse<GiftInfo> gifts) {
		this.gifts = gifts;
	}
}
