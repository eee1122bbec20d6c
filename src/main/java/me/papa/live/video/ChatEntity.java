package me.papa.live.video;

/**
 * One row of the live room chat: the sender's name, the text, its colour and whether the user sent
 * it from this device.
 */
public class ChatEntity {
    public String m_nickName;
    public String m_user_msg;
    public int m_color;
    public boolean mIsFromMe = false;
}
