package me.papa.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;

import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;

/**
 * A featured tag of the daily list, read from the same "stags" entries as StagInfo: {"tag",
 * "count", "cover"}. The cover is shown as a PNG, large on the detail page and the first row,
 * smaller on the other rows.
 */
public class DailySpankInfo {
    private String tag;
    private int count;
    private MultiImageInfo cover;
    private String bigImageUrl;
    private String dailySpankImageUrl;

    /**
     * Expects the parser on the entry's START_OBJECT or on VALUE_NULL. Returns null for JSON null
     * and for an object with no fields. Unknown fields are skipped.
     */
    public static DailySpankInfo parse(JsonParser jp) throws IOException {
        DailySpankInfo info = null;
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
            return info;
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            if (info == null) {
                info = new DailySpankInfo();
            }
            if ("tag".equals(fieldName)) {
                jp.nextToken();
                info.tag = jp.getText();
            } else if ("count".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.count = jp.getIntValue();
                }
            } else if ("cover".equals(fieldName)) {
                jp.nextToken();
                info.cover = MultiImageInfo.fromJsonParser(jp);
            } else {
                jp.skipChildren();
            }
        }
        return info;
    }

    /**
     * The entries of a cached daily list, a response whose entries stand under "stags". Returns
     * null on any failure.
     */
    public static LooseListResponse<DailySpankInfo> fromCacheFile(File file) {
        BaseListResponse<DailySpankInfo> resp = new BaseListResponse<DailySpankInfo>() {
            @Override
            public DailySpankInfo getModelInfo(JsonParser jp) {
                DailySpankInfo info = null;
                try {
                    info = DailySpankInfo.parse(jp);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return info;
            }
        };
        if (!resp.parseCacheFile(file, "stags")) {
            return null;
        }
        return resp.getLooseListResponse();
    }

    public String getBigImageUrl() {
        if (bigImageUrl == null && cover != null) {
            bigImageUrl = cover.createImageUrlSize(MultiImageInfo.MultImageType.PNG, ImageSize.Image_640);
        }
        return bigImageUrl;
    }

    public int getCount() {
        return count;
    }

    public String getDailySpankImageUrl() {
        if (dailySpankImageUrl == null && cover != null) {
            dailySpankImageUrl = cover.createImageUrlSize(MultiImageInfo.MultImageType.PNG,
                    ImageSize.Image_290);
        }
        return dailySpankImageUrl;
    }

    public String getTag() {
        return tag;
    }
}
