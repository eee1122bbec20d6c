/*
 * Turns one JSON object into an item with integer placement and size values, an image string, a
 * tag string and a close flag, exposed through plain getters and setters. The static parse walks
 * tokens itself instead of binding, so the caller must leave the parser on the item's START_OBJECT
 * or on VALUE_NULL. On return from an object the parser sits on the matching END_OBJECT, so a list
 * loop's next nextToken moves to the following element.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public class AdLeftBarItemInfo {
    private boolean close;
    private String image;
    private int xx;
    private int xy;
    private int id;
    private int height;
    private int width;
    private String tag;
    private int x;
    private int y;

    /**
     * Returns null for a JSON null without moving the parser, and also for {} because the model is
     * only created on the first named field. Each known name is followed by nextToken onto its
     * value and a typed read, and getIntValue and getBooleanValue throw if the value is not of
     * that kind. Example: {"id":7,"x":10,"foo":[1,2]} gives id 7 and x 10, leaves the other
     * numbers at 0 and close false, and leaves image and tag null.
     */
    public static AdLeftBarItemInfo parse(JsonParser jsonParser) throws IOException {
        AdLeftBarItemInfo model = null;
        if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL) {
            return model;
        }

        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            if (fieldName != null) {
                if (model == null) {
                    model = new AdLeftBarItemInfo();
                }

                if ("close".equals(fieldName)) {
                    jsonParser.nextToken();
                    model.close = jsonParser.getBooleanValue();
                    continue;
                }

                if ("image".equals(fieldName)) {
                    jsonParser.nextToken();
                    model.image = jsonParser.getText();
                    continue;
                }

                if ("xx".equals(fieldName)) {
                    jsonParser.nextToken();
                    model.xx = jsonParser.getIntValue();
                    continue;
                }

                if ("xy".equals(fieldName)) {
                    jsonParser.nextToken();
                    model.xy = jsonParser.getIntValue();
                    continue;
                }

                if ("id".equals(fieldName)) {
                    jsonParser.nextToken();
                    model.id = jsonParser.getIntValue();
                    continue;
                }

                if ("height".equals(fieldName)) {
                    jsonParser.nextToken();
                    model.height = jsonParser.getIntValue();
                    continue;
                }

                if ("width".equals(fieldName)) {
                    jsonParser.nextToken();
                    model.width = jsonParser.getIntValue();
                    continue;
                }

                if ("tag".equals(fieldName)) {
                    jsonParser.nextToken();
                    model.tag = jsonParser.getText();
                    continue;
                }

                if ("x".equals(fieldName)) {
                    jsonParser.nextToken();
                    model.x = jsonParser.getIntValue();
                    continue;
                }

                if ("y".equals(fieldName)) {
                    jsonParser.nextToken();
                    model.y = jsonParser.getIntValue();
                    continue;
                }

                // Reached for unknown names. On the FIELD_NAME token this does nothing; the next
                // pass sits on the value, which still reports the same name, so a nested object or
                // array is skipped there and a scalar is simply stepped over.
                jsonParser.skipChildren();
            }
        }

        return model;
    }

    public boolean getClose() {
        return close;
    }

    public int getHeight() {
        return height;
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getTag() {
        return tag;
    }

    public int getWidth() {
        return width;
    }

    public int getX() {
        return x;
    }

    public int getXx() {
        return xx;
    }

    public int getXy() {
        return xy;
    }

    public int getY() {
        return y;
    }

    public void setClose(boolean close) {
        this.close = close;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setXx(int xx) {
        this.xx = xx;
    }

    public void setXy(int xy) {
        this.xy = xy;
    }

    public void setY(int y) {
        this.y = y;
    }

}
