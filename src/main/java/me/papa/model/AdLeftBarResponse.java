/*
 * Reads the body of a left-bar ad response into a ttl number and two paged lists: ads, whose
 * elements come from AdLeftBarItemInfo.parse, and stags, whose elements come from
 * DailySpankInfo.parse. parse must be called with the parser on the FIELD_NAME that holds this
 * body. It creates both LooseListResponse holders first and then dispatches on each field name
 * until the body's END_OBJECT. parseStags writes into the stags holder, so it only works after
 * parse has assigned it. Both lists record non-null elements, nextCursorId and hasMore the same
 * way.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;
import java.util.List;
import me.papa.model.response.LooseListResponse;

public class AdLeftBarResponse {
    private int ttl;
    private LooseListResponse ads;
    private LooseListResponse stags;

    /**
     * Expects the parser on the stags value. A JSON null returns before setList is called, leaving
     * the holder's list unset; otherwise it reads to the object's END_OBJECT and always sets the
     * list, which stays empty when no "list" field appears.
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
                    // After the step onto START_ARRAY, each pass lands on one element and the
                    // element parser consumes it. The loop ends on END_ARRAY, which then falls
                    // through the name checks below and reaches skipChildren, a no-op on that
                    // token.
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

        // Fresh holders are created before the null check, so getAds and getStags return non-null
        // after parse even when the body is JSON null, and holders from an earlier parse are
        // replaced.
        this.ads = new LooseListResponse();
        this.stags = new LooseListResponse();

        jsonParser.nextToken(); // step from the field name onto its value

        if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL) {
            return;
        }

        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            if (fieldName != null) {
                if ("ttl".equals(fieldName)) {
                    // A null ttl leaves the earlier value in place, 0 on a new instance.
                    if (jsonParser.nextToken() != JsonToken.VALUE_NULL) {
                        this.ttl = jsonParser.getIntValue();
                    }
                    continue;
                }

                if ("ads".equals(fieldName)) {
                    if (jsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                        jsonParser.nextToken();

                        // A null ads value leaves the holder's list unset. Example:
                        // {"list":[{"id":1},null],"hasMore":true} yields one item, because the
                        // null element parses to null and is dropped, plus hasMore true and no
                        // cursor.
                        if (jsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                            List<AdLeftBarItemInfo> adInfos = new ArrayList<AdLeftBarItemInfo>();

                            AdLeftBarItemInfo adInfo;
                            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                                fieldName = jsonParser.getCurrentName();
                                if (fieldName != null) {
                                    if ("list".equals(fieldName)) {
                                        jsonParser.nextToken();
                                        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                                            adInfo = AdLeftBarItemInfo.parse(jsonParser);
                                            if (adInfo != null) {
                                                adInfos.add(adInfo);
                                            }
                                        }
                                    }
                                    if ("nextCursorId".equals(fieldName)) {
                                        if (jsonParser.nextToken() != JsonToken.VALUE_NULL) {
                                            ads.setNextCursorId(jsonParser.getText());
                                        }
                                        continue;
                                    }
                                    if ("hasMore".equals(fieldName)) {
                                        jsonParser.nextToken();
                                        ads.setHasMore(jsonParser.getBooleanValue());
                                        continue;
                                    }
                                    jsonParser.skipChildren();
                                }
                            }

                            ads.setList(adInfos);
                        }
                    }
                    continue;
                }

                // Steps onto the stags value and lets parseStags handle both a null and an object.
                if ("stags".equals(fieldName)) {
                    if (jsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                        jsonParser.nextToken();
                        parseStags(jsonParser);
                    }
                    continue;
                }

                jsonParser.skipChildren();
            }
        }
    }

    public LooseListResponse getAds() {
        return ads;
    }

    public LooseListResponse getStags() {
        return stags;
    }

    public int getTtl() {
        return ttl;
    }

    public void setAds(LooseListResponse ads) {
        this.ads = ads;
    }

    public void setStags(LooseListResponse stags) {
        this.stags = stags;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

}
