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
	 * Expects the parser on the START_OBJECT of "stags" and reads up to its END_OBJECT. A null
	 * value leaves stags empty but non-null.
	 */
	private void parseStags(JsonParser paramJsonParser)
			throws JsonParseException, IOException {
		if (paramJsonParser.getCurrentToken() == JsonToken.VALUE_NULL)
			return;
		ArrayList<DailySpankInfo> localArrayList = new ArrayList<DailySpankInfo>();
		while (paramJsonParser.nextToken() != JsonToken.END_OBJECT) {
			String str1 = paramJsonParser.getCurrentName();
			if (str1 == null)
				continue;
			if ("list".equals(str1)) {
				if (paramJsonParser.nextToken() == JsonToken.START_ARRAY)
				while (paramJsonParser.nextToken() != JsonToken.END_ARRAY) {
					DailySpankInfo localDailySpankInfo = DailySpankInfo.parse(paramJsonParser);
					if (localDailySpankInfo != null)
						localArrayList.add(localDailySpankInfo);
				}
			}
			// After a "list" array the current token is END_ARRAY, so the skipChildren below does
			// nothing for that field.
			if ("nextCursorId".equals(str1)) {
				if (paramJsonParser.nextToken() != JsonToken.VALUE_NULL)
					this.stags.setNextCursorId(paramJsonParser.getText());
			} else if ("hasMore".equals(str1)) {
				paramJsonParser.nextToken();
				// Expects a boolean token here. getBooleanValue throws for any other type.
				this.stags.setHasMore(paramJsonParser.getBooleanValue());
			} else {
				paramJsonParser.skipChildren();
			}
		}
		this.stags.setList(localArrayList);
	}

	/**
	 * Both lists are created before anything is read, so the getters return non-null even when the
	 * response value is null.
	 */
	public final void parseTagList(JsonParser paramJsonParser)
			throws JsonParseException, IOException {
		this.tags = new LooseListResponse();
		this.stags = new LooseListResponse();
		// Moves from the "response" field name onto its value.
		paramJsonParser.nextToken();
		if (paramJsonParser.getCurrentToken() == JsonToken.VALUE_NULL)
			return;
		while (paramJsonParser.nextToken() != JsonToken.END_OBJECT) {
			String str1 = paramJsonParser.getCurrentName();
			if (str1 == null)
				continue;
			if ("tags".equals(str1)
					&& paramJsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
				paramJsonParser.nextToken();
				if (paramJsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
					ArrayList<TagInfo> localArrayList = new ArrayList<TagInfo>();
					while (paramJsonParser.nextToken() != JsonToken.END_OBJECT) {
						String str2 = paramJsonParser.getCurrentName();
						if (str2 == null)
							continue;
						if ("list".equals(str2)) {
							if (paramJsonParser.nextToken() == JsonToken.START_ARRAY)
							while (paramJsonParser.nextToken() != JsonToken.END_ARRAY) {
								TagInfo localTagInfo = TagInfo.fromJsonParser(paramJsonParser);
								if (localTagInfo != null)
									localArrayList.add(localTagInfo);
							}
						}
						if ("nextCursorId".equals(str2)) {
							if (paramJsonParser.nextToken() != JsonToken.VALUE_NULL)
								this.tags.setNextCursorId(paramJsonParser.getText());
						} else if ("hasMore".equals(str2)) {
							paramJsonParser.nextToken();
							this.tags.setHasMore(paramJsonParser.getBooleanValue());
						} else {
							paramJsonParser.skipChildren();
						}
					}
					this.tags.setList(localArrayList);
				}
				continue;
			}
			if ("stags".equals(str1)
					&& paramJsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
				paramJsonParser.nextToken();
				parseStags(paramJsonParser);
				continue;
			}
			// Skips the whole value of an unknown field so the loop stays at this object's level.
			paramJsonParser.skipChildren();
		}
	}

	/**
	 * Reads top-level fields and hands only "response" to parseTagList.
	 */
	public final void parseResponse(JsonParser paramJsonParser)
			throws JsonParseException, IOException {
		while (paramJsonParser.nextToken() != JsonToken.END_OBJECT) {
			String str = paramJsonParser.getCurrentName();
			if (str != null && "response".equals(str))
				parseTagList(paramJsonParser);
			else if (str != null)
				paramJsonParser.skipChildren();
		}
	}

	public LooseListResponse getStags() {
		return this.stags;
	}

	public LooseListResponse getTags() {
		return this.tags;
	}

	public void setStags(LooseListResponse paramLooseListResponse) {
		this.stags = paramLooseListResponse;
	}

	public void setTags(LooseListResponse paramLooseListResponse) {
		this.tags = paramLooseListResponse;
	}
}
