/*
 * Describes a channel parsed from JSON: its id, its name and an icon parsed by MultiImageInfo.
 * getCoverImage derives a cover URL from the icon on first use and caches it, while setCoverImage
 * can supply or replace that value directly. defaultIconRes is never read from JSON and is only
 * set through its setter.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.Serializable;

public class ChannelDetailInfo implements Serializable {

    private static final long serialVersionUID = 164897965170969565L;

    private MultiImageInfo icon;

    private int defaultIconRes;

    private String name;

    private String id;

    private String coverImage;

    /**
     * Expects START_OBJECT or a null value, and returns null for a null value or for an object
     * with no fields.
     */
    public static ChannelDetailInfo fromJsonParser(JsonParser parser) throws IOException {

        ChannelDetailInfo channelDetailInfo = null;
        if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
            while (parser.nextToken() != JsonToken.END_OBJECT) {

                final String fieldName = parser.getCurrentName();
                if (fieldName == null)
                    continue;

                if (channelDetailInfo == null) {
                    channelDetailInfo = new ChannelDetailInfo();
                }

                if ("icon".equals(fieldName)) {
                    // Moves to the icon's own value token before handing over, so
                    // MultiImageInfo.fromJsonParser starts on its START_OBJECT or on null.
                    parser.nextToken();
                    channelDetailInfo.icon = MultiImageInfo.fromJsonParser(parser);
                } else if ("name".equals(fieldName)) {
                    if (parser.nextToken() != JsonToken.VALUE_NULL) {
                        channelDetailInfo.name = parser.getText();
                    }

                } else if ("id".equals(fieldName)) {
                    if (parser.nextToken() != JsonToken.VALUE_NULL) {
                        channelDetailInfo.id = parser.getText();
                    }
                } else {
                    parser.skipChildren();
                }
            }
        }
        return channelDetailInfo;
    }

    public String getCoverImage() {
    
        // Once computed or set, the cached value wins; a later setIcon does not refresh it unless
        // setCoverImage(null) clears it first.
        if (coverImage != null) {
            return coverImage;
        }
        
        if (icon != null) {
           // Example: with an icon and no cached cover, the first call stores the PNG URL at size
           // Image_100 and later calls return that URL. With no icon it returns null and tries
           // again on the next call.
           coverImage = icon.createImageUrlSize(MultiImageInfo.MultImageType.PNG, ImageSize.Image_100);
        }
        return coverImage;
    }

    public int getDefaultIconRes() {
    
        return defaultIconRes;
    }

    public MultiImageInfo getIcon() {
    
        return icon;
    }

    public String getId() {

        return id;
    }

    public String getName() {

        return name;
    }

    public void setCoverImage(String coverImage) {
    
        this.coverImage = coverImage;
    }

    public void setDefaultIconRes(int defaultIconRes) {
    
        this.defaultIconRes = defaultIconRes;
    }

    public void setIcon(MultiImageInfo icon) {

        this.icon = icon;
    }

    public void setId(String id) {

        this.id = id;
    }

    public void setName(String name) {

        this.name = name;
    }

}
