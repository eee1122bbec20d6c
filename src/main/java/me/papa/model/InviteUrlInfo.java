package me.papa.model;

import java.io.Serializable;

/**
 * The answer of invite/information: {"url", "postCount"}, the link the invitation carries and
 * the number of posts the invitation text mentions.
 */
public class InviteUrlInfo implements Serializable {

    private static final long serialVersionUID = -1960520986460183286L;

    private String url;
    private int postCount;

    public int getPostCount() {
        return postCount;
    }

    public String getUrl() {
        return url;
    }

    public void setPostCount(int postCount) {
        this.postCount = postCount;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
