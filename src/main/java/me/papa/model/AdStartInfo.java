package me.papa.model;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * The start-screen ad as stored in the preferences: {"image", "statistics"}, the url of the ad
 * image and the statistics string logged when it is shown.
 */
public class AdStartInfo {
    private String image;
    private String statistics;

    /**
     * Reads the stored ad JSON. Returns null for an empty string, an object with no fields or
     * JSON that cannot be read.
     */
    public static AdStartInfo serializedData(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            JsonParser jp = new JsonFactory().createJsonParser(content);
            AdStartInfo info = null;
            if (jp.nextToken() == JsonToken.START_OBJECT) {
                info = fromJsonParser(jp);
            }
            jp.close();
            return info;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Expects the parser on the ad's START_OBJECT or on VALUE_NULL. Returns null for JSON null
     * and for an object with no fields. Unknown fields are skipped.
     */
    public static AdStartInfo fromJsonParser(JsonParser jp) throws IOException {
        AdStartInfo info = null;
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
            return info;
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            if (info == null) {
                info = new AdStartInfo();
            }
            if ("image".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.image = jp.getText();
                }
            } else if ("statistics".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.statistics = jp.getText();
                }
            } else {
                jp.skipChildren();
            }
        }
        return info;
    }

    public String getImage() {
        return image;
    }

    public String getStatistics() {
        return statistics;
    }
}
