package me.papa.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import me.papa.AppContext;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.push.PushClientGetui;
import me.papa.service.AuthHelper;

/**
 * Logs the user out: the server drops the token, push stops going to this device, and the stored
 * login is cleared. A task made with an action broadcasts it locally when done (RELOGIN sends the
 * user to the login screen); onLogoutComplete runs in every case.
 */
public class LogoutTask extends BaseAsyncTask<Void, Void, Void> {
    private final String action;

    public LogoutTask(String action) {
        this.action = action;
    }

    public LogoutTask(Context context) {
        this.action = null;
    }

    public void executeTask(Void... params) {
        execute(params);
    }

    @Override
    protected Void doInBackground(Void... params) {
        AuthHelper authHelper = AuthHelper.getInstance();
        String accessToken = authHelper.getAccessToken();
        if (!TextUtils.isEmpty(accessToken)) {
            try {
                new PushClientGetui().unregistPush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Straight to the client: a 401 here must not start another logout.
                RequestParams requestParams = new RequestParams();
                requestParams.put("access_token", accessToken);
                ApiHttpClient.getInstance(AppContext.getContext()).post(ApiUrlHelper.expandPath("logout"), requestParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        authHelper.clearLogin();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (!TextUtils.isEmpty(action)) {
            LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(new Intent(action));
        }
        onLogoutComplete();
    }

    protected void onLogoutComplete() {
    }
}
