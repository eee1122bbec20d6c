package me.papa.model;

import java.io.Serializable;

/**
 * Someone the user can pick to invite: a member or a user of another network (InviteInfo, sent by
 * id) or a phone book contact (ContactInfo, sent by number). user is the member account when the
 * person has one; selected and the separator row fields are set by the lists that show them.
 */
public class Invitee implements Serializable {

    private static final long serialVersionUID = 2360455174960632561L;

    private String id;
    private boolean unread;
    private UserInfo user;
    private boolean selected;
    private boolean seperator;
    private String seperatorText;

    public String getId() {
        return id;
    }

    public String getSeperatorText() {
        return seperatorText;
    }

    public boolean getUnread() {
        return unread;
    }

    public UserInfo getUser() {
        return user;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isSeperator() {
        return seperator;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSeperator(boolean seperator) {
        this.seperator = seperator;
    }

    public void setSeperatorText(String seperatorText) {
        this.seperatorText = seperatorText;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }
}
