/*
 * Lists purchasable PaBiInfo items fetched over the network and lets the user pay for one by
 * Alipay or through a web page. constructAndPerformRequest lazily builds one PaBiShopRequest and
 * one PaBiListCallbacks and reuses them on later calls; the callbacks fill the single PabiAdapter
 * from bindScrollListener. After payment, a SelfRequest refreshes the saved current user and self
 * info through SelfInfoCallback. The returningFromPayment flag links the paths. Alipay clears it,
 * so the activity finishes after the refresh. The web path sets it, so onResume triggers the
 * refresh and the screen stays open.
 */
package me.papa.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.PabiAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.PaBiShopRequest;
import me.papa.api.request.SelfRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.PaBiInfo;
import me.papa.model.SelfInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.service.AuthHelper;
import me.papa.utils.AlipayChargeUtil;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class PaBiShopFragment extends BaseListFragment {

    private PabiAdapter pabiAdapter;

    private PaBiShopRequest shopRequest;

    private PaBiListCallbacks listCallback;

    /**
     * Only the web-page choice sets this and only the Alipay choice clears it. While it is true,
     * onResume refreshes self info and SelfInfoCallback does not finish the activity.
     */
    private boolean returningFromPayment;

    @Override
    protected void onInflateHeader(LayoutInflater inflater) {
        // The header is added only if onCreateView has already found the list; otherwise it is
        // skipped silently.
        if (pullToRefreshListView != null) {
            View header = inflater.inflate(
                    R.layout.layout_pabishop_header, null);
            pullToRefreshListView.addHeaderView(header);
        }
    }

    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd, boolean needCache) {
        // Three guards in order: no activity; no connection, which shows a long toast and resets
        // the list's refresh state; or a request already loading. Each returns without sending
        // anything.
        if (getActivity() == null) {
            Log.d("PaBiShopFragment", "Fragment not attached to Activity");
            return;
        }
        if (!NetworkUtil.hasConnection()) {
            Toaster.toastLong(R.string.error_network_unkown);
            if (pullToRefreshListView != null)
                pullToRefreshListView.reset();
            return;
        }
        if (loading) {
            Log.d("PaBiShopFragment", "Is loading already set, not performing request");
            return;
        }
        if (listCallback == null) {
            listCallback = new PaBiListCallbacks();
        }
        // Built once with this fragment, R.layout.fragment_pabi and the shared callback, then
        // reused, so later calls only update its flags before perform.
        if (shopRequest == null) {
            shopRequest = new PaBiShopRequest(this, R.layout.fragment_pabi,
                    listCallback);
        }
        shopRequest.setClearOnAdd(clearOnAdd);
        shopRequest.setNeedCache(clearOnAdd);
        shopRequest.perform();
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {
            @Override
            public String getTitle() {
                return getString(R.string.pay_now);
            }
        };
    }

    @Override
    protected AbstractAdapter getAdapter() {
        // Same lazily created PabiAdapter as bindScrollListener, so the base class and the list
        // callbacks work on one instance.
        return bindScrollListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pabi, container, false);
        pullToRefreshListView = (PullToRefreshListView) view
                .findViewById(R.id.list);
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the web path leaves the flag true, so coming back from the web page refreshes self
        // info, and so does every later resume until the Alipay path clears it.
        if (returningFromPayment) {
            registerPlayCallbacks();
        }
    }

    protected PabiAdapter bindScrollListener() {
        if (pabiAdapter == null) {
            pabiAdapter = new PabiAdapter(this);
        }
        return pabiAdapter;
    }

    private void registerPlayCallbacks() {
        if (getActivity() != null) {
            // Runs through the fragment's loader manager; when detached, no refresh is made.
            new SelfRequest(getActivity(), getLoaderManager(),
                    new SelfInfoCallback()).perform();
        }
    }

    private class SelfInfoCallback extends
            AbstractApiCallbacks<SelfInfo> {

        @Override
        protected void onResponse(ApiResponse<SelfInfo> response) {
            ResponseMessage.show(response);
        }

        @Override
        protected void onSuccess2(SelfInfo selfInfo) {
            // The user and the full self info are saved only when the response carries a user.
            if (selfInfo != null && selfInfo.getUser() != null) {
                AuthHelper.getInstance().saveCurrentUser(selfInfo.getUser());
                AuthHelper.getInstance().saveSelf(selfInfo);
            }
        }

        @Override
        public void onRequestFinished() {
            // After an Alipay-triggered refresh the flag is false and the shop closes; after a
            // web-path refresh it is true and the shop stays. Exceptions thrown by finish are
            // swallowed.
            if (!returningFromPayment) {
                if (getActivity() != null) {
                    try {
                        getActivity().finish();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

    }

    /**
     * Offers the pay ways from R.array.pay_way; indexes 0 and 1 are handled, and any other index
     * does nothing.
     */
    public void OnClickCharge(final PaBiInfo info) {
        new PapaDialogBuilder(getActivity())
                .setTitle(R.string.choice_pay_way)
                .setItems(getResources().getStringArray(R.array.pay_way),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case 0:
                                        returningFromPayment = false;
                                        // The item id is passed as a string. On success, self info
                                        // is refreshed only while the fragment is resumed; failure
                                        // does nothing.
                                        new AlipayChargeUtil(getActivity(),
                                                "" + info.getId(),
                                                new AlipayChargeUtil.AlipayCallBack() {

                                                    @Override
                                                    public void onSuccess() {
                                                        if (isResumed())
                                                            registerPlayCallbacks();
                                                    }

                                                    @Override
                                                    public void onFailure() {

                                                    }
                                                });
                                        break;
                                    case 1:
                                        Bundle bundle = new Bundle();
                                        bundle.putString("web_url",
                                                "http://shop.example/alipay/charge/" + info.getId());
                                        bundle.putBoolean("resume_reload", false);
                                        // Opens the payment page in a new activity with
                                        // resume_reload false, then sets the flag so the next
                                        // onResume refreshes self info.
                                        FragmentUtils.navigateToInNewActivity(
                                                getActivity(),
                                                new CommonWebViewFragment(), bundle);
                                        returningFromPayment = true;
                                        break;
                                }
                            }
                        }).create().show();
    }

    class PaBiListCallbacks extends
            AbstractStreamingApiCallbacks<BaseListResponse<PaBiInfo>> {

        @Override
        protected void onResponse(ApiResponse<BaseListResponse<PaBiInfo>> response) {
            ResponseMessage.show(response);
        }

        @Override
        protected void onSuccess2(
                BaseListResponse<PaBiInfo> data) {
            // A missing or empty list leaves the current items in place. Otherwise the items are
            // replaced rather than appended, whatever clearOnAdd was, and the cursor and has-more
            // state come from the response.
            if (data != null
                    && data.getLooseListResponse() != null
                    && !CollectionUtils.isEmpty(data.getLooseListResponse()
                    .getList())) {
                bindScrollListener().clearItem();
                bindScrollListener().addItem(data.getLooseListResponse().getList());
                bindScrollListener().notifyDataSetChanged();
                setNextCursorId(data.getLooseListResponse().getNextCursorId());
                setNeedLoadMore(data.getLooseListResponse().getHasMore());
            }
            // Runs even for empty data, so the load-more footer and the refresh state are settled
            // on every success.
            pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
            pullToRefreshListView.onRefreshComplete();
        }

        @Override
        public void onRequestFinished() {
            // Calls toggleLoading when the request finishes; this is the state the loading guard
            // in constructAndPerformRequest checks.
            toggleLoading();
        }
    }
}
