package me.papa.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import me.papa.R;
import me.papa.Variables;
import me.papa.login.utils.WechatAccount;
import me.papa.thirdparty.HttpManager;
import me.papa.thirdparty.ThirdParams;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;

/**
 * WeChat hands the results of login (SendAuth) and of sharing (SendMessageToWX) to this activity by
 * its class name. A login answer carries an authorization code, which is exchanged for WeChat's
 * access token and openid. They are stored as the WechatAccount, and only then
 * Variables.setWechatLoginConfirmed(true) tells LoginRegisterFragment, on its next resume, to log
 * in with them. Any other outcome leaves the flag unset, so that resume only closes the loading
 * dialog.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String WECHAT_ACCESS_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token";

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, Utils.getWechatAppId(), false);
        // An intent that carries no WeChat answer has nothing to show here.
        if (!wxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!wxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            String code = ((SendAuth.Resp) resp).code;
            // A cancelled or denied login has no code; the login screen then just closes its
            // loading dialog.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK && !TextUtils.isEmpty(code)) {
                fetchAccessToken(code);
                return;
            }
        } else if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Toaster.toastShort(R.string.share_success);
        }
        finish();
    }

    /**
     * The activity stays open until the exchange ends, so the login screen resumes only once the
     * account is stored.
     */
    private void fetchAccessToken(String code) {
        ThirdParams params = new ThirdParams();
        params.add("appid", Utils.getWechatAppId());
        params.add("secret", Utils.getWechatSecret());
        params.add("code", code);
        params.add("grant_type", "authorization_code");
        HttpManager.request(this, WECHAT_ACCESS_TOKEN_URL, params, null, "GET",
                new HttpManager.ThirdPartyListener() {

                    @Override
                    public void onComplete(String response) {
                        String accessToken = null;
                        String openId = null;
                        String refreshToken = null;
                        try {
                            JSONObject json = new JSONObject(response);
                            accessToken = json.optString("access_token", null);
                            openId = json.optString("openid", null);
                            refreshToken = json.optString("refresh_token", null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(openId)) {
                            WechatAccount.store(accessToken, openId, refreshToken);
                            Variables.setWechatLoginConfirmed(true);
                        } else {
                            Toaster.toastLong(R.string.wechat_access_token_openid_fetch_err);
                        }
                        finishOnUiThread();
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        Toaster.toastLong(R.string.wechat_access_token_openid_fetch_err);
                        finishOnUiThread();
                    }
                });
    }

    private void finishOnUiThread() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        });
    }
}
