package me.papa.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * The newest notice shown above the timeline: {"type", "icon", "content"}. type takes the values
 * of MessageInfo.MessageType; icon is an image url.
 */
public class LatestMessage {
    private String type;
    private String icon;
    private String content;

    /**
     * Expects the parser on the message's START_OBJECT or on VALUE_NULL. Returns null for JSON
     * null and for an object with no fields. Unknown fields are skipped.
     */
    public static LatestMessage fromJsonParser(JsonParser jp) throws IOException {
        LatestMessage message = null;
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
            return message;
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            if (message == null) {
                message = new LatestMessage();
            }
            if ("type".equals(fieldName)) {
                jp.nextToken();
                message.type = jp.getText();
            } else if ("icon".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    message.icon = jp.getText();
                }
            } else if ("content".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    message.content = jp.getText();
                }
            } else {
                jp.skipChildren();
            }
        }
        return message;
    }

    public String getContent() {
        return content;
    }

    public String getIcon() {
        return icon;
    }

    public String getType() {
        return type;
    }
}
