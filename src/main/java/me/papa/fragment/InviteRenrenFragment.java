/*
 * Shows the friends found through Renren for inviting, or a bind prompt when Renren is not bound.
 * onCreate loads bound from the stored status, and onSetupViews picks the layout from it. The
 * prompt button runs authorizeRenren, whose login listener posts a BindRenrenRequest built from
 * the RennClient's token, mac key and uid. BindRenrenCallback shows a loading dialog when the
 * request starts and dismisses it when the request finishes. On success it marks Renren bound and
 * reloads the list.
 */
package me.papa.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.renn.rennsdk.RennClient;

import me.papa.AppContext;
import me.papa.R;
import me.papa.Variables;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.login.request.BindRenrenRequest;
import me.papa.login.utils.RenrenApiUtil;
import me.papa.model.InternalInfo;
import me.papa.model.NeverBound;
import me.papa.store.UserStore;
import me.papa.utils.NetworkUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.widget.pulltorefresh.PullToRefreshBase;

public class InviteRenrenFragment extends InviteListFragment {
    /**
     * True once the stored status is "Binded" or a bind succeeds. It is returned by
     * isSearchEnabled and decides the layout in onSetupViews.
     */
    private boolean bound;
    /**
     * Replaced by a new RenrenApiUtil on each authorization attempt.
     */
    private RenrenApiUtil renrenApi;

    /**
     * Only "Binded", "UnBind" and "Expired" change bound. Any other status leaves it unchanged,
     * which is false on a new fragment.
     */
    private void loadBindStatus() {
        if (StringUtils.equals(Variables.getBindRenrenStatus(), "Binded")) {
            bound = true;
        }
        else if (StringUtils.equals(Variables.getBindRenrenStatus(), "UnBind")
                ||StringUtils.equals(Variables.getBindRenrenStatus(), "Expired")){
            bound = false;
        }
    }

    @Override
    public boolean isEnableAnalytics() {
        return true;
    }

    /**
     * On a successful login, the bind request is posted to the handler. It carries the access
     * token, null as the second value, the mac key, and the uid as a string. A cancelled login
     * does nothing, so the bind prompt stays visible.
     */
    private void authorizeRenren() {
        renrenApi = new RenrenApiUtil();
        renrenApi.authorization(getActivity(), new RenrenApiUtil.RenrenLoginListener() {
            @Override
            public void onSuccess(final RennClient rennClient) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new BindRenrenRequest(InviteRenrenFragment.this, new BindRenrenCallback())
                                .perform(rennClient.getAccessToken().accessToken, null, rennClient
                                        .getAccessToken().macKey,rennClient.getUid().toString());
                    }
                });
            }

            @Override
            public void onCanceled() {
            }
        });
    }

    public static InviteRenrenFragment newInstance(Bundle bundle) {
        InviteRenrenFragment fragment = new InviteRenrenFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public boolean isInViewPager() {
        return true;
    }

    @Override
    protected boolean isSearchEnabled() {
        return bound;
    }

    @Override
    protected int getNoSearchResultId() {
        return R.string.no_invite_renren_search_result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadBindStatus();
    }

    @Override
    protected String getRequestPath() {
        // While searching is set, the list is fetched from the Renren search path; otherwise it
        // comes from the external recommendations path.
        return searching ? "search/renren" : "recommend/renren/external";
    }

    @Override
    protected int getEmptyTextResId() {
        return R.string.no_renren_friends_result;
    }

    /**
     * Handles the BindRenrenRequest result. The loading dialog is shown in onRequestStart and
     * dismissed in onRequestFinished, and failures are reported through bindErrToaster.
     */
    private class BindRenrenCallback extends AbstractApiCallbacks<NeverBound> {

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
            // "Binded".
            UserStore.setBindRenren(true);
            bound = true;
            BindFragment.setReloadProfile();
            Variables.setBindRenrenStatus("Binded");
            // Hides the bind prompt and restores pull-to-refresh, which onSetupViews had disabled
            // for the unbound layout.
            doBindLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listView.showLoadMoreView(true);
            listView.setMode(PullToRefreshBase.Mode.getDefault());
            setNeedLoadMore(true);
            // more pages are allowed again before initFetchList loads the list afresh.
            initFetchList();
            // The update broadcast is skipped if the fragment has been detached and getActivity()
            // is null.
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

    /**
     * With bound false, pull-to-refresh is disabled and the bind prompt is shown. Its button
     * toasts when there is no connection and otherwise runs authorizeRenren. With bound true, the
     * default mode is restored and the prompt is hidden.
     */
    @Override
    protected void onSetupViews() {
        doBindContent.setText(AppContext.getContext().getString(R.string.unbind_renren_content));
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
                        authorizeRenren();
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
        searchInput.setHint(getString(R.string.search_friend_from_renren));
    }

    @Override
    public String getRecommendInternalUrl() {
        return "recommend/renren/internal";
    }

    @Override
    public InternalInfo.ConnectType getConnectType() {
        return InternalInfo.ConnectType.Renren;
    }

    @Override
    public String inviteType() {
        return "renren";
    }
}
