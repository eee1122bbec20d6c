/*
 * Keeps one shared preview list of posts and the pid it is tied to. The update methods take a new
 * owner and list only when the list is non-empty, and PlayListController can adopt the held list
 * as its queue. The pid can also be copied from MediaController's current pid, and isCurrentPid
 * matches it by prefix.
 */
package me.papa.controller;

import android.text.TextUtils;

import me.papa.model.PostInfo;
import me.papa.model.PostList;
import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;

public class PreviewController {

    private static PreviewController instance;
    private PostList previewList;
    private String pid;

    public static PreviewController getInstance() {
        if (instance == null) {
            instance = new PreviewController();
        }
        return instance;
    }

    /**
     * @param postList the new list to assign
     */
    public void setPreviewList(PostList postList) {
        this.previewList = postList;
    }

    public PostList getCurrentPreviewList() {
        return this.previewList;
    }

    public boolean isEmpty() {
        return CollectionUtils.isEmpty(previewList);
    }

    /**
     * Empties the list in place instead of replacing it, so a PlayListController that took this
     * list through fillWithPreviewList sees it empty too.
     */
    public void clear() {
        if (!CollectionUtils.isEmpty(previewList)) {
            previewList.clear();
        }
    }

    public boolean contain(String pid) {
        if (!isEmpty()) {
            for (PostInfo postInfo : previewList) {
                if (StringUtils.equals(postInfo.getId(), pid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 返回正在播放的pid
     * @return
     */
    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public boolean isCurrentPid(String pid) {
        // Prefix match, so a stored pid "ab12" matches the queries "ab" and "ab12"; an empty
        // stored pid never matches.
        return !TextUtils.isEmpty(this.pid) && this.pid.startsWith(pid);
    }

    /**
     * The held list becomes the owner's preview, if there is one.
     */
    public void updatePostPreviewList(String ownerId) {
        // Only the owner changes here; with an empty list the pid stays as it was.
        if (!isEmpty()) {
            pid = ownerId;
        }
    }

    /**
     * An empty list leaves the held list and pid as they are.
     */
    public void updatePostPreviewList(String ownerId, PostList postList) {
        if (!CollectionUtils.isEmpty(postList)) {
            pid = ownerId;
            previewList = postList;
        }
    }

    public void updateLikePreviewList(String ownerId, PostList postList) {
        updatePostPreviewList(ownerId, postList);
    }

    public void fillWithMediaPid() {
        // An empty or null media pid keeps the current pid.
        String mediaPid = MediaController.getInstance().getCurrentPid();
        if (!TextUtils.isEmpty(mediaPid)) {
            pid = mediaPid;
        }
    }

}
