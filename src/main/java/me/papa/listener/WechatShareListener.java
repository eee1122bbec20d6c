/*
 * Declares a share callback taking a boolean target flag, plus a no-argument callback for an
 * invalid share.
 */
package me.papa.listener;

public interface WechatShareListener {
    void shareToWechat(boolean isShareToMoments);
    void onShareInvalid();
}
