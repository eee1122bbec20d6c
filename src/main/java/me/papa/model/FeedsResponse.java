/*
 * Holds one paged feeds list as a LooseListResponse behind a plain getter and setter.
 */
package me.papa.model;

import me.papa.model.response.LooseListResponse;

public class FeedsResponse {
    private LooseListResponse feeds;

    public LooseListResponse getFeeds() {
        return feeds;
    }

    public void setFeeds(LooseListResponse feeds) {
        this.feeds = feeds;
    }
}
