/*
 * Pairs a user with a post, each parsed from the matching key of one JSON object by that type's
 * own fromJsonParser. The class has getters only, so instances are filled by fromJsonParser.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public class ChannelOnlineInfo {

    private UserInfo user;
    private PostInfo post;

    /**
     * Expects START_OBJECT or a null value, and returns null for a JSON null or an empty object.
     * Each known key advances to its value before delegating, and other keys are skipped along
     * with their children.
     */
    public static ChannelOnlineInfo fromJsonParser(JsonParser parser) throws IOException {
        ChannelOnlineInfo info = null;
        if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
            while (parser.nextToken() != JsonToken.END_OBJECT) {

                final String fieldName = parser.getCurrentName();
                if (fieldName == null)
                    continue;

                if (info == null) {
                    info = new ChannelOnlineInfo();
                }

                if ("user".equals(fieldName)) {
                    parser.nextToken();
                    info.user = UserInfo.fromJsonParser(parser);
                } else if ("post".equals(fieldName)) {
                    parser.nextToken();
                    info.post = PostInfo.fromJsonParser(parser);
                } else {
                    parser.skipChildren();
                }
            }
        }
        return info;
    }

    public PostInfo getPost() {

        return post;
    }
    
    public UserInfo getUser() {
    
        return user;
    }
}
