/*
 * Shows the friends found through QQ for inviting, or a bind prompt when the QQ account is not yet
 * bound. onCreate reads the stored bind status into bound, and onSetupViews uses that flag to
 * choose between the list and the prompt. The prompt's button starts QQ authorization. The access
 * token comes back in onActivityResult, is passed to QQApiUtil to get the open id, and is then
 * sent with BindQQRequest. BindQQCallback marks the account bound, may sync Qzone on a first bind,
 * and reveals and reloads the list. accessToken and openId are shared between the activity result,
 * the bind request and syncQzone.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import me.papa.AppContext;
import me.papa.R;
import me.papa.Variables;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.login.request.BindQQRequest;
import me.papa.login.utils.QQAccount;
import me.papa.login.utils.QQApiUtil;
import me.papa.utils.ThirdPartyShareUtil;
import me.papa.model.InternalInfo;
import me.papa.model.NeverBound;
import me.papa.store.UserStore;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.widget.pulltorefresh.PullToRefreshBase;

public class InviteQQweiboFragment extends InviteListFragment {
    /**
     * True once the stored status is "Binded" or a bind succeeds. isSearchEnabled returns it, so
     * it also decides which layout onSetupViews builds.
     */
    private boolean bound;
    /**
     * Set from the authorization result in onActivityResult, then read by bindQQAccount and
     * syncQzone.
     */
    private String accessToken;
    private String openId;

    /**
     * Shows the loading dialog through the handler, then asks QQApiUtil for the open id using the
     * token. On success bindQQAccount sends the bind request, and BindQQCallback.onRequestFinished
     * later dismisses the dialog. On failure the dialog is dismissed here and nothing is sent.
     */
    private void bindQQWithToken(String codeResp) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LoadingDialogFragment.newInstance(R.string.bind_loading).showLoadingAllowingStateLoss(
                        getFragmentManager(), "InviteListFragment");
            }
        });
        new QQApiUtil(getActivity(), new QQApiUtil.FetchQQListener() {

            @Override
            public void onFail() {
                LoadingDialogFragment.dismissLoading(getFragmentManager(), "InviteListFragment");
            }

            @Override
            public void onSuccess(String tokenResp) {
                bindQQAccount();
            }

        }).openId(codeResp);
    }

    /**
     * Only the three known statuses change bound. Any other value leaves it as it was, which is
     * false on a new fragment.
     */
    private void loadBindStatus() {
        if (StringUtils.equals(Variables.getBindQQStatus(), "Binded")) {
            bound = true;
        }
        else if (StringUtils.equals(Variables.getBindQQStatus(), "UnBind")
                ||StringUtils.equals(Variables.getBindQQStatus(), "Expired")){
            bound = false;
        }
    }

    @Override
    public boolean isEnableAnalytics() {
        return true;
    }

    /**
     * Takes the open id from the stored QQAccount when one exists. Otherwise openId keeps its
     * earlier value and the request is still sent with the current accessToken.
     */
    private void bindQQAccount() {
        QQAccount qqActs = QQAccount.get(getActivity());
        if (qqActs != null) {
            openId = qqActs.getOpenId();
        }
        new BindQQRequest(this, new BindQQCallback()).perform(accessToken,
                openId);
    }

    public static InviteQQweiboFragment newInstance(Bundle bundle) {
        InviteQQweiboFragment fragment = new InviteQQweiboFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public boolean isInViewPager() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("InviteListFragment", "onActivityResultrequestCode" + requestCode + "resultCode" + resultCode);
        // result code 110 signals a failed authorization
        if(resultCode == 110){
            Toaster.toastShort(R.string.authorization_err);
            return;
        }
        // Only request code 101 is handled here. A null intent or a result other than RESULT_OK
        // does nothing. The token is kept in the field because bindQQAccount and syncQzone read it
        // later.
        switch(requestCode){
            case 101:
                if(data != null && resultCode == Activity.RESULT_OK){
                    accessToken = data.getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN");
                    bindQQWithToken(accessToken);
                }
                break;
        }

    }

    @Override
    protected boolean isSearchEnabled() {
        return bound;
    }

    @Override
    protected int getNoSearchResultId() {
        return R.string.no_invite_qqweibo_search_result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadBindStatus();
    }

    @Override
    protected String getRequestPath() {
        // While searching is set, the list is fetched from the QQ connect search path; otherwise
        // it comes from the external recommendations path.
        return searching ? "search/qqconnect" : "recommend/qqweibo/external";
    }

    /**
     * Sync runs if either value is non-empty. shareUtil must already be set, which
     * BindQQCallback.onSuccess does just before the call.
     */
    protected void syncQzone() {
        if (!TextUtils.isEmpty(accessToken) || !TextUtils.isEmpty(openId)) {
            shareUtil.syncQzoneOnBind(accessToken, openId, R.string.sync_thirdparty_bind_title,
                    R.string.sync_thirdparty_qzone_content);
        }
    }

    /**
     * Handles the BindQQRequest result. A failure is reported through bindErrToaster, and
     * onRequestFinished dismisses the loading dialog that bindQQWithToken showed.
     */
    private class BindQQCallback extends AbstractApiCallbacks<NeverBound> {

        @Override
        protected void onRequestFail(ApiResponse<NeverBound> response) {
            bindErrToaster(response);
        }

        @Override
        protected void onSuccess(NeverBound data) {
            // A null response is treated as "not a first bind", so no share settings are loaded
            // and no Qzone sync runs.
            boolean neverBinded = (data != null && data.getNeverBound());
            // Saves the bound state in UserStore and Variables, so a later loadBindStatus reads
            // "Binded" and the list is shown at once.
            UserStore.setBindQQweibo(true);
            bound = true;
            BindFragment.setReloadProfile();
            Variables.setBindQQStatus("Binded");
            if (neverBinded) {
                shareUtil = new ThirdPartyShareUtil(getActivity());
                shareUtil.loadSettings();
                syncQzone();
            }
            // Hides the bind prompt and restores pull-to-refresh, which initUnbindView had
            // disabled. more pages are allowed again and initFetchList loads afresh.
            doBindLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listView.showLoadMoreView(true);
            listView.setMode(PullToRefreshBase.Mode.getDefault());
            setNeedLoadMore(true);
            initFetchList();
            // The broadcast is skipped when the fragment is no longer attached, because
            // getActivity() would then be null.
            if (getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                        new Intent("ACTION_UPDATE_COUNT"));
            }
        }

        @Override
        public void onRequestFinished() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LoadingDialogFragment.dismissLoading(getFragmentManager(), "InviteListFragment");
                }
            });
        }
    }

    @Override
    protected int getEmptyTextResId() {
        return R.string.no_qqweibo_friends_result;
    }

    /**
     * With bound false, pull-to-refresh is disabled and the bind prompt is shown; its button
     * checks the connection before starting authorization. With bound true, the default refresh
     * mode is restored and the prompt is hidden.
     */
    @Override
    protected void onSetupViews() {
        doBindContent.setText(AppContext.getContext().getString(R.string.unbind_qq_weibo_content));
        if(!isSearchEnabled()){
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
            doBindLayout.setVisibility(View.VISIBLE);
            doBindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getActivity() != null && !NetworkUtil.hasConnection()){
                        Toaster.toastLong(R.string.error_network_unkown);
                    }
                    else{
                        // Authorization is started from the parent fragment, not from this one.
                        QQApiUtil.startAuthorization(getParentFragment());
                    }
                }
            });
        }
        else{
            listView.setMode(PullToRefreshBase.Mode.getDefault());
            doBindLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setupSearchListeners() {
        super.setupSearchListeners();
        searchInput.setHint(getString(R.string.search_friend_from_qqweibo));
    }

    @Override
    public String getRecommendInternalUrl() {
        return "recommend/qqweibo/internal";
    }

    @Override
    public InternalInfo.ConnectType getConnectType() {
        return InternalInfo.ConnectType.QqConnect;
    }

    @Override
    public String inviteType() {
        return "qq_weibo";        
    }
}
