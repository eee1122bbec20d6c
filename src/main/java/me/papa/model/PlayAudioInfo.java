/*
 * Holds an AudioInfo together with two feed image strings, a long time, a post id and a name; only
 * setName does more than store its argument.
 */
package me.papa.model;

import android.text.TextUtils;

public class PlayAudioInfo {

    private AudioInfo audioInfo;
    private String feedTinyImage;
    private String feedImage;
    private long time;
    private String postId;
    private String name;

    public AudioInfo getAudioInfo() {
        return audioInfo;
    }

    public String getFeedImage() {
        return feedImage;
    }

    public String getFeedTinyImage() {
        return feedTinyImage;
    }

    public String getName() {
        return name;
    }

    public String getPostId() {
        return postId;
    }

    public long getTime() {
        return time;
    }

    public void setAudioInfo(AudioInfo audioInfo) {
        this.audioInfo = audioInfo;
    }

    public void setFeedImage(String feedImage) {
        this.feedImage = feedImage;
    }

    public void setFeedTinyImage(String feedTinyImage) {
        this.feedTinyImage = feedTinyImage;
    }

    public void setName(String name) {
        // A name longer than 40 chars is cut to its first 40 and given a trailing ellipsis, so a
        // 45-char name is stored as 41 chars. Null, empty names and names of 40 chars or fewer are
        // stored unchanged.
        if (!TextUtils.isEmpty(name) && name.length() > 40) {
            this.name = new StringBuilder(name.substring(0, 40)).append("…")
                    .toString();
        } else {
            this.name = name;
        }

    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public void setTime(long time) {
        this.time = time;
    }

}
