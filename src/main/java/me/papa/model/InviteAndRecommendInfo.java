package me.papa.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.List;

/**
 * A user who invited the current user, or one recommended to follow: {"id", "user"}. phoneNames
 * (the phone book names matching the user's mobile) and the separator row fields are set by the
 * app.
 */
public class InviteAndRecommendInfo {
    private String id;
    private UserInfo user;
    private List<String> phoneNames;
    private boolean seperator;
    private String seperatorText;

    /**
     * Expects the parser on the entry's START_OBJECT or on VALUE_NULL. Returns null for JSON null
     * and for an object with no fields. Unknown fields are skipped.
     */
    public static InviteAndRecommendInfo parse(JsonParser jp) throws IOException {
        InviteAndRecommendInfo info = null;
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
            return info;
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            if (info == null) {
                info = new InviteAndRecommendInfo();
            }
            if ("id".equals(fieldName)) {
                jp.nextToken();
                info.id = jp.getText();
            } else if ("user".equals(fieldName)) {
                jp.nextToken();
                info.user = UserInfo.fromJsonParser(jp);
            } else {
                jp.skipChildren();
            }
        }
        return info;
    }

    public String getId() {
        return id;
    }

    public List<String> getPhoneNames() {
        return phoneNames;
    }

    public String getSeperatorText() {
        return seperatorText;
    }

    public UserInfo getUser() {
        return user;
    }

    public boolean isSeperator() {
        return seperator;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPhoneNames(List<String> phoneNames) {
        this.phoneNames = phoneNames;
    }

    public void setSeperator(boolean seperator) {
        this.seperator = seperator;
    }

    public void setSeperatorText(String seperatorText) {
        this.seperatorText = seperatorText;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }
}
