/*
 * Holds the latest message for each key in a concurrent map, together with several message
 * counters. A shared instance is looked up through fromContext under a custom service name. put
 * casts its arguments to String and LatestMessage, so other types fail with ClassCastException.
 * resetCounters zeroes every counter except followerNum.
 */
package me.papa.service;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import me.papa.model.LatestMessage;

public class MessageStore extends
        ConcurrentHashMap<Object, Object> {

    private int followerNum;
    private int pmNum;
    private int messageNum;

    public int leftNum;

    public int rightNum;

    public int suggestNum;

    public long lastTime = 0;

    /**
     * Tries the given context and then the application context; if neither returns a store it
     * throws, so the result is never null.
     */
    public static MessageStore fromContext(Context context) {
        MessageStore store = (MessageStore) context.getSystemService("me.papa.service.messagestore");
        if (store == null)
            store = (MessageStore) context.getApplicationContext().getSystemService("me.papa.service.messagestore");
        if (store == null)
            throw new IllegalStateException("MessageStore not available");
        return store;
    }

    public static MessageStore getInstance(Context context) {
        return fromContext(context);
    }

    /**
     * Returns the message previously stored under the key, or null if there was none.
     */
    public final LatestMessage putMessage(String
            key, LatestMessage message) {
        return (LatestMessage) super.put(key, message);
    }

    /**
     * followerNum is left unchanged, so a follower count survives a reset.
     */
    public final void resetCounters() {
        this.leftNum = 0;
        this.rightNum = 0;
        this.suggestNum = 0;
        this.messageNum = 0;
        this.pmNum = 0;
        this.lastTime = 0;
    }

    public int getFollowerNum() {
        return this.followerNum;
    }

    public long getLastTime() {
        return this.lastTime;
    }

    public int getLeftNum() {
        return this.leftNum;
    }

    public int getMessageNum() {
        return this.messageNum;
    }

    public int getPmNum() {
        return this.pmNum;
    }

    public int getRightNum() {
        return this.rightNum;
    }

    public int getSuggestNum() {
        return this.suggestNum;
    }

    /**
     * Routes every put through putMessage; for example an Integer key fails its String cast before
     * anything is stored.
     */
    @Override
    public Object put(Object key, Object value) {
        return putMessage((String) key, (LatestMessage) value);
    }

    public void setFollowerNum(int followerNum) {
        this.followerNum = followerNum;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public void setLeftNum(int leftNum) {
        this.leftNum = leftNum;
    }

    public void setMessageNum(int messageNum) {
        this.messageNum = messageNum;
    }

    public void setPmNum(int pmNum) {
        this.pmNum = pmNum;
    }

    public void setRightNum(int rightNum) {
        this.rightNum = rightNum;
    }

    public void setSuggestNum(int suggestNum) {
        this.suggestNum = suggestNum;
    }
}
