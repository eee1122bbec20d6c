/*
 * Models one recommendation entry with an id, a connect type, a user, an unread flag and a message
 * index, read from a streaming JSON object. The nested user and message index are parsed by
 * UserInfo and MessageIndexInfo from the same parser. getUser can swap the parsed user for
 * AuthHelper's current-user object.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import me.papa.service.AuthHelper;

public class RecommendInternalInfo {
    private String id;
    private String connectType;
    private UserInfo user;
    private boolean unread;
    private MessageIndexInfo messageIndex;
    
    /**
     * Returns null for a JSON null or an object with no fields; otherwise it reads to this
     * object's END_OBJECT and skips unknown fields with their nested content.
     */
    public static RecommendInternalInfo fromJsonParser(JsonParser jsonParser) throws IOException {
        RecommendInternalInfo result = null;
        JsonToken jsonToken = jsonParser.getCurrentToken();

        if (jsonToken != JsonToken.VALUE_NULL) {
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jsonParser.getCurrentName();

                if (fieldName != null) {

                    if (result == null) {
                        result = new RecommendInternalInfo();
                    }

                    if ("id".equals(fieldName)) {
                        jsonParser.nextToken();
                        result.id = jsonParser.getText();
                    } else if ("connectType".equals(fieldName)) {
                        jsonParser.nextToken();
                        result.connectType = jsonParser.getText();
                    } else if ("user".equals(fieldName)) {
                        // Moves onto the user value, so UserInfo.fromJsonParser starts on its
                        // START_OBJECT or null token.
                        jsonParser.nextToken();

                        result.user = UserInfo.fromJsonParser(jsonParser);
                    } else if ("unread".equals(fieldName)) {
                        jsonParser.nextToken();
                        // getBooleanValue throws when "unread" is not true or false, ending the
                        // whole parse.
                        result.unread = jsonParser.getBooleanValue();
                    } else if ("messageIndex".equals(fieldName)) {
                        jsonParser.nextToken();
                        result.messageIndex = MessageIndexInfo.fromJsonParser( jsonParser);
                    } else {
                        jsonParser.skipChildren();
                    }
                }
            }
        }

        return result;
    }

    public String getConnectType() {
        return connectType;
    }

    public String getId() {
        return id;
    }

    public MessageIndexInfo getMessageIndex() {
        return messageIndex;
    }

    public boolean getUnread() {
        return unread;
    }

    public UserInfo getUser() {
        // When AuthHelper's isCurrentUser accepts this user's id, the field is overwritten with
        // AuthHelper's current user, so this call and later ones return that object instead of the
        // parsed one.
        if (user != null && AuthHelper.getInstance().isCurrentUser(user.getId())) {
            user = AuthHelper.getInstance().getCurrentUser();
        }
        return user;
    }

    public void setConnectType(String connectType) {
        this.connectType = connectType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMessageIndex(MessageIndexInfo messageIndex) {
        this.messageIndex = messageIndex;
        
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }
}
