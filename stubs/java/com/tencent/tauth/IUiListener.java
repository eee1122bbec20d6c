/*
 * Stand-in for the QQ SDK's com.tencent.tauth.IUiListener: the outcome of a QQ share or sign-in.
 */
package com.tencent.tauth;

public interface IUiListener extends b {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
