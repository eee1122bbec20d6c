/*
 * Reads a JSON reply with a streaming Jackson parser. parseResponse scans the enclosing object for
 * "response", and parseTagList walks that object, filling tags from a "tags" object and stags from
 * a "stags" object through parseStags. Both nested objects have the same shape: a "list" array of
 * entries, a "nextCursorId" string and a "hasMore" boolean, and any other field is skipped.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import me.papa.model.response.LooseListResponse;

/**
 * Parses the "response" object into two paged lists, "tags" and "stags". Both are replaced on
 * every parseTagList call. As a ListResponse it also carries one page of hot topics.
 */
public abstract class TagListResponse extends ListResponse {
	private LooseListResponse tags;
	private LooseListResponse stags;

	/**
	 * Expects the parser to sit on the stags value. A JSON null returns at once and leaves stags
	 * as the empty object parseTagList created, with no list.
	 */
	private void parseStags(JsonParser jp)
			throws JsonParseException, IOException {
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL)
			return;
		ArrayList<DailySpankInfo> stagList = new ArrayList<DailySpankInfo>();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			if (fieldName == null)
				continue;
			if ("list".equals(fieldName)) {
				if (jp.nextToken() == JsonToken.START_ARRAY)
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					DailySpankInfo dailySpankInfo = DailySpankInfo.parse(jp);
					// Entries the parser returns as null are dropped, so the list can be shorter
					// than the array.
					if (dailySpankInfo != null)
						stagList.add(dailySpankInfo);
				}
			}
			// After a consumed list the parser sits on END_ARRAY, so the else branch below reaches
			// skipChildren, which does nothing on a closing token. A list value that is not an
			// array is skipped there instead.
			if ("nextCursorId".equals(fieldName)) {
				if (jp.nextToken() != JsonToken.VALUE_NULL)
					this.stags.setNextCursorId(jp.getText());
			} else if ("hasMore".equals(fieldName)) {
				jp.nextToken();
				// getBooleanValue throws if the value is not true or false.
				this.stags.setHasMore(jp.getBooleanValue());
			} else {
				jp.skipChildren();
			}
		}
		this.stags.setList(stagList);
	}

	public final void parseTagList(JsonParser jp)
			throws JsonParseException, IOException {
		this.tags = new LooseListResponse();
		this.stags = new LooseListResponse();
		// Moves from the "response" field name to its value. A null value leaves both lists as
		// fresh, empty objects.
		jp.nextToken();
		if (jp.getCurrentToken() == JsonToken.VALUE_NULL)
			return;
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			if (fieldName == null)
				continue;
			if ("tags".equals(fieldName)
					&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
				jp.nextToken();
				// Example: {"tags":null,"stags":{"hasMore":false}} leaves tags with no list, sets
				// stags' hasMore to false and gives stags an empty list.
				if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
					ArrayList<TagInfo> tagList = new ArrayList<TagInfo>();
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						String tagsFieldName = jp.getCurrentName();
						if (tagsFieldName == null)
							continue;
						if ("list".equals(tagsFieldName)) {
							if (jp.nextToken() == JsonToken.START_ARRAY)
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								TagInfo tagInfo = TagInfo.fromJsonParser(jp);
								if (tagInfo != null)
									tagList.add(tagInfo);
							}
						}
						if ("nextCursorId".equals(tagsFieldName)) {
							if (jp.nextToken() != JsonToken.VALUE_NULL)
								this.tags.setNextCursorId(jp.getText());
						} else if ("hasMore".equals(tagsFieldName)) {
							jp.nextToken();
							this.tags.setHasMore(jp.getBooleanValue());
						} else {
							jp.skipChildren();
						}
					}
					this.tags.setList(tagList);
				}
				continue;
			}
			if ("stags".equals(fieldName)
					&& jp.getCurrentToken() != JsonToken.VALUE_NULL) {
				jp.nextToken();
				parseStags(jp);
				continue;
			}
			// On a field name this does nothing. The value comes next under the same current name,
			// and a container value is skipped whole at that point.
			jp.skipChildren();
		}
	}

	public final void parseResponse(JsonParser jp)
			throws JsonParseException, IOException {
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			if (fieldName != null && "response".equals(fieldName))
				parseTagList(jp);
			else if (fieldName != null)
				jp.skipChildren();
		}
	}

	/**
	 * Both getters return null until parseTagList or a setter has run.
	 */
	public LooseListResponse getStags() {
		return this.stags;
	}

	public LooseListResponse getTags() {
		return this.tags;
	}

	public void setStags(LooseListResponse stags) {
		this.stags = stags;
	}

	public void setTags(LooseListResponse tags) {
		this.tags = tags;
	}
}
