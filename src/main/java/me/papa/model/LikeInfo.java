package me.papa.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * One like of a feed activity: {"id", "createTime", "post"}, the post that was liked and when.
 */
public class LikeInfo {
    private String id;
    private long createTime;
    private PostInfo post;

    /**
     * The liked post, or null for a null like or a like without its post.
     */
    public static PostInfo convertToPostInfo(LikeInfo likeInfo) {
        return likeInfo == null ? null : likeInfo.post;
    }

    /**
     * Expects the parser on the like's START_OBJECT or on VALUE_NULL. Returns null for JSON null
     * and for an object with no fields. Unknown fields are skipped.
     */
    public static LikeInfo fromJsonParser(JsonParser jp) throws IOException {
        LikeInfo likeInfo = null;
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
            return likeInfo;
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            if (likeInfo == null) {
                likeInfo = new LikeInfo();
            }
            if ("id".equals(fieldName)) {
                jp.nextToken();
                likeInfo.id = jp.getText();
            } else if ("createTime".equals(fieldName)) {
                jp.nextToken();
                likeInfo.createTime = jp.getLongValue();
            } else if ("post".equals(fieldName)) {
                jp.nextToken();
                likeInfo.post = PostInfo.fromJsonParser(jp);
            } else {
                jp.skipChildren();
            }
        }
        return likeInfo;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getId() {
        return id;
    }

    public PostInfo getPost() {
        return post;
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
}
