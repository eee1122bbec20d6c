package me.papa.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.Serializable;

import me.papa.service.AuthHelper;

/**
 * A user found through a connected account or the phone book: {"connectType", "user",
 * "unread"}. phoneName (the name in the local phone book), the separator row fields and the
 * Weibo invite check are set by the app and never read from JSON.
 */
public class InternalInfo implements Serializable {

    /**
     * The connect type strings the server sends; each equals its constant's name, so valueOf
     * maps a connectType back to its constant.
     */
    public enum ConnectType {
        Weibo("Weibo"),
        QqConnect("QqConnect"),
        Mobile("Mobile"),
        Renren("Renren");

        private String value;

        private ConnectType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private String connectType;
    private UserInfo user;
    private boolean unread;
    private String phoneName;
    private boolean seperator;
    private String seperatorText;
    private boolean inviteWeiboChecked;

    /**
     * Expects the parser on the entry's START_OBJECT or on VALUE_NULL. Returns null for JSON null
     * and for an object with no fields. Unknown fields are skipped.
     */
    public static InternalInfo fromJsonParser(JsonParser jp) throws IOException {
        InternalInfo info = null;
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
            return info;
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            if (info == null) {
                info = new InternalInfo();
            }
            if ("connectType".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.connectType = jp.getText();
                }
            } else if ("user".equals(fieldName)) {
                jp.nextToken();
                info.user = UserInfo.fromJsonParser(jp);
            } else if ("unread".equals(fieldName)) {
                jp.nextToken();
                info.unread = jp.getBooleanValue();
            } else {
                jp.skipChildren();
            }
        }
        return info;
    }

    public String getConnectType() {
        return connectType;
    }

    public String getPhoneName() {
        return phoneName;
    }

    public String getSeperatorText() {
        return seperatorText;
    }

    public boolean getUnread() {
        return unread;
    }

    public UserInfo getUser() {
        if (user != null && AuthHelper.getInstance().isCurrentUser(user.getId())) {
            user = AuthHelper.getInstance().getCurrentUser();
        }
        return user;
    }

    public boolean isInviteWeiboChecked() {
        return inviteWeiboChecked;
    }

    public boolean isSeperator() {
        return seperator;
    }

    public void setInviteWeiboChecked(boolean inviteWeiboChecked) {
        this.inviteWeiboChecked = inviteWeiboChecked;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public void setSeperator(boolean seperator) {
        this.seperator = seperator;
    }

    public void setSeperatorText(String seperatorText) {
        this.seperatorText = seperatorText;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }
}
