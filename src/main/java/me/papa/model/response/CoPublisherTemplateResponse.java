/*
 * Reads a JSON response object field by field into the inherited item list, a list of
 * DailyBannerInfo banners and the inherited timestamp and blockAuth values. The field named by
 * arrayName goes to parseList and "stags" goes to parseStags. Every field except the item array,
 * banners and stags is also passed to the extraJsonParser hook and then skipped.
 */
package me.papa.model.response;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;
import java.util.List;

import me.papa.model.CoPublishTemplateInfo;
import me.papa.model.DailyBannerInfo;

public abstract class CoPublisherTemplateResponse extends BaseListResponse<CoPublishTemplateInfo> {
    private List<DailyBannerInfo> banners;

    public List<DailyBannerInfo> getBanners() {
        return banners;
    }

    public void setBanner(List<DailyBannerInfo> banner) {
        this.banners = banner;
    }

    @Override
    public void parse(JsonParser jp, String arrayName) throws IOException {
        // A response that is JSON null leaves every field unchanged. Otherwise this token is taken
        // as the object's opening brace.
        if (jp.nextToken() == JsonToken.VALUE_NULL)
            return;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName != null) {
                // The parser is still on the field name here, so nextToken moves it onto the array
                // before parseList reads it.
                if (arrayName.equals(fieldName) && jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                    jp.nextToken();
                    this.parseList(jp);
                    continue;
                } else if ("banners".equals(fieldName) && jp.nextToken() != JsonToken.VALUE_NULL) {
                    List<DailyBannerInfo> banners = new ArrayList<DailyBannerInfo>();
                    // Each element is read by DailyBannerInfo.fromJsonParser, and null results are
                    // dropped, so the list may be shorter than the JSON array.
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        DailyBannerInfo info = DailyBannerInfo.fromJsonParser(jp);
                        if (info != null) {
                            banners.add(info);
                        }
                    }
                    this.banners = banners;
                    // continue skips the hook and skipChildren because the array has already been
                    // consumed.
                    continue;
                } else if ("stags".equals(fieldName) && jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                    jp.nextToken();
                    parseStags(jp);
                    continue;
                } else if ("timestamp".equals(fieldName)) {
                    jp.nextToken();
                    // Scalar values need no skipping, so the skipChildren call below does nothing
                    // for them.
                    timestamp = jp.getLongValue();
                } else if ("blockAuth".equals(fieldName)) {
                    jp.nextToken();
                    hasBlockAuth = jp.getBooleanValue();
                }

                extraJsonParser(jp, fieldName);
                jp.skipChildren();
            }
        }
    }
}
