/*
 * Reads a channel entry with an id and a name from a JSON object, ignoring any other keys, and
 * exposes both through getters and setters. It is Serializable with a fixed serialVersionUID.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.Serializable;

public class SubChannelInfo implements Serializable {

    private static final long serialVersionUID = 8554085157702975222L;

    /**
     * Returns null for a VALUE_NULL token or for an empty object, because the instance is only
     * made once a field name is seen.
     */
    public static SubChannelInfo fromJsonParser(JsonParser jParser) throws IOException {
        SubChannelInfo info = null;

        if (jParser.getCurrentToken() != JsonToken.VALUE_NULL) {
            while (jParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jParser.getCurrentName();
                if (fieldName != null) {

                    if (info == null) {
                        info = new SubChannelInfo();
                    }

                    if ("name".equals(fieldName)) {
                        jParser.nextToken();
                        info.name = jParser.getText();
                    } else if ("id".equals(fieldName)) {
                        // A JSON null id leaves id null; any other scalar value is kept as its
                        // text.
                        if (jParser.nextToken() != JsonToken.VALUE_NULL) {
                            info.id = jParser.getText();
                        }
                    } else {
                        jParser.skipChildren();
                    }
                }
            }
        }
        return info;
    }

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
