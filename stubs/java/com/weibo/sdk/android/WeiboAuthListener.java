/*
 * Stand-in for the older Sina Weibo SDK's com.weibo.sdk.android.WeiboAuthListener: the listener that
 * sso.SsoHandler.authorize and a.a.a take.
 */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {

    void onComplete(Bundle values);

    void onCancel();

    void onWeiboException(WeiboException e);
}
