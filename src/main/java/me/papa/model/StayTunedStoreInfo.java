/*
 * Plain mutable holder for one record: a cursor id, audio, user and post ids as strings, current
 * and duration as longs, and an int state. Getters and setters read and write the fields directly,
 * with no parsing or checks, so unset strings are null and unset numbers are zero.
 */
package me.papa.model;

public class StayTunedStoreInfo {

    private String cursorId;
    private long current;
    private long duration;
    private String audioId;
    private String userId;
    private String postId;
    private int state;

    public String getAudioId() {
        return audioId;
    }

    public long getCurrent() {
        return current;
    }

    public String getCursorId() {
        return cursorId;
    }

    public long getDuration() {
        return duration;
    }

    public String getPostId() {
        return postId;
    }

    public int getState() {
        return state;
    }

    public String getUserId() {
        return userId;
    }

    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    public void setCursorId(String cursorId) {
        this.cursorId = cursorId;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
