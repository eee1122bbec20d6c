/*
 * Keeps per-user preview lists of posts in one insertion-ordered map and remembers which entry is
 * current in pid. Keys are a user id plus "_like" or "_post", so one user can hold both kinds at
 * once. The update methods store a caller list or the pending list under the suffixed key and make
 * that key current; getCurrentPreviewList then reads the map through pid.
 */
package me.papa.audio.controller;

import android.text.TextUtils;

import java.util.LinkedHashMap;

import me.papa.model.FeedInfo;
import me.papa.model.PostList;
import me.papa.utils.CollectionUtils;

public class PreviewController {

    public static final String LIKE_SUFFIX = "_like";
    public static final String POST_SUFFIX = "_post";
    private static PreviewController instance;
    /**
     * Keys look like "42_post" or "42_like"; a bare user id is never stored as a key.
     */
    private LinkedHashMap<String, PostList> previewLists;
    /**
     * Holds a full map key, not a user id; while it is null or names a removed key,
     * getCurrentPreviewList returns null.
     */
    private String pid;
    private PostList pendingList;

    private PreviewController() {
        if (previewLists == null) {
            previewLists = new LinkedHashMap<String, PostList>();
        }
    }

    public static PreviewController getInstance() {
        if (instance == null) {
            instance = new PreviewController();
        }
        return instance;
    }

    /**
     * Prepends the feed's post to the user's "_post" list, or creates a list holding only that
     * post; a null feed or post changes nothing.
     */
    public void addFakePost(FeedInfo feed, String userId) {
        if (feed != null && feed.getPost() != null) {
            userId += POST_SUFFIX;
            if (previewLists.containsKey(userId)) {
                previewLists.get(userId).add(0, feed.getPost());
            } else {
                PostList list = new PostList(1);
                list.add(feed.getPost());
                previewLists.put(userId, list);
            }
        }
    }

    /**
     * Empties the pending list in place; the stored map entries and pid are untouched.
     */
    public void clear() {
        if (!CollectionUtils.isEmpty(pendingList)) {
            pendingList.clear();
        }
    }

    /**
     * Needs the suffixed key, as the update methods pass it: contain("42") is false even when
     * "42_post" exists.
     */
    public boolean contain(String userId) {
        return previewLists.containsKey(userId);
    }

    /**
     * An empty or null id from MediaController leaves the previous pid in place.
     */
    public void fillWithMediaPid() {
        String mediaPid = MediaController.getInstance().getCurrentPid();
        if (!TextUtils.isEmpty(mediaPid)) {
            pid = mediaPid;
        }
    }

    public PostList getCurrentPreviewList() {
        return previewLists.get(pid);
    }

    public String getPid() {
        return pid;
    }

    public PostList getPreviewLikeList(String userId) {
        return previewLists.get(userId + LIKE_SUFFIX);
    }

    public PostList getPreviewPostList(String userId) {
        return previewLists.get(userId + POST_SUFFIX);
    }

    public boolean isCurrentPid(String ownerId) {
        // Full key test: pid "42_like" or "42_post" matches ownerId "42", while "420_like" does not.
        return !TextUtils.isEmpty(pid)
                && (pid.equals(ownerId + LIKE_SUFFIX) || pid.equals(ownerId + POST_SUFFIX));
    }

    /**
     * Looks only at pendingList, not at the stored previews.
     */
    public boolean isEmpty() {
        return CollectionUtils.isEmpty(pendingList);
    }

    /**
     * pid is not cleared here, so it may still name one of the removed keys.
     */
    public void remove(String userId) {
        previewLists.remove(userId + POST_SUFFIX);
        previewLists.remove(userId + LIKE_SUFFIX);
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    /**
     * A non-empty pendingList moves under "<userId>_like" and becomes current, then the field is
     * nulled so the same list is not stored under a second key. With nothing pending, an existing
     * key is still made current; otherwise pid keeps its old value.
     */
    public void updateLikePreviewList(String userId) {
        userId += LIKE_SUFFIX;
        if (!CollectionUtils.isEmpty(pendingList)) {
            pid = userId;
            previewLists.put(userId, pendingList);
            pendingList = null;
        } else if (contain(userId)) {
            pid = userId;
        }
    }

    /**
     * With an empty list the stored one survives: for "42" with "42_like" present, pid becomes
     * "42_like" and the map is unchanged.
     */
    public void updateLikePreviewList(String userId, PostList postList) {
        userId += LIKE_SUFFIX;
        if (!CollectionUtils.isEmpty(postList)) {
            pid = userId;
            previewLists.put(userId, postList);
        } else if (contain(userId)) {
            pid = userId;
        }
    }

    /**
     * Post-side counterpart of the pending-list update, keyed "<userId>_post".
     */
    public void updatePostPreviewList(String userId) {
        userId += POST_SUFFIX;
        if (!CollectionUtils.isEmpty(pendingList)) {
            pid = userId;
            previewLists.put(userId, pendingList);
            pendingList = null;
        } else if (contain(userId)) {
            pid = userId;
        }
    }

    public void updatePostPreviewList(String userId, PostList postList) {
        userId += POST_SUFFIX;
        if (!CollectionUtils.isEmpty(postList)) {
            pid = userId;
            previewLists.put(userId, postList);
        } else if (contain(userId)) {
            pid = userId;
        }
    }

}
