package me.papa.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * The name the co-publisher templates and drafts give to a server image; it is a MultiImageInfo.
 */
public class MultImageInfo extends MultiImageInfo {

    private static final long serialVersionUID = 4061226394733104527L;

    public static MultImageInfo fromJsonParser(JsonParser jp) throws IOException {
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
            return null;
        }
        MultImageInfo imageInfo = new MultImageInfo();
        return imageInfo.readFields(jp) ? imageInfo : null;
    }
}
