/*
 * Models one timeline entry read from JSON by a streaming parser, with the nested author, post and
 * liked posts handed to the UserInfo and PostInfo parsers. loadSerializedList parses a cached
 * response through BaseListResponse. parseFromFile reuses it with no pid to get the
 * LooseListResponse. The type string decides whether an entry counts as a post or as likes,
 * compared without regard to case against the values of enumeration.FeedType.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.papa.controller.PreviewController;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.service.AuthHelper;

/**
 * One item of a timeline: a post ("Post"), or the posts a user liked ("Likes"), as the API sends
 * it under "feeds": {"id", "type", "author", "createTime", "post", "likes", "statistics"}.
 */
public class FeedInfo {

    /**
     * Same values as enumeration.FeedType.
     */
    public enum FeedType {
        FeedTypePost(me.papa.enumeration.FeedType.Post.getValue()),
        FeedTypeLikes(me.papa.enumeration.FeedType.Likes.getValue());

        private String value;

        private FeedType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private String id;
    private String type;
    private UserInfo author;
    private long createTime;
    private PostInfo post;
    private List<PostInfo> likes;
    private String statistics;

    /**
     * Expects the parser on the feed's START_OBJECT or on VALUE_NULL. Returns null for JSON null
     * and for an object with no fields. Unknown fields are skipped.
     */
    public static FeedInfo fromJsonParser(JsonParser jp) throws IOException {
        FeedInfo feedInfo = null;
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
            return feedInfo;
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            if (feedInfo == null) {
                feedInfo = new FeedInfo();
            }
            // id and type are read as text with no null check, unlike statistics, which skips a
            // JSON null.
            if ("id".equals(fieldName)) {
                jp.nextToken();
                feedInfo.id = jp.getText();
            } else if ("type".equals(fieldName)) {
                jp.nextToken();
                feedInfo.type = jp.getText();
            } else if ("author".equals(fieldName)) {
                jp.nextToken();
                feedInfo.author = UserInfo.fromJsonParser(jp);
            } else if ("createTime".equals(fieldName)) {
                jp.nextToken();
                // getLongValue needs a number token, so a JSON null in createTime makes the whole
                // parse throw.
                feedInfo.createTime = jp.getLongValue();
            } else if ("post".equals(fieldName)) {
                jp.nextToken();
                feedInfo.post = PostInfo.fromJsonParser(jp);
            } else if ("likes".equals(fieldName)) {
                // Each inner nextToken moves onto the first token of the next element, PostInfo
                // parses it, and elements it returns as null are dropped. A JSON null leaves likes
                // null, while [] gives an empty list.
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    List<PostInfo> likes = new ArrayList<PostInfo>();
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        PostInfo postInfo = PostInfo.fromJsonParser(jp);
                        if (postInfo != null) {
                            likes.add(postInfo);
                        }
                    }
                    feedInfo.likes = likes;
                }
            } else if ("statistics".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    feedInfo.statistics = jp.getText();
                }
            } else {
                // skipChildren consumes a whole unknown object or array, so its inner END_OBJECT
                // does not end the feed early.
                jp.skipChildren();
            }
        }
        return feedInfo;
    }

    /**
     * Reads a cached feed list, a response whose feeds stand under "feeds". Returns null on any
     * failure. The pid is recorded only after a successful parse.
     */
    public static BaseListResponse<FeedInfo> loadSerializedList(File file, String pid) {
        BaseListResponse<FeedInfo> resp = new BaseListResponse<FeedInfo>() {
            @Override
            public FeedInfo getModelInfo(JsonParser jp) {
                FeedInfo feedInfo = null;
                try {
                    feedInfo = FeedInfo.fromJsonParser(jp);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return feedInfo;
            }
        };
        if (!resp.parseCacheFile(file, "feeds")) {
            return null;
        }
        // parseFromFile passes a null pid, so reading a feed cache that way leaves
        // PreviewController untouched.
        if (pid != null) {
            PreviewController.getInstance().setPid(pid);
        }
        return resp;
    }

    /**
     * The feed list of a cached feed response, or null.
     */
    public static LooseListResponse<FeedInfo> parseFromFile(File file) {
        BaseListResponse<FeedInfo> resp = loadSerializedList(file, null);
        return resp == null ? null : resp.getLooseListResponse();
    }

    public boolean isPostType() {
        // The call is made on the constant's value, so a null type gives false instead of
        // throwing, and a type that differs only in case still matches.
        return FeedType.FeedTypePost.getValue().equalsIgnoreCase(type);
    }

    public boolean isLikeType() {
        return FeedType.FeedTypeLikes.getValue().equalsIgnoreCase(type);
    }

    public UserInfo getAuthor() {
        // The id is compared on every call. A match replaces the parsed author with the signed-in
        // user's object and keeps it in the field, so the feed shows the current profile instead
        // of the copy read from JSON.
        if (author != null && AuthHelper.getInstance().isCurrentUser(author.getId())) {
            author = AuthHelper.getInstance().getCurrentUser();
        }
        return author;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getId() {
        return id;
    }

    public List<PostInfo> getLikes() {
        return likes;
    }

    public PostInfo getPost() {
        return post;
    }

    public String getStatistics() {
        return statistics;
    }

    public String getType() {
        return type;
    }

    public void setAuthor(UserInfo author) {
        this.author = author;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPost(PostInfo post) {
        this.post = post;
    }

    public void setType(String type) {
        this.type = type;
    }
}
