/*
 * Holds three strings, nick, introduction and head, each set and read through a plain accessor;
 * nothing here parses or checks them.
 */
package me.papa.model;

public class QzoneRegisterInfo {
    private String nick;
    private String introduction;
    private String head;

    public String getHead() {
        return head;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getNick() {
        return nick;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

}
