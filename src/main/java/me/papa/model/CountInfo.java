/*
 * Parses a JSON object of integer counters into a bean with getters and setters. fromJsonParser
 * reads each recognised key with getIntValue and skips the rest, so counters missing from the JSON
 * stay 0. It expects the parser on START_OBJECT or a JSON null and leaves it on the object's
 * END_OBJECT.
 */
package me.papa.model;

import java.io.IOException;
import android.content.Context;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public class CountInfo {

    private int follower;
    private int suggest;
    private int message;
    private int timeline;
    private int pm;
    private int gift;
    private int rssfeed;
    private int activitytimeline;

    /**
     * Returns null for a JSON null and also for {}, because the instance is created only when a
     * named token is seen.
     */
    public static CountInfo fromJsonParser(Context context, JsonParser jp) throws IOException {
        if( jp.getCurrentToken() == JsonToken.VALUE_NULL ) {
            return null;
        }

        CountInfo count = null;
        while(jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if(fieldName != null) {
                if( count == null ) {
                    count = new CountInfo();
                }
                if ("follower".equals(fieldName)) {
                    // getIntValue throws a JsonParseException, which propagates out of this
                    // method, if the value is a JSON null, is not a number or exceeds the int
                    // range. A fractional number is truncated, so 3.7 becomes 3.
                    jp.nextToken();
                    count.follower = jp.getIntValue();
                }
                else if ("message".equals(fieldName)) {
                    jp.nextToken();
                    count.message = jp.getIntValue();
                }
                else if ("timeline".equals(fieldName)) {
                    jp.nextToken();
                    count.timeline = jp.getIntValue();
                }
                else if ("suggest".equals(fieldName)) {
                    jp.nextToken();
                    count.suggest = jp.getIntValue();
                }
                else if ("pm".equals(fieldName)) {
                    jp.nextToken();
                    count.pm = jp.getIntValue();
                }
                else if ("gift".equals(fieldName)) {
                    jp.nextToken();
                    count.gift = jp.getIntValue();
                }
                else if ("rssfeed".equals(fieldName)) {
                    jp.nextToken();
                    count.rssfeed = jp.getIntValue();
                }
                else if ("activitytimeline".equals(fieldName)) {
                    jp.nextToken();
                    count.activitytimeline = jp.getIntValue();
                }
                else {
                    // An unknown key is handled over two passes. skipChildren does nothing on its
                    // FIELD_NAME. The next pass reaches the value under the same current name, and
                    // skipChildren skips that value if it is an object or array.
                    jp.skipChildren();
                }
            }
        }
        return count;
    }

    public int getActivitytimeline() {
        return activitytimeline;
    }

    public int getFollower() {
        return follower;
    }

    public int getGift() {
        return gift;
    }

    public int getMessage() {
        return message;
    }

    public int getPm() {
        return pm;
    }

    public int getRssfeed() {
        return rssfeed;
    }

    public int getSuggest() {
        return suggest;
    }

    public int getTimeline() {
        return timeline;
    }

    public void setActivitytimeline(int activitytimeline) {
        this.activitytimeline = activitytimeline;
    }

    public void setFollower(int follower) {
        this.follower = follower;
    }

    public void setGift(int gift) {
        this.gift = gift;
    }

    public void setMessage(int message) {
        this.message = message;
    }

    public void setPm(int pm) {
        this.pm = pm;
    }

    public void setRssfeed(int rssfeed) {
        this.rssfeed = rssfeed;
    }

    public void setSuggest(int suggest) {
        this.suggest = suggest;
    }

    public void setTimeline(int timeline) {
        this.timeline = timeline;
    }
}
