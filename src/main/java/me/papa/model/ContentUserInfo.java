/*
 * Parses a JSON object holding an embedded user, an id string and a description into one bean.
 * fromJsonParser hands the "user" value to UserInfo.fromJsonParser, reads the two strings directly
 * and skips other keys. getUser replaces the stored user with the signed-in user from AuthHelper
 * when their ids match.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import me.papa.service.AuthHelper;

public class ContentUserInfo {

    private UserInfo user;
    private String description;
    private String id;


    /**
     * Like the other model parsers here, this expects the parser on START_OBJECT and returns null
     * for a JSON null or an empty object.
     */
    public static ContentUserInfo fromJsonParser(JsonParser jp) throws IOException {
        if( jp.getCurrentToken() == JsonToken.VALUE_NULL ) {
            return null;
        }

        ContentUserInfo user = null;
        while(jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if( fieldName != null ) {
                if( user == null ) {
                    user = new ContentUserInfo();
                }

                if( "user".equals(fieldName) ) {
                    jp.nextToken();
                    user.user = UserInfo.fromJsonParser(jp);
                } else if( "id".equals(fieldName) ) {
                    // A JSON null leaves the field unset instead of being read as text.
                    if( jp.nextToken() != JsonToken.VALUE_NULL ) {
                        user.id = jp.getText();
                    }
                } else if( "desc".equals(fieldName) ) {
                    if( jp.nextToken() != JsonToken.VALUE_NULL ) {
                        user.description = jp.getText();
                    }
                } else {
                    jp.skipChildren();
                }
            }
        }
        return user;
    }

    public String getDesc() {
        return description;
    }
    public String getId() {
        return id;
    }
    public UserInfo getUser() {
        // sync b/t ContentUserInfo and current user
        if(user != null && AuthHelper.getInstance().isCurrentUser(user.getId())) {
            // The replacement is written back into the field, so this getter changes state. An
            // object passed to setUser is dropped once its id matches the current user's.
            user = AuthHelper.getInstance().getCurrentUser();
        }
        return user;
    }

    public void setDesc(String desc) {
        this.description = desc;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }
}
