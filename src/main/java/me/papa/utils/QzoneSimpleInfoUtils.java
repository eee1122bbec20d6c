/*
 * Fetches a QQ user's nickname and avatar URL from the Graph get_simple_userinfo call, given an
 * access token and openid, and hands them to the listener on the main thread. The listener hears
 * only of success. An HTTP exception, an empty reply or an unparseable reply each end with the
 * loading dialog dismissed and a toast. Each of those cases is also reported through SendReport,
 * using the token and openid kept in fields.
 */
package me.papa.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;

import me.papa.R;
import me.papa.model.QzoneSimpleInfo;
import me.papa.service.CustomObjectMapper;
import me.papa.thirdparty.HttpManager;
import me.papa.thirdparty.ThirdParams;

public class QzoneSimpleInfoUtils {

    Context context;
    QzoneSimpleInfoUtils.FetchQzoneSimpleInfoListener listener;

    String openId;
    String accessToken;
    /**
     * Main-looper handler, so the listener and toasts run on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public QzoneSimpleInfoUtils(Context context, QzoneSimpleInfoUtils.FetchQzoneSimpleInfoListener listener) {
        this.context = context;
        this.listener = listener;
    }

    // Returns the first non-empty url, preferring the largest figure.
    private static String getAvailableFigureUrl(String figureUrl, String figureUrl1, String figureUrl2) {
        // figureUrl2 is used as is when set; only when it is empty do figureUrl1 and then
        // figureUrl fill in. For example ("a", "", "") gives "a", and all empty gives null.
        if (TextUtils.isEmpty(figureUrl2)) {
            if (!TextUtils.isEmpty(figureUrl1)) {
                figureUrl2 = figureUrl1;
            } else if (!TextUtils.isEmpty(figureUrl)) {
                figureUrl2 = figureUrl;
            } else {
                figureUrl2 = null;
            }
        }
        return figureUrl2;
    }

    public final void fetchSimpleInfo(final String accessToken, final String openId) {
        this.accessToken = accessToken;
        this.openId = openId;
        final ThirdParams params = new ThirdParams();
        params.put("access_token", accessToken);
        params.put("oauth_consumer_key", "YOUR_QQ_APP_ID");
        params.put("openid", openId);
        // format=json asks for a plain JSON body, which is parsed directly without stripping a
        // callback wrapper.
        params.put("format", "json");
        HttpManager.request(context, "https://graph.qq.com/user/get_simple_userinfo", params, null, "GET", new HttpManager.ThirdPartyListener() {
            @Override
            public final void onException(Exception ex) {
                final int msg = R.string.error_text_qzone_simple_info_api;
                handler.post(new Runnable() {
                    public void run() {
                        LoadingDialog.dismissLoading();
                        Toaster.show(context, msg);
                    }
                });
                SendReport.loginErrReport(ex, QzoneSimpleInfoUtils.this.accessToken, QzoneSimpleInfoUtils.this.openId, context.getResources().getString(R.string.error_exception_when_call_qzone_simple_info_api));
            }


            @Override
            public final void onComplete(String response) {
                if (!TextUtils.isEmpty(response)) {
                    QzoneSimpleInfo simpleInfo = null;
                    CustomObjectMapper objectMapper = CustomObjectMapper.getInstance(context);
                    try {
                        simpleInfo = objectMapper.readValue(response, QzoneSimpleInfo.class);
                    } catch (IOException e) {
                        // The raw response is appended to the report text; simpleInfo stays null,
                        // so the json error toast below still shows.
                        SendReport.loginErrReport(QzoneSimpleInfoUtils.this.accessToken, QzoneSimpleInfoUtils.this.openId, context.getResources().getString(R.string.error_exception_when_call_qzone_simple_info_json) + response);
                    }
                    if (simpleInfo != null) {
                        final String nickname = simpleInfo.getNickname();
                        // The nickname is passed as given, while the avatar falls back through the
                        // three URL fields.
                        final String figureUrl = getAvailableFigureUrl(simpleInfo.getFigureurl(), simpleInfo.getFigureurl_1(), simpleInfo.getFigureurl_2());
                        handler.post(new Runnable() {
                            public void run() {
                                listener.onSuccess(nickname, figureUrl);
                            }
                        });
                    } else {
                        final int msg = R.string.qq_userinfo_json_err;
                        handler.post(new Runnable() {
                            public void run() {
                                LoadingDialog.dismissLoading();
                                Toaster.show(context, msg);
                            }
                        });
                    }
                } else {
                    final int msg = R.string.error_text_qzone_simple_info_api;
                    handler.post(new Runnable() {
                        public void run() {
                            LoadingDialog.dismissLoading();
                            Toaster.show(context, msg);
                        }
                    });
                    SendReport.loginErrReport(QzoneSimpleInfoUtils.this.accessToken, QzoneSimpleInfoUtils.this.openId, context.getResources().getString(R.string.error_exception_when_call_qzone_simple_info_api));
                }
            }
        });
    }


    public static interface FetchQzoneSimpleInfoListener {
        void onSuccess(String nickname, String figureUrl);
    }
}
