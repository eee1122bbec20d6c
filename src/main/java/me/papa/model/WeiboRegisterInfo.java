package me.papa.model;

/**
 * The Sina Weibo profile read when registering with a Weibo account: name, avatar_large and
 * description, as SinaRegisterInfo holds them.
 */
public class WeiboRegisterInfo extends SinaRegisterInfo {
}
