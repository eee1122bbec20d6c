package me.papa.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.Serializable;

/**
 * An image stored on the server, as the API sends it: {"id": ..., "url": ...}. The url is the
 * address of the stored image; a version of another size or format is asked for by appending
 * the wanted width, height and format to it as query parameters.
 */
public class MultiImageInfo implements Serializable {

    private static final long serialVersionUID = -2496387713472961815L;

    public enum MultImageType {
        JPG("jpg"),
        PNG("png");

        private String value;

        private MultImageType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private String id;
    private String url;

    /**
     * Expects the parser on the image's START_OBJECT, or on VALUE_NULL, which returns null.
     * Unknown fields are skipped.
     */
    public static MultiImageInfo fromJsonParser(JsonParser jp) throws IOException {
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
            return null;
        }
        MultiImageInfo imageInfo = new MultiImageInfo();
        return imageInfo.readFields(jp) ? imageInfo : null;
    }

    /**
     * Reads the fields up to the END_OBJECT; false when the object had none.
     */
    protected boolean readFields(JsonParser jp) throws IOException {
        boolean hasField = false;
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            hasField = true;
            if ("id".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    id = jp.getText();
                }
            } else if ("url".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    url = jp.getText();
                }
            } else {
                jp.skipChildren();
            }
        }
        return hasField;
    }

    /**
     * Url of the image scaled to fit width x height, as a JPG. Null when there is no url.
     */
    public String createImageUrl(int width, int height) {
        return createImageUrl(MultImageType.JPG, width, height);
    }

    public String createImageUrlSize(ImageSize size) {
        return createImageUrlSize(MultImageType.JPG, size);
    }

    public String createImageUrlSize(MultImageType type, ImageSize size) {
        return createImageUrlSize(type, size.getValue());
    }

    /**
     * Url of the square size edge x edge in the given format.
     */
    public String createImageUrlSize(MultImageType type, int edge) {
        return createImageUrl(type, edge, edge);
    }

    private String createImageUrl(MultImageType type, int width, int height) {
        if (url == null) {
            return null;
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + "w=" + width + "&h=" + height + "&format="
                + type.getValue();
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
