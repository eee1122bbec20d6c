package me.papa.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;

import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;

/**
 * One row of a user list (followings, followers, found or recommended users): {"id", "user",
 * "unread", "key"}. The id is the row's own id, which the next page starts after. seperator and
 * seperatorText mark a header row and are never read from JSON.
 */
public class FollowInfo {
    private String id;
    private UserInfo user;
    private boolean unread;
    private String key;
    private boolean seperator;
    private String seperatorText;

    /**
     * Expects the parser on the row's START_OBJECT or on VALUE_NULL. Returns null for JSON null
     * and for an object with no fields. Unknown fields are skipped.
     */
    public static FollowInfo fromJsonParser(JsonParser jp) throws IOException {
        FollowInfo followInfo = null;
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
            return followInfo;
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            if (followInfo == null) {
                followInfo = new FollowInfo();
            }
            if ("id".equals(fieldName)) {
                jp.nextToken();
                followInfo.id = jp.getText();
            } else if ("user".equals(fieldName)) {
                jp.nextToken();
                followInfo.user = UserInfo.fromJsonParser(jp);
            } else if ("unread".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    followInfo.unread = jp.getBooleanValue();
                }
            } else if ("key".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    followInfo.key = jp.getText();
                }
            } else {
                jp.skipChildren();
            }
        }
        return followInfo;
    }

    /**
     * Reads a cached user list, a response whose rows stand under "users". Returns null on any
     * failure.
     */
    public static BaseListResponse<FollowInfo> loadSerializedList(File file) {
        BaseListResponse<FollowInfo> resp = new BaseListResponse<FollowInfo>() {
            @Override
            public FollowInfo getModelInfo(JsonParser jp) {
                FollowInfo followInfo = null;
                try {
                    followInfo = FollowInfo.fromJsonParser(jp);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return followInfo;
            }
        };
        if (!resp.parseCacheFile(file, "users")) {
            return null;
        }
        return resp;
    }

    /**
     * The rows of a cached user list, or null.
     */
    public static LooseListResponse<FollowInfo> readCache(File file) {
        BaseListResponse<FollowInfo> resp = loadSerializedList(file);
        return resp == null ? null : resp.getLooseListResponse();
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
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

    public boolean isUnread() {
        return unread;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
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
