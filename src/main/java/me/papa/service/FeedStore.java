/*
 * Holds feed entries in memory in a concurrent map, obtained as a named system service. Post feeds
 * are stored under their post id with a prefix, and other feeds under their own id. A lookup by a
 * bare id also tries the prefixed form. For a post already held, an incoming feed has its counters
 * merged into the stored post in place.
 */
package me.papa.service;

import java.util.concurrent.ConcurrentHashMap;

import me.papa.AppContext;
import me.papa.enumeration.FeedType;
import me.papa.model.FeedInfo;
import me.papa.model.PostInfo;
import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;

public class FeedStore extends ConcurrentHashMap<String, FeedInfo> {

    private static final long serialVersionUID = -1373948572986699931L;

    public static final String POST_FEED_ID_PREFIX = "post_";
    public static final String FEEDSTORE_SERVICE = "me.papa.service.feedstore";

    /**
     * Asks the app context, then its application context, for the store under the custom service
     * name. Throws if neither supplies it, so the application must provide it before any use.
     */
    public static final FeedStore getInstance() {
        FeedStore feedStore =
                (FeedStore) AppContext.getContext().getSystemService(FeedStore.FEEDSTORE_SERVICE);

        if (feedStore == null) {
            feedStore =
                    (FeedStore) AppContext.getContext().getApplicationContext()
                            .getSystemService(FeedStore.FEEDSTORE_SERVICE);
        }

        if (feedStore == null) {
            throw new IllegalStateException("FeedStore not available");
        }

        return feedStore;
    }

    /**
     * Builds a post-type feed whose id equals the post id. The feed is not stored here.
     */
    public FeedInfo create(final PostInfo postInfo) {
        final FeedInfo feedInfo = new FeedInfo();

        feedInfo.setType(FeedType.Post.getValue());
        feedInfo.setAuthor(postInfo.getAuthor());
        feedInfo.setCreateTime(postInfo.getCreateTime());
        feedInfo.setId(postInfo.getId());
        feedInfo.setPost(postInfo);

        return feedInfo;
    }

    /**
     * Tries the key as given, then with the post prefix: get("42") checks "42", then "post_42". A
     * null key returns null, and any exception is logged and yields the value found so far.
     */
    public FeedInfo get(String key) {
        if (key == null)
            return null;
        FeedInfo value = null;
        try {
            value = super.get(key);
            if (value == null) {
                key = POST_FEED_ID_PREFIX + key;
                value = super.get(key);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Looks the post up through the shared instance. A stored feed gets the new post attached in
     * place; otherwise a fresh, unstored feed is returned.
     */
    public FeedInfo get(final PostInfo postInfo) {
        FeedInfo feedInfo = FeedStore.getInstance().get(postInfo.getId());
        if (feedInfo == null) {
            feedInfo = create(postInfo);
        } else {
            feedInfo.setPost(postInfo);
        }
        return feedInfo;
    }

    public String getFeedKey(final FeedInfo feedInfo) {
        // The post type is compared case-insensitively. A post feed whose post id is 42 maps to
        // "post_42", and any other feed maps to its own id.
        return StringUtils.equalsIgnoreCase(feedInfo.getType(), FeedType.Post.getValue()) ? POST_FEED_ID_PREFIX
                + feedInfo.getPost().getId() : feedInfo.getId();
    }

    /**
     * Returns the stored value itself rather than any replaced entry. A null value is ignored.
     */
    public FeedInfo put(final FeedInfo value) {
        final FeedInfo ret;
        if (value == null) {
            ret = null;
        } else {
            super.put(getFeedKey(value), value);
            ret = value;
        }
        return ret;
    }

    public FeedInfo put(final PostInfo postInfo) {
        return put(create(postInfo));
    }

    public void putIfAbsent(final PostInfo postInfo) {
        // Because get also tries the prefixed key, a post already held under "post_" plus its id
        // is left unchanged.
        if (postInfo != null && get(postInfo.getId()) == null) {
            put(postInfo);
        }
    }

    /**
     * A stored post keeps its identity and only takes the new like, play and view counts, plus the
     * favor state when the new favor list is non-empty. Unknown posts and every non-post feed are
     * stored whole, and only when addIfAbsent is true.
     */
    public void update(final FeedInfo newFeedInfo, final boolean addIfAbsent) {
        if (newFeedInfo != null) {
            if (newFeedInfo.isPostType()) {
                final FeedInfo feedInfo =
                        FeedStore.getInstance().get(newFeedInfo.getPost().getId());
                if (feedInfo != null && feedInfo.getPost() != null) {
                    if (!CollectionUtils.isEmpty(newFeedInfo.getPost().getFavors())) {
                        feedInfo.getPost().setFavored(newFeedInfo.getPost().isFavored());
                        feedInfo.getPost().setFavors(newFeedInfo.getPost().getFavors());
                    }
                    feedInfo.getPost().setLikesCount(newFeedInfo.getPost().getLikesCount());
                    feedInfo.getPost().setPlayedCount(newFeedInfo.getPost().getPlayedCount());
                    feedInfo.getPost().setViewedCount(newFeedInfo.getPost().getViewedCount());
                } else if (addIfAbsent) {
                    put(getFeedKey(newFeedInfo), newFeedInfo);
                }
            } else if (addIfAbsent) {
                put(getFeedKey(newFeedInfo), newFeedInfo);
            }
        }
    }

}
