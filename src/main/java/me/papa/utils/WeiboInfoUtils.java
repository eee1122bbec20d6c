/*
 * Fetches a Weibo user's profile with an access token and uid, and hands the display name,
 * description and large avatar URL back on the main thread. fetchInfo sends the request through
 * HttpManager with InfoResponseListener as the callback. That listener parses the body into
 * WeiboRegisterInfo and posts either an InfoDeliveryTask to FetchWeiboInfoListener or an
 * ErrorToastTask. Failures are also logged through SendReport together with the token.
 */
package me.papa.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import java.io.IOException;

import me.papa.R;
import me.papa.model.WeiboRegisterInfo;
import me.papa.service.CustomObjectMapper;
import me.papa.thirdparty.HttpManager;
import me.papa.thirdparty.ThirdParams;

public class WeiboInfoUtils
{
    String accessToken = null;
    /**
     * Every result and error is posted here, so the UI work runs on the main thread whatever
     * thread HttpManager calls back on.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    WeiboInfoUtils.FetchWeiboInfoListener listener;
    Context context;

    public WeiboInfoUtils(Context ctx, String accessToken, WeiboInfoUtils.FetchWeiboInfoListener listener)
    {
        this.context = ctx;
        this.listener = listener;
        this.accessToken = accessToken;
    }

    /**
     * Returns at once; the outcome arrives later through the listener or as an error toast.
     */
    public final void fetchInfo(String uid)
    {
        ThirdParams params = new ThirdParams();
        params.put("access_token", this.accessToken);
        params.put("uid", uid);
        // GET on users/show.json with the token and uid as its parameters; the reply comes back
        // through InfoResponseListener.
        HttpManager.request(this.context, "https://api.weibo.com/2/users/show.json", params, null, "GET", new InfoResponseListener(this));
    }

    public interface FetchWeiboInfoListener {
        void onInfoFetched(String name, String desc, String image);
    }

    static final class InfoResponseListener implements HttpManager.ThirdPartyListener {
        final WeiboInfoUtils thisUtils;

        InfoResponseListener(WeiboInfoUtils utils) {
            this.thisUtils = utils;
        }

        @Override
        public final void onFailure(Exception e) {
            // A transport failure reports the exception with the token, then toasts the generic
            // fetch error.
            SendReport.loginErrReport(e, this.thisUtils.accessToken,
                    this.thisUtils.context.getResources().getString(R.string.weibo_info_report_exception));
            this.thisUtils.handler.post(new ErrorToastTask(this.thisUtils, R.string.weibo_show_fetch_err));
        }

        @Override
        public final void onSuccess(String response) {
            // An empty body counts as a failure: it shows the same toast as a transport error but
            // is reported with its own empty-response message.
            if (TextUtils.isEmpty(response)) {
                this.thisUtils.handler.post(new ErrorToastTask(this.thisUtils, R.string.weibo_show_fetch_err));
                SendReport.loginErrReport(this.thisUtils.accessToken,
                        this.thisUtils.context.getResources().getString(R.string.weibo_info_report_empty));
            } else {
                CustomObjectMapper mapper = CustomObjectMapper.getInstance(this.thisUtils.context);
                try {
                    // A parse failure and a null result both end at the JSON-error toast below;
                    // only the parse failure is also reported.
                    WeiboRegisterInfo info = mapper.readValue(response, WeiboRegisterInfo.class);
                    if (info != null) {
                        String name = info.getName();
                        String description = info.getDescription();
                        String image = info.getAvatar_large();
                        // The return skips the JSON-error toast once a profile has been delivered.
                        this.thisUtils.handler.post(new InfoDeliveryTask(this, name, description, image));
                        return;
                    }
                } catch (IOException e) {
                    // The raw response text is appended to the report message so the body that
                    // failed to parse can be inspected.
                    SendReport.loginErrReport(this.thisUtils.accessToken,
                            this.thisUtils.context.getResources().getString(R.string.weibo_info_report_json) + response);
                }

                this.thisUtils.handler.post(new ErrorToastTask(this.thisUtils, R.string.sina_show_json_err));
            }
        }
    }

    static final class InfoDeliveryTask implements Runnable {
        final InfoResponseListener owner;
        final String description;
        final String image;
        final String name;

        InfoDeliveryTask(InfoResponseListener owner, String name, String description, String image) {
            this.owner = owner;
            this.name = name;
            this.description = description;
            this.image = image;
        }

        @Override
        public final void run() {
            // Runs on the main thread and passes the three parsed fields to the listener given to
            // the constructor.
            this.owner.thisUtils.listener.onInfoFetched(this.name, this.description, this.image);
        }
    }

    static final class ErrorToastTask implements Runnable {
        final WeiboInfoUtils thisUtils;
        final int errorResId;

        ErrorToastTask(WeiboInfoUtils utils, int errorResId) {
            this.thisUtils = utils;
            this.errorResId = errorResId;
        }

        @Override
        public final void run() {
            // Dismisses the loading dialog before showing the string resource, as WeiboErrorUtil
            // does for numeric codes.
            LoadingDialog.dismissLoading();
            Toaster.showResource(this.thisUtils.context, this.errorResId);
        }
    }
}
