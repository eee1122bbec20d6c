/*
 * Fills a read-only notice from a streaming Jackson parser; fromJsonParser is the only place its
 * fields are set. Scalar fields are copied as text, boolean or list. Nested parts go to the other
 * model parsers, each called once the parser stands on that part's first token. The loop then
 * needs the parser left on that part's last token, so that the next nextToken reaches the
 * following field name. Callers read the type as a raw string and decide which optional parts to
 * use.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One notice of the message list: {"type", "unread", "sender", "post", "album", "audio", "at",
 * "comment", "tag", "gift", "draft"}. Which of the optional parts a notice carries depends on its
 * type.
 */
public class MessageInfo {

    /**
     * Each value is the type string the server sends.
     */
    public enum MessageType {
        MessageTypeAt("At"),
        MessageTypeAudioComment("AudioComment"),
        MessageTypeTextComment("TextComment"),
        MessageTypeLike("Like"),
        MessageTypeRecommend("Recommend"),
        MessageTypeTag("Tag"),
        MessageTypeBlockPostOnTag("BlockPostOnTag"),
        MessageTypePlainText("PlainText"),
        MessageTypePostHotTagRecommend("PostHotTagRecommend"),
        MessageTypeAddToAlbum("AddToAlbum"),
        MessageTypeAlbumFavor("AlbumFavor"),
        MessageTypePm("Pm"),
        MessageTypeSuggest("Suggest"),
        MessageTypeFollower("Follower"),
        GiftSend("GiftSend"),
        GiftReceive("GiftReceive"),
        PhotoDraftCreate("PhotoDraftCreate");

        private String value;

        private MessageType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Kept as the raw server string rather than a MessageType. A type with no matching constant is
     * still stored, and callers compare it with MessageType.getValue().
     */
    private String type;
    private boolean unread;
    private UserInfo sender;
    private PostInfo post;
    private AlbumInfo album;
    private AudioInfo audio;
    /**
     * Stays null when "at" is missing or JSON null. It is an empty list for "at": [].
     */
    private List<UserInfo> atList;
    private String comment;
    private String tag;
    private GiftInfo gift;
    /**
     * Read from the JSON key "draft".
     */
    private CoPublishDraftInfo draftsInfo;

    /**
     * Expects the parser on the message's START_OBJECT or on VALUE_NULL. Returns null for JSON
     * null and for an object with no fields. Unknown fields are skipped.
     */
    public static MessageInfo fromJsonParser(JsonParser jp) throws IOException {
        // Created only on the first named field, so an empty object {} returns null instead of an
        // empty notice.
        MessageInfo messageInfo = null;
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
            return messageInfo;
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            if (messageInfo == null) {
                messageInfo = new MessageInfo();
            }
            if ("type".equals(fieldName)) {
                jp.nextToken();
                messageInfo.type = jp.getText();
            } else if ("unread".equals(fieldName)) {
                jp.nextToken();
                messageInfo.unread = jp.getBooleanValue();
            } else if ("sender".equals(fieldName)) {
                jp.nextToken();
                messageInfo.sender = UserInfo.fromJsonParser(jp);
            } else if ("post".equals(fieldName)) {
                jp.nextToken();
                messageInfo.post = PostInfo.fromJsonParser(jp);
            } else if ("album".equals(fieldName)) {
                jp.nextToken();
                messageInfo.album = AlbumInfo.fromJsonParser(jp);
            } else if ("audio".equals(fieldName)) {
                jp.nextToken();
                messageInfo.audio = AudioInfo.fromJsonParser(jp);
            } else if ("at".equals(fieldName)) {
                // This nextToken moves onto the array's START_ARRAY. Each inner nextToken then
                // moves onto one element, which UserInfo.fromJsonParser reads.
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    List<UserInfo> atList = new ArrayList<UserInfo>();
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        UserInfo userInfo = UserInfo.fromJsonParser(jp);
                        // Elements for which UserInfo.fromJsonParser returns null are left out.
                        // For example, [{...}, null] may give a one-entry list.
                        if (userInfo != null) {
                            atList.add(userInfo);
                        }
                    }
                    messageInfo.atList = atList;
                }
            } else if ("comment".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    messageInfo.comment = jp.getText();
                }
            } else if ("tag".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    messageInfo.tag = jp.getText();
                }
            } else if ("gift".equals(fieldName)) {
                jp.nextToken();
                messageInfo.gift = GiftInfo.fromJsonParser(jp);
            } else if ("draft".equals(fieldName)) {
                jp.nextToken();
                messageInfo.draftsInfo = CoPublishDraftInfo.fromJsonParser(jp);
            } else {
                // On the FIELD_NAME token skipChildren does nothing. The next pass lands on the
                // value, whose getCurrentName is still the unknown name, so it comes back here.
                // skipChildren then jumps over a whole object or array, and a scalar is passed by
                // the following nextToken.
                jp.skipChildren();
            }
        }
        return messageInfo;
    }

    public AlbumInfo getAlbum() {
        return album;
    }

    public List<UserInfo> getAtList() {
        return atList;
    }

    public AudioInfo getAudio() {
        return audio;
    }

    public String getComment() {
        return comment;
    }

    public CoPublishDraftInfo getDraftsInfo() {
        return draftsInfo;
    }

    public GiftInfo getGift() {
        return gift;
    }

    public PostInfo getPost() {
        return post;
    }

    public UserInfo getSender() {
        return sender;
    }

    public String getTag() {
        return tag;
    }

    public String getType() {
        return type;
    }

    public boolean isUnread() {
        return unread;
    }
}
