/*
 * Holds one sticker parsed from JSON. fromJsonParser reads the id as text and reads the integer
 * values for the keys x, y, w, h, r and z into the fields of the same names, skipping any other
 * keys. Getters and setters then expose each field directly.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public class Sticker {
    private String id;
    private int x;
    private int y;
    private int w;
    private int h;
    private int r;
    private int z;

    /**
     * Takes the parser positioned on the object's opening token. A VALUE_NULL current token
     * returns null, and so does an empty object, because the Sticker is only created when the
     * first field name is seen.
     */
    public static Sticker fromJsonParser(JsonParser jParser) throws IOException {
        Sticker sticker = null;

        if (jParser.getCurrentToken() != JsonToken.VALUE_NULL) {
            while (jParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jParser.getCurrentName();
                if (fieldName != null) {

                    if (sticker == null) {
                        sticker = new Sticker();
                    }

                    if ("id".equals(fieldName)) {
                        // Each known key advances once to its value and reads it directly. A
                        // number given for id comes back in its text form; for example, 12 gives
                        // "12".
                        jParser.nextToken();
                        sticker.id = jParser.getText();
                    } else if ("w".equals(fieldName)) {
                        jParser.nextToken();
                        sticker.w = jParser.getIntValue();
                    } else if ("h".equals(fieldName)) {
                        jParser.nextToken();
                        sticker.h = jParser.getIntValue();
                    } else if ("z".equals(fieldName)) {
                        jParser.nextToken();
                        sticker.z = jParser.getIntValue();
                    } else if ("r".equals(fieldName)) {
                        jParser.nextToken();
                        sticker.r = jParser.getIntValue();
                    } else if ("x".equals(fieldName)) {
                        jParser.nextToken();
                        sticker.x = jParser.getIntValue();
                    } else if ("y".equals(fieldName)) {
                        jParser.nextToken();
                        sticker.y = jParser.getIntValue();
                    } else {
                        // Other keys fall here. skipChildren skips a nested object or array value
                        // so its contents are not read as sticker fields.
                        jParser.skipChildren();
                    }

                }
            }
        }

        return sticker;
    }

    public int getH() {
        return h;
    }

    public String getId() {
        return id;
    }

    public int getR() {
        return r;
    }

    public int getW() {
        return w;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public void setH(int h) {
        this.h = h;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setR(int r) {
        this.r = r;
    }

    public void setW(int w) {
        this.w = w;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setZ(int z) {
        this.z = z;
    }
}
