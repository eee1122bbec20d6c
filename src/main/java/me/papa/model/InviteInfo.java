package me.papa.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * A user of another network who can be invited or mentioned: {"id", "name", "nickname",
 * "avatar", "type", "user", "unread"}. type is a UserInfo.UserType value; user is the member
 * account when the person has one. sinaFollowed is set by the app.
 */
public class InviteInfo extends Invitee {

    private static final long serialVersionUID = 7395183408286316327L;

    private String name;
    private String nickname;
    private String avatar;
    private String type;
    private boolean sinaFollowed;

    /**
     * Expects the parser on the entry's START_OBJECT or on VALUE_NULL. Returns null for JSON null
     * and for an object with no fields. Unknown fields are skipped.
     */
    public static InviteInfo fromJson(JsonParser jp) throws IOException {
        InviteInfo info = null;
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
            return info;
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            if (info == null) {
                info = new InviteInfo();
            }
            if ("id".equals(fieldName)) {
                jp.nextToken();
                info.setId(jp.getText());
            } else if ("name".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.name = jp.getText();
                }
            } else if ("nickname".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.nickname = jp.getText();
                }
            } else if ("avatar".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.avatar = jp.getText();
                }
            } else if ("type".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.type = jp.getText();
                }
            } else if ("user".equals(fieldName)) {
                jp.nextToken();
                info.setUser(UserInfo.fromJsonParser(jp));
            } else if ("unread".equals(fieldName)) {
                jp.nextToken();
                info.setUnread(jp.getBooleanValue());
            } else {
                jp.skipChildren();
            }
        }
        return info;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public String getType() {
        return type;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setSinaFollowed(boolean sinaFollowed) {
        this.sinaFollowed = sinaFollowed;
    }
}
