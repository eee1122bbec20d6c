/*
 * Stand-in for the QQ SDK interface com.tencent.tauth.b (obscured name): the listener type that
 * me.papa.login.utils.QQApiUtil.startAuthorization takes; IUiListener is one.
 */
package com.tencent.tauth;

public interface b {
}
