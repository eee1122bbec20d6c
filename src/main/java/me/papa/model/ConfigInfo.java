/*
 * Parses a JSON object of per-account settings into a mutable bean of boolean switches plus one
 * integer setting, and exposes each value through a getter and setter pair. fromJsonParser walks
 * the object token by token, copies each recognised key into its field and skips anything else, so
 * keys missing from the JSON keep Java defaults (false or 0). The caller must pass a parser whose
 * current token is either the object's START_OBJECT or a JSON null; on return the parser sits on
 * that object's END_OBJECT.
 */
package me.papa.model;

import java.io.IOException;
import android.content.Context;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public class ConfigInfo {

    private boolean autoSyncOnFav;
    private boolean nearbyInvisible;
    private boolean postTagged;
    private boolean pushAt;
    private boolean pushComment;
    private boolean pushLike;
    private boolean pushFollower;
    private boolean pushPrivateMessage;
    private boolean denyFriendPostPush;

    private boolean pushPhotoDraft;

    private boolean pushTag;
    private boolean pushGift;
    private boolean pushEvent;

    /**
     * This field is read with getIntValue, so a non-numeric or out-of-int-range value makes
     * parsing throw, whereas the boolean fields fall back to a default.
     */
    private int privateMessageSetting;
    /**
     * Returns null for a JSON null and also for an empty object, because the instance is created
     * only when the first named token appears, so callers need a null check even after a
     * successful parse.
     */
    public static ConfigInfo fromJsonParser(Context context, JsonParser jp) throws IOException {
        if( jp.getCurrentToken() == JsonToken.VALUE_NULL ) {
            return null;
        }

        ConfigInfo config = null;
        // Each pass advances one token. The loop stops at the END_OBJECT that closes this object,
        // because skipChildren consumes any nested object under an unknown key before the loop can
        // reach that object's own END_OBJECT.
        while(jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            // Inside an object, both the FIELD_NAME token and the value token after it report the
            // key as the current name, so this test passes for both.
            if(fieldName != null) {
                if( config == null ) {
                    config = new ConfigInfo();
                }
                if( "auto_sync_on_fav".equals(fieldName) ) {
                    // This moves from the FIELD_NAME to its value before reading.
                    // getValueAsBoolean converts the value instead of throwing, so a JSON null
                    // here leaves the flag false.
                    jp.nextToken();
                    config.autoSyncOnFav = jp.getValueAsBoolean();
                } else if( "private_message_setting".equals(fieldName) ) {
                    jp.nextToken();
                    config.privateMessageSetting = jp.getIntValue();
                }
                else if ("push_tag".equals(fieldName)) {
                    jp.nextToken();
                    config.pushTag = jp.getValueAsBoolean();
                }
                else if ("push_like".equals(fieldName)) {
                    jp.nextToken();
                    config.pushLike = jp.getValueAsBoolean();
                }
                else if ("nearby_invisible".equals(fieldName)) {
                    jp.nextToken();
                    config.nearbyInvisible = jp.getValueAsBoolean();
                }
                else if ("post_tagged".equals(fieldName)) {
                    jp.nextToken();
                    config.postTagged = jp.getValueAsBoolean();
                }
                else if ("push_follower".equals(fieldName)) {
                    jp.nextToken();
                    config.pushFollower = jp.getValueAsBoolean();
                }
                else if ("push_at".equals(fieldName)) {
                    jp.nextToken();
                    config.pushAt = jp.getValueAsBoolean();
                }
                else if ("push_comment".equals(fieldName)) {
                    jp.nextToken();
                    config.pushComment = jp.getValueAsBoolean();
                }
                else if ("push_private_message".equals(fieldName)) {
                    jp.nextToken();
                    config.pushPrivateMessage = jp.getValueAsBoolean();
                }
                else if ("deny_friend_post_push".equals(fieldName)) {
                    jp.nextToken();
                    config.denyFriendPostPush = jp.getValueAsBoolean();
                }
                else if ("push_gift".equals(fieldName)) {
                    jp.nextToken();
                    config.pushGift = jp.getValueAsBoolean();
                }
                else if ("push_event".equals(fieldName)) {
                    jp.nextToken();
                    config.pushEvent = jp.getValueAsBoolean();
                }
                else if ("push_photo_draft".equals(fieldName)) {
                    jp.nextToken();
                    config.pushPhotoDraft = jp.getValueAsBoolean();
                }
                else {
                    // An unknown key takes two passes. On the FIELD_NAME token skipChildren does
                    // nothing. The next pass lands on the value under the same current name, and
                    // if that value is an object or array, skipChildren jumps to its closing
                    // token. Example: for "theme": {"a": 1}, the first pass skips nothing and the
                    // second skips the whole inner object.
                    jp.skipChildren();
                }
            }
        }
        return config;
    }


    /**
     * Accessor names follow the JSON keys rather than the field names and do no conversion. The
     * setters below change only this in-memory object.
     */
    public boolean getAuto_sync_on_fav() {
        return autoSyncOnFav;
    }

    public boolean getDeny_friend_post_push() {
        return denyFriendPostPush;
    }

    public boolean getNearby_invisible() {
        return nearbyInvisible;
    }

    public boolean getPost_tagged() {
        return postTagged;
    }

    public int getPrivate_message_setting() {
        return privateMessageSetting;
    }

    public boolean getPush_at() {
        return pushAt;
    }

    public boolean getPush_comment() {
        return pushComment;
    }

    public boolean getPush_event() {
        return pushEvent;
    }

    public boolean getPush_follower() {
        return pushFollower;
    }

    public boolean getPush_gift() {
        return pushGift;
    }

    public boolean getPush_like() {
        return pushLike;
    }

    public boolean getPush_photo_draft() {
        return pushPhotoDraft;
    }

    public boolean getPush_private_message() {
        return pushPrivateMessage;
    }

    public boolean getPush_tag() {
        return pushTag;
    }

    public void setAuto_sync_on_fav(boolean autoSync) {
        this.autoSyncOnFav = autoSync;
    }

    public void setDeny_friend_post_push(boolean deny_friend_post_push) {
        this.denyFriendPostPush = deny_friend_post_push;
    }

    public void setNearby_invisible(boolean nearby_invisible) {
        this.nearbyInvisible = nearby_invisible;
    }

    public void setPost_tagged(boolean post_tagged) {
        this.postTagged = post_tagged;
    }

    public void setPrivate_message_setting(int private_message_setting) {
        this.privateMessageSetting = private_message_setting;
    }

    public void setPush_at(boolean push_at) {
        this.pushAt = push_at;
    }

    public void setPush_comment(boolean push_comment) {
        this.pushComment = push_comment;
    }

    public void setPush_event(boolean push_event) {
        this.pushEvent = push_event;
    }

    public void setPush_follower(boolean push_follower) {
        this.pushFollower = push_follower;
    }

    public void setPush_gift(boolean push_gift) {
        this.pushGift = push_gift;
    }

    public void setPush_like(boolean push_like) {
        this.pushLike = push_like;
    }

    public void setPush_photo_draft(boolean push_photo_draft) {
        this.pushPhotoDraft = push_photo_draft;
    }

    public void setPush_private_message(boolean push_private_message) {
        this.pushPrivateMessage = push_private_message;
    }

    public void setPush_tag(boolean push_tag) {
        this.pushTag = push_tag;
    }
}
