package me.papa.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;

import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;

/**
 * One private-message conversation: {"user", "latestMessage", "updateTime", "unreadCount",
 * "statistics"}, the other user, the text of the newest message, when it came and how many are
 * unread.
 */
public class SessionsInfo {
    private UserInfo user;
    private String latestMessage;
    private long updateTime;
    private int unreadCount;
    private String statistics;

    /**
     * Expects the parser on the session's START_OBJECT or on VALUE_NULL. Returns null for JSON
     * null and for an object with no fields. Unknown fields are skipped.
     */
    public static SessionsInfo fromJsonParser(JsonParser jp) throws IOException {
        SessionsInfo session = null;
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
            return session;
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            if (session == null) {
                session = new SessionsInfo();
            }
            if ("user".equals(fieldName)) {
                jp.nextToken();
                session.user = UserInfo.fromJsonParser(jp);
            } else if ("latestMessage".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    session.latestMessage = jp.getText();
                }
            } else if ("updateTime".equals(fieldName)) {
                jp.nextToken();
                session.updateTime = jp.getLongValue();
            } else if ("unreadCount".equals(fieldName)) {
                jp.nextToken();
                session.unreadCount = jp.getIntValue();
            } else if ("statistics".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    session.statistics = jp.getText();
                }
            } else {
                jp.skipChildren();
            }
        }
        return session;
    }

    /**
     * The sessions of a cached session list, a response whose sessions stand under "sessions".
     * Returns null on any failure.
     */
    public static LooseListResponse<SessionsInfo> readFromFile(File file) {
        BaseListResponse<SessionsInfo> resp = new BaseListResponse<SessionsInfo>() {
            @Override
            public SessionsInfo getModelInfo(JsonParser jp) {
                SessionsInfo session = null;
                try {
                    session = SessionsInfo.fromJsonParser(jp);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return session;
            }
        };
        if (!resp.parseCacheFile(file, "sessions")) {
            return null;
        }
        return resp.getLooseListResponse();
    }

    public String getLatestMessage() {
        return latestMessage;
    }

    public String getStatistics() {
        return statistics;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
