/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseResp: the answer WeChat returns to
 * the app's WXEntryActivity. fromBundle reads it from an intent's extras.
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

    public static final String EXTRA_TYPE = "wx_resp_type";

    public interface ErrCode {
        int ERR_OK = 0;
    }

    public int errCode;

    public String errStr;

    public String transaction;

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("wx_resp_err_code");
        errStr = bundle.getString("wx_resp_err_str");
        transaction = bundle.getString("wx_resp_transaction");
    }
}
