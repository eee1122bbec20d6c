/*
 * Shows the friends found through Sina Weibo for inviting, or a bind prompt when Weibo is not
 * bound. onCreate loads bound from the stored status. onSetupViews picks the layout and creates
 * authInfo only in the unbound case. The bind button first tries SDK authorization, whose listener
 * stores the token and sends BindSinaRequest. After a cancel or an SDK error, a web view
 * authorization page opens instead, and its result, under request code 102, also ends in
 * BindSinaRequest. BindSinaCallback marks the account bound, reloads the list, and clears WebView
 * cookies when the request finishes.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sina.weibo.sdk.a.a_2;
import com.sina.weibo.sdk.a.c;

import me.papa.AppContext;
import me.papa.Constants;
import me.papa.R;
import me.papa.Variables;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.login.fragment.SinaAuthorizeWebViewFragment;
import me.papa.login.request.BindSinaRequest;
import me.papa.login.utils.SinaWeiboAccount;
import me.papa.model.InternalInfo;
import me.papa.model.NeverBound;
import me.papa.store.UserStore;
import me.papa.utils.FragmentUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.NumberUtils;
import me.papa.utils.SendReport;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.widget.pulltorefresh.PullToRefreshBase;

public class InviteSinaWeiboFragment extends InviteListFragment {
    /**
     * True once the stored status is "Binded" or a bind succeeds. It is returned by
     * isSearchEnabled and decides the layout in onSetupViews.
     */
    private boolean bound;
    /**
     * Set when SDK authorization is cancelled. From then on the bind button goes straight to the
     * web view page. Nothing in this class sets it back to false.
     */
    private boolean cancelled;
    /**
     * Created in onSetupViews only when unbound, and handed to each SDK authorization attempt
     * started from the bind button.
     */
    private a_2 authInfo;
    /**
     * Filled either by the web view result or by SinaAuthListener.onComplete, and sent with
     * BindSinaRequest.
     */
    private String accessToken;
    /**
     * Set on each SDK attempt from the bind button. onActivityResult forwards SDK results to it,
     * and opens the web view page instead while it is still null.
     */
    public com.sina.weibo.sdk.a.a.a weiboAuthorize;

    /**
     * Only "Binded", "UnBind" and "Expired" change bound. Any other status leaves it unchanged,
     * which is false on a new fragment.
     */
    private void loadBindStatus() {
        if (StringUtils.equals(Variables.getBindSinaStatus(), "Binded")) {
            bound = true;
        }
        else if (StringUtils.equals(Variables.getBindSinaStatus(), "UnBind")
                ||StringUtils.equals(Variables.getBindSinaStatus(), "Expired")) {
            bound = false;
        }
    }

    @Override
    public InternalInfo.ConnectType getConnectType() {
        return InternalInfo.ConnectType.Weibo;
    }

    @Override
    public boolean isEnableAnalytics() {
        return true;
    }

    @Override
    public boolean isInViewPager() {
        return true;
    }

    public static InviteSinaWeiboFragment newInstance(Bundle bundle) {
        InviteSinaWeiboFragment fragment = new InviteSinaWeiboFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadBindStatus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of either 110 or 111 is reported as an authorization error and stops
        // before any request-code handling.
        if(resultCode == 110
                || resultCode == 111){
            Toaster.toastShort(R.string.authorization_err);
            return;
        }
        switch(requestCode){
            // 102 is the request code that navigateToSinaAuthorize uses, so this branch reads the
            // token and uid returned by the web view page. A null intent or a result other than
            // RESULT_OK does nothing.
            case 102:
                if(data != null && resultCode == Activity.RESULT_OK){
                    accessToken = data.getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN");
                    String uid = data.getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_SINA_UID");
                    // With an empty token no bind request is sent.
                    if(!TextUtils.isEmpty(accessToken)) {
                        new BindSinaRequest(InviteSinaWeiboFragment.this, new BindSinaCallback())
                                .perform(accessToken, null, uid);
                    }
                }
                break;
            case Constants.REQUEST_CODE_SINA_AUTH_ACTIVITY_CODE:
                // SDK results are forwarded to the stored authorizer. When there is none, the user
                // is sent to the web view page instead.
                if(weiboAuthorize != null) {
                    weiboAuthorize.authorizeCallBack(requestCode, resultCode, data);
                }
                else {
                    navigateToSinaAuthorize();
                }
                break;
        }
    }

    @Override
    protected boolean isSearchEnabled() {
        return bound;
    }

    /**
     * Handles every BindSinaRequest sent from either authorization path. It shows the loading
     * dialog on start, reports failures through bindErrToaster, and clears cookies before
     * dismissing the dialog when the request finishes.
     */
    private class BindSinaCallback extends AbstractApiCallbacks<NeverBound> {

        @Override
        protected void onRequestFail(ApiResponse<NeverBound> response) {
            bindErrToaster(response);
        }

        @Override
        public void onRequestStart() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LoadingDialogFragment.newInstance(R.string.bind_loading).showLoadingAllowingStateLoss(
                            getFragmentManager(), "InviteListFragment");
                }
            });
        }

        @Override
        protected void onSuccess(NeverBound responseData) {
            // Saves the bound state in UserStore and Variables, so a later loadBindStatus reads
            // "Binded" and shows the list.
            UserStore.setBindSinaWeibo(true);
            bound = true;
            BindFragment.setReloadProfile();
            Variables.setBindSinaStatus("Binded");

            // Hides the bind prompt, restores pull-to-refresh and load-more, and then reloads the
            // list afresh through initFetchList.
            doBindLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listView.showLoadMoreView(true);
            listView.setMode(PullToRefreshBase.Mode.getDefault());
            setNeedLoadMore(true);
            initFetchList();
            // The update broadcast is skipped when the fragment is detached and getActivity() is
            // null.
            if (getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                        new Intent("ACTION_UPDATE_COUNT"));
            }
        }

        @Override
        public void onRequestFinished() {
            // CookieSyncManager.createInstance runs before CookieManager is used, as older Android
            // versions require. All WebView cookies are then removed when the bind request
            // finishes.
            CookieSyncManager.createInstance(getActivity());
            CookieManager manager = CookieManager.getInstance();
            manager.removeAllCookie();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LoadingDialogFragment.dismissLoading(getFragmentManager(), "InviteListFragment");
                }
            });
        }
    }

    private class SinaAuthListener implements c {

        @Override
        public void onComplete(Bundle values) {
            // The token field is overwritten before the empty check, so an empty result still
            // replaces any earlier token.
            accessToken = values.getString("access_token");
            final String expires_in = values.getString("expires_in");
            String uid = values.getString("uid");
            if (!TextUtils.isEmpty(accessToken)) {
                // expires_in arrives as a string and is converted with NumberUtils.toLong. The
                // token and expiry are then saved to SinaWeiboAccount before the bind request is
                // sent.
                Long expires = NumberUtils.toLong(expires_in);
                SinaWeiboAccount.store(getActivity(), accessToken, null, expires.longValue());
                new BindSinaRequest(InviteSinaWeiboFragment.this, new BindSinaCallback())
                        .perform(accessToken, null, uid);
            }
        }

        @Override
        public void onCancel() {
            // Only sets the flag, so the next press of the bind button opens the web view page
            // instead of the SDK.
            cancelled = true;
        }

        @Override
        public void onWeiboException(com.sina.weibo.sdk.b.c exception) {
            // An SDK error shows a toast, is sent with SendReport.loginErrReport, and moves the
            // user straight to the web view authorization.
            Toaster.toastLong(R.string.bind_weibosdk_err);
            SendReport.loginErrReport(exception);
            navigateToSinaAuthorize();
        }
    }

    /**
     * Posts a handler task that opens SinaAuthorizeWebViewFragment in a new activity with the Sina
     * authorize URL. It asks for request code 102, which onActivityResult turns into a bind
     * request.
     */
    private void navigateToSinaAuthorize() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                args
                        .putString("BaseAuthorizeWebViewFragment.ARGUMENT_URL", SinaWeiboAccount.getSinaAuthorizeUrl());
                FragmentUtils
                        .navigateToInNewActivityForResult(InviteSinaWeiboFragment.this, new SinaAuthorizeWebViewFragment(),
                                args, 102);
            }
        });
    }

    @Override
    protected void onSetupViews() {
        doBindContent.setText(AppContext.getContext().getString(R.string.unbind_sina_weibo_content));
        if(!isSearchEnabled()){
            // Built only in the unbound branch, because SDK authorization can only be started from
            // the bind button shown here.
            authInfo = new a_2(getActivity(), "YOUR_WEIBO_APP_KEY", "http://app.example/user/connect/sina/token",
                    "all,invitation_write");
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
            doBindLayout.setVisibility(View.VISIBLE);
            doBindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getActivity() != null && !NetworkUtil.hasConnection()){
                        Toaster.toastLong(R.string.error_network_unkown);
                    }
                    else if(cancelled){
                        navigateToSinaAuthorize();
                    }
                    else{
                        // A new authorizer is made on each press and kept in weiboAuthorize, so
                        // onActivityResult can forward the SDK's result to it.
                        weiboAuthorize = new com.sina.weibo.sdk.a.a.a(getActivity(), authInfo);
                        weiboAuthorize.authorize(new SinaAuthListener());
                    }
                }
            });

        }
        else {
            listView.setMode(PullToRefreshBase.Mode.getDefault());
            doBindLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setupSearchListeners() {
        super.setupSearchListeners();
        searchInput.setHint(getString(R.string.search_friend_from_sinaweibo));
    }

    @Override
    protected String getRecommendInternalUrl() {
        return "recommend/sina/internal";
    }

    @Override
    protected String inviteType() {
        return "sina_weibo";
    }

}
