/*
 * Declares a single no-argument login callback.
 */
package me.papa.listener;

public interface WechatLoginListener {
    void loginToWechat();
}
