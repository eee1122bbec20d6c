/*
 * Parses a response object whose gifts field is a cursor-paged list of GiftInfo into a
 * LooseListResponse. parse creates the holder, finds the gifts object and hands it to
 * parseGiftList. That method collects the list array and copies nextCursorId and hasMore before
 * setting the list.
 */
package me.papa.model.response;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;
import java.util.List;

import me.papa.model.GiftInfo;

public class GiftListResponse {
	private LooseListResponse<GiftInfo> gifts;

	private void parseGiftList(JsonParser jp) throws IOException {
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
			return;
		}

		List<GiftInfo> list = new ArrayList<GiftInfo>();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			if (fieldname != null) {
				if ("list".equals(fieldname)) {
					jp.nextToken(); // START_ARRAY
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						// Whatever fromJsonParser returns is added, null included, since this list
						// has no null check.
						list.add(GiftInfo.fromJsonParser(jp));
					}
				}
				if ("nextCursorId".equals(fieldname)) {
					if (jp.nextToken() != JsonToken.VALUE_NULL) {
						this.gifts.setNextCursorId(jp.getText());
					}
				} else if ("hasMore".equals(fieldname)) {
					jp.nextToken();
					this.gifts.setHasMore(jp.getBooleanValue());
				} else {
					jp.skipChildren();
				}
			}
		}
		this.gifts.setList(list);
	}

	public LooseListResponse<GiftInfo> getGifts() {
		return gifts;
	}

	public void parse(JsonParser jp) throws IOException {
		// The holder is created first, so getGifts is non-null after parse even when the response
		// is null; other fields are skipped.
		gifts = new LooseListResponse<GiftInfo>();

		jp.nextToken();
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
			return;
		}

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			if (fieldname != null) {
				if ("gifts".equals(fieldname)
						&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
					jp.nextToken();
					parseGiftList(jp);
				} else {
					jp.skipChildren();
				}
			}
		}
	}

	public void setGifts(LooseListResponse<GiftInfo> gifts) {
		this.gifts = gifts;
	}
}
