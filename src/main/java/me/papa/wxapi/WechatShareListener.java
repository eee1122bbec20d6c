package me.papa.wxapi;

/**
 * Callbacks from WechatShareUtil, which skips both when its listener field is null.
 */
public interface WechatShareListener {

    /**
     * called when sharing cannot go on and the notice dialog is closed
     */
    void onShareInvalid();

    /**
     * share to wechat
     * @param isCircle
     *            if true,share to wechat circle
     *            else share to wechat friend
     */
    public void shareToWechat(boolean isCircle);
}
