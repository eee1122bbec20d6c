/*
 * Reads a channel name and a summaryAllowed flag from a JSON object and holds them behind plain
 * accessors.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public class ChannelAuthorityInfo {

    private String name;
    private boolean summaryAllowed;

    /**
     * Expects the parser on the object's START_OBJECT, or on a null value, for which it returns
     * null. An object with no fields also yields null, because the instance is only created on the
     * first named token.
     */
    public static ChannelAuthorityInfo fromJsonParser(JsonParser parser) throws IOException {
        ChannelAuthorityInfo info = null;
        if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
            while (parser.nextToken() != JsonToken.END_OBJECT) {

                final String fieldName = parser.getCurrentName();
                if (fieldName == null)
                    continue;

                if (info == null) {
                    info = new ChannelAuthorityInfo();
                }

                if ("name".equals(fieldName)) {
                    // A JSON null leaves name null and summaryAllowed false, their default values.
                    if (parser.nextToken() != JsonToken.VALUE_NULL) {
                        info.name = parser.getText();
                    }

                } else if ("summaryAllowed".equals(fieldName)) {
                    if (parser.nextToken() != JsonToken.VALUE_NULL) {
                        info.summaryAllowed = parser.getBooleanValue();
                    }
                } else {
                    // Unknown keys are skipped, nested structures included.
                    parser.skipChildren();
                }
            }
        }
        return info;
    }

    public String getName() {

        return name;
    }

    public boolean isSummaryAllowed() {

        return summaryAllowed;
    }

    public void setName(String name) {

        this.name = name;
    }

    public void setSummaryAllowed(boolean summaryAllowed) {

        this.summaryAllowed = summaryAllowed;
    }
}
