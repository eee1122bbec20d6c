/*
 * Handles QQ Connect sign-in through two steps. startQzoneAuth opens a web view on the QQ OAuth
 * authorize page, and fetchOpenId (or fetch) exchanges the resulting access token for the user's
 * openid via the QQ Graph API. The openid is saved through QzoneAccount and passed to onSuccess on
 * the main thread. Failures are reported through SendReport, shown as a toast after dismissing the
 * loading dialog, and end with listener.onError. The token is kept in a field so those reports can
 * include it.
 */
package me.papa.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import me.papa.R;
import me.papa.activity.WebViewActivity;
import me.papa.qzone.QzoneAccount;
import me.papa.service.CustomObjectMapper;
import me.papa.thirdparty.HttpManager;
import me.papa.thirdparty.ThirdParams;

public class QzoneApiUtils {
    String accessToken;
    Context context;
    QzoneApiUtils.FetchQzoneListener listener;

    /**
     * Bound to the main looper so toasts and onSuccess run on the UI thread, whatever thread the
     * HTTP callback uses.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    public QzoneApiUtils(Context context, QzoneApiUtils.FetchQzoneListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Dismissing the loading dialog and toasting both touch the UI, so they are posted rather than
     * run in place.
     */
    private void showErrorToast(final int errorMessage) {
        handler.post(new Runnable() {
            public void run() {
                LoadingDialog.dismissLoading();
                Toaster.show(context, errorMessage);
            }
        });
    }

    public static void startQzoneAuth(Context context) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.setAction("me.papa.ACTION_CONNECT");
        // The URL asks for response_type=token, so the token comes back in the redirect rather
        // than as a code; the scope list names the Graph API calls being requested.
        intent.putExtra(
                "ConnectWebViewFragment.ARGUMENT_URL",
                String.format(
                        "%s?%s&%s&%s&%s&%s",
                        "https://graph.qq.com/oauth2.0/authorize",
                        "response_type=token",
                        "client_id=YOUR_QQ_APP_ID",
                        "redirect_uri=http%3a%2f%2fapp.example",
                        "scope=get_simple_userinfo," + "get_info" + ",add_topic,add_pic_t," +
                                "add_share,add_idol",
                        "display=mobile"
                )
        );
        ((FragmentActivity) context).startActivityForResult(intent, 101);
    }

    public final void fetchOpenId(final String accessToken) {
        this.accessToken = accessToken;
        ThirdParams params = new ThirdParams();
        params.put("access_token", accessToken);
        HttpManager.request(context, "https://graph.qq.com/oauth2.0/me", params, null, "GET", new
                HttpManager.ThirdPartyListener() {

                    @Override
                    public final void onException(Exception ex) {
                        showErrorToast(R.string.error_text_qzone_me_api);
                        SendReport.loginErrReport(ex, QzoneApiUtils.this.accessToken, context.getResources().getString(R.string
                                .error_exception_when_call_qzone_me_api));
                        // Unlike onSuccess, onError is called directly on the callback's thread,
                        // not posted.
                        listener.onError();
                    }

                    @Override
                    public final void onComplete(String response) {
                        if (!TextUtils.isEmpty(response)) {
                            // The reply is wrapped as a call such as callback( {...} ); the regex
                            // keeps only the text inside the parentheses, so trim leaves {...},
                            // and a reply without the wrapper passes through unchanged.
                            String callbackRemoved = response.replaceAll("([a-z]*)\\(([^\\)]*)\\);",
                                    "$2").trim();
                            CustomObjectMapper objectMapper = CustomObjectMapper.getInstance(context);
                            JsonNode jsonNode;
                            try {
                                jsonNode = objectMapper.readValue(callbackRemoved, JsonNode.class);
                            } catch (IOException jme) {
                                jsonNode = null;
                                SendReport.loginErrReport(jme, QzoneApiUtils.this.accessToken, context.getResources().getString(R
                                        .string.error_exception_when_call_qzone_me_api_json));
                                showErrorToast(R.string.error_text_qzone_other_error);
                                listener.onError();
                                return;
                            }
                            // A reply that parses but has no openid field takes the same error
                            // path as a failed parse, minus the report.
                            if (jsonNode != null && jsonNode.get("openid") != null) {
                                // toString on a text node gives its quoted JSON form, so the
                                // quotes are stripped: "abc" becomes abc.
                                final String openId = jsonNode.get("openid").toString().replace
                                        ("\"", "");
                                // Saved before onSuccess is posted.
                                QzoneAccount.save(context, null, openId);
                                //返回成功
                                handler.post(new Runnable() {
                                    public void run() {
                                        listener.onSuccess(openId);
                                    }
                                });
                            } else { //返回为空，显示错误
                                showErrorToast(R.string.error_text_qzone_other_error);
                                listener.onError();
                            }
                        } else { //返回空，显示错误
                            showErrorToast(R.string.error_text_qzone_me_api);
                            SendReport.loginErrReport(QzoneApiUtils.this.accessToken, context.getResources().getString(R.string
                                    .error_qzone_me_api_null_rsp));
                            listener.onError();
                        }
                    }
                }
        );
    }

    public interface FetchQzoneListener {
        void onSuccess(String openId);

        void onError();
    }

    /**
     * Same as fetchOpenId.
     */
    public final void fetch(String accessToken) {
        fetchOpenId(accessToken);
    }
}
