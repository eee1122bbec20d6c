/*
 * Stand-in for the Renren SDK's com.renn.rennsdk.RennClient. As on a phone without a Renren account,
 * nobody signs in: login reports a cancel, on the main thread, and there is no token and no user id.
 */
package com.renn.rennsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RennClient {

    private static RennClient instance;

    private String appId;

    private String apiKey;

    private String secretKey;

    private String scope;

    private String tokenType;

    private LoginListener loginListener;

    private AccessToken accessToken;

    private Long uid;

    public static synchronized RennClient getInstance(Context context) {
        if (instance == null) {
            instance = new RennClient();
        }
        return instance;
    }

    public void init(String appId, String apiKey, String secretKey) {
        this.appId = appId;
        this.apiKey = apiKey;
        this.secretKey = secretKey;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public void setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    public void login(Activity activity) {
        final LoginListener listener = loginListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    listener.onLoginCanceled();
                }
            });
        }
    }

    /** Null while nobody is signed in. */
    public AccessToken getAccessToken() {
        return accessToken;
    }

    /** Null while nobody is signed in. */
    public Long getUid() {
        return uid;
    }

    /*
     * Stand-in for the Renren SDK's login listener, com.renn.rennsdk.RennClient.LoginListener.
     */
    public interface LoginListener {

        void onLoginSuccess();

        void onLoginCanceled();
    }
}
