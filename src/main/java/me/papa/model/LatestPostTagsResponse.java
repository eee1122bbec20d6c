/*
 * Reads a response body into two paged lists: tags, whose elements come from
 * FeedInfo.fromJsonParser, and stags, whose elements come from DailySpankInfo.parse. parse must
 * start with the parser on the FIELD_NAME that holds the body. It recreates both LooseListResponse
 * holders and then dispatches on each field name until the body's END_OBJECT. parseStags writes
 * into the stags holder, so it depends on parse having assigned it first. Each list keeps its
 * non-null elements, a nextCursorId unless that value is JSON null, and hasMore.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;
import java.util.List;
import me.papa.model.response.LooseListResponse;

public class LatestPostTagsResponse {
    private LooseListResponse tags;
    private LooseListResponse stags;

    /**
     * Expects the parser on the stags value. A JSON null returns with the list unset, while any
     * object sets a list even if no "list" field was present, leaving it empty.
     */
    private void parseStags(JsonParser jsonParser) throws IOException {
        if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL) {
            return;
        }

        List<DailySpankInfo> spankInfos = new ArrayList<DailySpankInfo>();

        DailySpankInfo spankInfo;
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            if (fieldName != null) {
                if ("list".equals(fieldName)) {
                    jsonParser.nextToken();
                    while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                        spankInfo = DailySpankInfo.parse(jsonParser);
                        if (spankInfo != null) {
                            spankInfos.add(spankInfo);
                        }
                    }
                }
                if ("nextCursorId".equals(fieldName)) {
                    if (jsonParser.nextToken() != JsonToken.VALUE_NULL) {
                        stags.setNextCursorId(jsonParser.getText());
                    }
                    continue;
                }
                if ("hasMore".equals(fieldName)) {
                    jsonParser.nextToken();
                    stags.setHasMore(jsonParser.getBooleanValue());
                    continue;
                }

                jsonParser.skipChildren();
            }
        }

        stags.setList(spankInfos);
    }

    public final void parse(JsonParser jsonParser) throws IOException {

        this.tags = new LooseListResponse();
        this.stags = new LooseListResponse();

        // Nothing before this step checks the token, so a caller that had already moved onto the
        // value would make this step land inside the object instead.
        jsonParser.nextToken(); // step from the field name onto its value

        if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL) {
            return;
        }

        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            if (fieldName != null) {
                if ("tags".equals(fieldName)) {
                    if (jsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                        jsonParser.nextToken();

                        // A JSON null for tags leaves its list unset. Example:
                        // {"list":[a,b],"nextCursorId":"c9","hasMore":false} stores both FeedInfo
                        // entries if each parses to non-null, along with cursor "c9" and hasMore
                        // false.
                        if (jsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                            List<FeedInfo> feedInfos = new ArrayList<FeedInfo>();

                            FeedInfo feedInfo;
                            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                                fieldName = jsonParser.getCurrentName();
                                if (fieldName != null) {
                                    if ("list".equals(fieldName)) {
                                        jsonParser.nextToken();
                                        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                                            feedInfo = FeedInfo.fromJsonParser(jsonParser);
                                            if (feedInfo != null) {
                                                feedInfos.add(feedInfo);
                                            }
                                        }
                                    }
                                    // A null cursor is stepped over, and the holder keeps whatever
                                    // cursor it had, which is none on a fresh holder.
                                    if ("nextCursorId".equals(fieldName)) {
                                        if (jsonParser.nextToken() != JsonToken.VALUE_NULL) {
                                            tags.setNextCursorId(jsonParser.getText());
                                        }
                                        continue;
                                    }
                                    if ("hasMore".equals(fieldName)) {
                                        jsonParser.nextToken();
                                        tags.setHasMore(jsonParser.getBooleanValue());
                                        continue;
                                    }
                                    // For unknown fields inside tags, the FIELD_NAME pass is a
                                    // no-op; a nested value is skipped on the next pass, where the
                                    // value token still reports the same name.
                                    jsonParser.skipChildren();
                                }
                            }

                            tags.setList(feedInfos);
                        }
                    }
                    continue;
                }

                if ("stags".equals(fieldName)) {
                    if (jsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                        jsonParser.nextToken();
                        parseStags(jsonParser);
                    }
                    continue;
                }

                // Unknown body fields are skipped in the same two passes.
                jsonParser.skipChildren();
            }
        }
    }

    public LooseListResponse getStags() {
        return stags;
    }

    public LooseListResponse getTags() {
        return tags;
    }

    public void setStags(LooseListResponse stags) {
        this.stags = stags;
    }

    public void setTags(LooseListResponse tags) {
        this.tags = tags;
    }

}
