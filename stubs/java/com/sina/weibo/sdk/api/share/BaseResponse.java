/*
 * Stand-in for the Sina Weibo SDK's com.sina.weibo.sdk.api.share.BaseResponse: the Weibo app's answer
 * to a share, carried in an intent's extras under the two keys below.
 */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

    public static final String EXTRA_ERR_CODE = "weibo_resp_err_code";

    public static final String EXTRA_ERR_MSG = "weibo_resp_err_msg";

    public int errCode;

    public String errMsg;
}
