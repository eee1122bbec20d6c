/*
 * Looks up the account uid for a Weibo access token through the Weibo API and reports the result
 * to a listener on the main thread. fetchUid stores the token in a field so the callbacks can
 * include it in login error reports. A non-empty reply is mapped to a uid object, the uid is saved
 * for the Sina Weibo account, and onUidFetched is posted. An empty reply, a mapping failure, or a
 * request failure posts onFetchFailed and sends an error report. The listener is called without a
 * null check, so it must not be null.
 */
package me.papa.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;

import me.papa.R;
import me.papa.model.WeiboUidInfo;
import me.papa.service.CustomObjectMapper;
import me.papa.login.utils.SinaWeiboAccount;
import me.papa.thirdparty.HttpManager;
import me.papa.thirdparty.ThirdParams;

public class WeiboApiUtils {

    WeiboApiUtils.FetchWeiboUidListener listener = null;
    /**
     * Callbacks from HttpManager are forwarded through this main-looper handler.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so each error report can include the token used for the request.
     */
    String accessToken = null;
    Context context = null;

    public WeiboApiUtils(Context context, WeiboApiUtils.FetchWeiboUidListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public final void fetchUid(String accessToken) {
        this.accessToken = accessToken;
        ThirdParams params = new ThirdParams();
        params.put("access_token", accessToken);

        // A GET request with the token as its only parameter; the reply text arrives in
        // onComplete, errors in onFailure.
        HttpManager.request(context, "https://api.weibo.com/2/account/get_uid.json", params, null, "GET",
            new HttpManager.ThirdPartyListener() {

                @Override
                public final void onComplete(String message) {
                    // An empty reply counts as failure. onFetchFailed is posted, then a report is sent
                    // with the token.
                    if (TextUtils.isEmpty(message)) {
                        handler.post(new Runnable() {

                            @Override
                            public final void run() {
                                listener.onFetchFailed();
                            }
                        });
                        Context context = WeiboApiUtils.this.context;
                        // The report message is a string resource followed by the reply, which is
                        // empty or null in this branch.
                        SendReport.loginErrReport(WeiboApiUtils.this.accessToken,
                            WeiboApiUtils.this.context.getResources()
                                    .getString(R.string.cannot_fetch_fiberuid)
                                    + message);
                    } else {
                        WeiboUidInfo uidInfo = null;
                        CustomObjectMapper objMapper = CustomObjectMapper
                                .getInstance(WeiboApiUtils.this.context);
                        try {
                            // If mapping fails, uidInfo stays null, so the branch below posts
                            // onFetchFailed.
                            uidInfo = objMapper.readValue(message, WeiboUidInfo.class);
                        } catch (IOException e) {
                            Context context = WeiboApiUtils.this.context;
                            SendReport.loginErrReport(
                                e,
                                WeiboApiUtils.this.accessToken,
                                WeiboApiUtils.this.context.getResources()
                                        .getString(R.string.cannot_handle_fetch_weiboinfo)
                                        + message);
                        }
                        if (uidInfo != null) {
                            // Declared final so the posted Runnable can capture it.
                            final String uid = uidInfo.getUid();
                            // The uid is saved before onUidFetched is posted.
                            SinaWeiboAccount.saveUid(context, uid);
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    listener.onUidFetched(uid);
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    listener.onFetchFailed();
                                }
                            });
                        }
                    }
                }

                @Override
                public final void onFailure(Exception exception) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            listener.onFetchFailed();
                        }
                    });
                    Context context = WeiboApiUtils.this.context;
                    SendReport.loginErrReport(
                        exception,
                        WeiboApiUtils.this.accessToken,
                        WeiboApiUtils.this.context.getResources().getString(
                            R.string.no_fiberuid));
                }

            });
    }

    /**
     * Results of fetchUid; each call arrives through the main-looper handler.
     */
    public interface FetchWeiboUidListener {
        void onUidFetched(String uid);

        void onFetchFailed();
    }
}
