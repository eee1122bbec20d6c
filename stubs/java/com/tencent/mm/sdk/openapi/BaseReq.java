/*
 * Stand-in for the older WeChat SDK's com.tencent.mm.sdk.openapi.BaseReq: base of the requests the
 * app sends.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

    public String transaction;
}
