/*
 * Builds an emoji record from a streaming JSON object: an id string plus full-size and thumbnail
 * image descriptors, which it hands to MultiImageInfo's own parser. The caller places the parser
 * on the object's opening token or on a JSON null. The static factory then consumes tokens up to
 * the matching END_OBJECT, so the caller resumes just after this object.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public class EmojiInfo {
    
    private MultiImageInfo image;
    private String id;
    private MultiImageInfo thumb;
    
    /**
     * Returns null for a JSON null, and also for an empty object, because the instance is only
     * created once a named token appears. An unknown key takes two loop passes. On the first,
     * skipChildren does nothing on the FIELD_NAME; on the next, the value is reported under the
     * same name and any nested structure is skipped.
     */
    public static EmojiInfo fromJsonParser(JsonParser parser) throws IOException {
        EmojiInfo emojiInfo = null;
        
        if(parser.getCurrentToken() != JsonToken.VALUE_NULL){
            JsonToken token = null;
            while ((token = parser.nextToken()) != JsonToken.END_OBJECT){
                String key = parser.getCurrentName();
                if (key == null){
                    continue;
                }
                if (emojiInfo == null) {
                    emojiInfo = new EmojiInfo();
                }
                if("image".equals(key)){
                    parser.nextToken();
                    emojiInfo.setImage(MultiImageInfo.fromJsonParser(parser));
                }else if("thumb".equals(key)){
                    parser.nextToken();
                    emojiInfo.setThumb(MultiImageInfo.fromJsonParser(parser));
                }else if("id".equals(key)){
                    parser.nextToken();
                    emojiInfo.setId(parser.getText());
                }else{
                    parser.skipChildren();
                }
            }
        }
        
        return emojiInfo;        
    }    
    
    public String getId() {
        return id;
    }
    public MultiImageInfo getImage() {
        return image;
    }
    public MultiImageInfo getThumb() {
        return thumb;
    }
    public void setId(String id) {
        this.id = id;
    }
    public void setImage(MultiImageInfo image) {
        this.image = image;
    }
    public void setThumb(MultiImageInfo thumb) {
        this.thumb = thumb;
    }

    @Override
    public String toString() {
        return "WyEmojiInfo [image=" + image + ", id=" + id + ", thumb="
                + thumb + "]";
    }
}
