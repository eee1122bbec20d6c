package com.zalsaza.live;

/**
 * A chat message of the room as the native layer delivers it to the session callback; the native
 * side fills the fields.
 */
public class MsgBean {
    private int fromId;
    private String fromUserName;
    private String fromNickName;
    private String fromIcon;
    private int nameColor;
    private String content;

    public int getFromId() {
        return fromId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public String getFromNickName() {
        return fromNickName;
    }

    public String getFromIcon() {
        return fromIcon;
    }

    public int getNameColor() {
        return nameColor;
    }

    public String getContent() {
        return content;
    }
}
