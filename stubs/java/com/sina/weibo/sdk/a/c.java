/*
 * Stand-in for the Sina Weibo SDK interface com.sina.weibo.sdk.a.c (obscured name): the sign-in
 * listener.
 */
package com.sina.weibo.sdk.a;

import android.os.Bundle;

public interface c {

    void onComplete(Bundle values);

    void onCancel();

    void onWeiboException(com.sina.weibo.sdk.b.c e);
}
