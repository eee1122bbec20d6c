/*
 * Shows a paged list of people near the current location, with the signed-in user placed first as
 * a locally built entry after each refresh. loadData checks attachment, network, location and the
 * loading flag, then builds a NearbyPeopleListRequest whose URL joins the base path, count, last
 * id and location parameters. It passes results to StreamingRequestCallbacks, which fills the
 * adapter and stores the next cursor. On the first load after onCreate, and again after a failed
 * send, it also sends the device position through RecordMeRequest, unless the user chose to be
 * hidden.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import me.papa.Preferences;
import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.NearbyPeopleAdapter;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.request.NearbyPeopleListRequest;
import me.papa.api.request.RecordMeRequest;
import me.papa.model.NearbyPeopleResponse;
import me.papa.model.NearbyPersonInfo;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.store.UserStore;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.Log;
import me.papa.utils.Toaster;

public class NearbyPeopleFragment extends BaseNearbyFragment {

    /**
     * Read from Preferences in onCreate; when true, the self entry shows the hidden-distance
     * string and loadData does not send the position.
     */
    boolean nearbyInvisible;

    /**
     * Set true in onCreate and cleared just before a RecordMeRequest is sent, so the position goes
     * out once per fragment creation; RecordMeCallbacks sets it back on error so a later load
     * retries.
     */
    private boolean recordme;

    private NearbyPeopleListRequest listRequest;

    /**
     * Signed-in user from AuthHelper, read in onCreate; it becomes the user of the self entry that
     * heads the list after a refresh.
     */
    UserInfo currentUser;

    private NearbyPeopleAdapter adapter;

    public class StreamingRequestCallbacks extends AbstractStreamingApiCallbacks {

        final NearbyPeopleFragment fragment;

        /**
         * Set by loadData before the page request starts; a true value makes onSuccess clear the
         * adapter and insert the self entry, and it is reset afterwards so later pages only
         * append.
         */
        boolean refresh;

        protected StreamingRequestCallbacks(NearbyPeopleFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        protected void onSuccess(Object data) {
            NearbyPeopleResponse response = (NearbyPeopleResponse) data;
            // 如果是刷新的话需要清空视图
            if (this.refresh) {
                this.fragment.getAdapter().clearItem();
                // The self entry is built here rather than taken from the response: distance 0 and
                // a label of either the hidden-distance string or "0m", added before the fetched
                // people so it heads the list.
                NearbyPersonInfo selfCandidate = new NearbyPersonInfo();
                selfCandidate.setUser(fragment.currentUser);
                selfCandidate.setDistance(0);
                if (fragment.nearbyInvisible) {
                    selfCandidate.setSelfDistance(fragment.getResources().getString(R.string.hidden_distance));
                } else {
                    selfCandidate.setSelfDistance("0m");
                }

                this.fragment.getAdapter().addItem(selfCandidate);
            }

            this.refresh = false;

            // Fetched people are appended after the self entry, and the response's last id becomes
            // the cursor for the next page.
            List<NearbyPersonInfo> result = response.getItems();

            // 设置last id
            this.fragment.setNextCursorId(response.getLastId());

            // 增加数据
            this.fragment.getAdapter().addItem(result);
            this.fragment.getAdapter().notifyDataSetChanged();
            this.fragment.listView.showLoadMoreView(fragment.isLoadMoreEnabled());

            this.fragment.updateLoadMoreView();
            this.fragment.onDataReady();
        }

        @Override
        protected void onError(ApiResponse response) {
            // A failure only shows a generic toast and redraws; rows already in the adapter are
            // kept, nothing is cleared.
            Toaster.show(this.fragment.getActivity(), R.string.unknown_error_message);
            this.fragment.getAdapter().notifyDataSetChanged();

            super.onError(response);
        }

        @Override
        public void onRequestStart() {
            // onRequestStart and onRequestFinished each call toggleLoading, bracketing every
            // request; the finish side also ends the pull-to-refresh animation.
            this.fragment.toggleLoading();
        }

        @Override
        public void onRequestFinished() {
            this.fragment.toggleLoading();
            this.fragment.listView.onRefreshComplete();
        }

    }

    @Override
    protected final void loadData(boolean refresh) {
        // Returns early when detached, since the network check, toasts and resources below need an
        // Activity.
        if (this.getActivity() == null) {
            Log.d("NearbyPeopleFragment", "NearbyFragment not attached to Activity");
            return;
        }

        // ApiHttpClient is initialised with the Activity before its network check; with no network
        // the list's pull state is reset and load-more hidden before the toast.
        ApiHttpClient.init(getActivity());
        if (!ApiHttpClient.isNetworkAvailable()) {
            if (this.listView != null) {
                this.listView.reset();
                this.listView.showLoadMoreView(false);
            }

            Toaster.show(getActivity(), R.string.msg_check_network);
            return;
        }

        // Without a location fix no request is made, because the location part of the URL comes
        // from locationInfo.
        if (this.locationInfo == null) {
            Log.d("NearbyPeopleFragment", "Failed to detect location");
            return;
        }

        // Skips the request while one is already running, for refreshes and next pages alike.
        if (loading == true) {
            Log.d("NearbyPeopleFragment", "Is loading already set, not performing request");
            return;
        }

        if (emptyView != null)
            emptyView.setVisibility(View.GONE);

        // A new callbacks object and request are made on every call, so the refresh flag belongs
        // to this one request.
        final StreamingRequestCallbacks callbacks = new StreamingRequestCallbacks(this);
        this.listRequest = new NearbyPeopleListRequest(this, callbacks) {
            @Override
            protected String buildUrl() {
                // Example: the URL is "user/nearby" followed directly by the count, last id and
                // location strings in that order, with no separators added here.
                return String.format("%s%s%s%s", this.getBasePath(), this.getCountString(),
                        this.getLastIdString(), this.getLocationString());
            }

            @Override
            public String getLocationString() {
                return getLocationParams();
            }

            @Override
            protected String getBasePath() {
                return "user/nearby";
            }
        };

        if (this.listRequest != null) {
            callbacks.refresh = refresh;

            // refresh picks loadFirstPage or loadNextPage; the callbacks flag set just before
            // decides whether onSuccess rebuilds the list.
            if (refresh) {
                this.listRequest.loadFirstPage();
            } else {
                this.listRequest.loadNextPage();
            }
        }

        // The position is sent only while recordme is true and the user is visible; clearing the
        // flag first stops later loads from resending it unless RecordMeCallbacks restores it.
        if (this.isRecordme() && !this.nearbyInvisible) {
            this.setRecordme(false);

            // Latitude and longitude are sent as strings made by concatenating with an empty
            // string.
            new RecordMeRequest(this.getActivity(), this.getLoaderManager(), new RecordMeCallbacks(this))
                    .send(locationInfo.getLat() + "", locationInfo.getLon() + "");
        }
    }

    @Override
    protected final AbstractAdapter getAdapter() {
        // Created lazily on first use and kept for the fragment's life; the callbacks and click
        // listener reach it only through this method.
        if (this.adapter == null) {
            this.adapter = new NearbyPeopleAdapter(this.getActivity(), this);
        }

        return this.adapter;
    }

    @Override
    protected final void setupItemClickListener() {
        if (this.listView != null) {
            this.listView.getRefreshableView()
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            int headerViewCount = getListHeaderViewsCount();
                            // The list position counts header rows, so it is checked against item
                            // count plus header count and shifted back by the header count.
                            // Example: with one header, position 1 maps to item 0, the self entry
                            // after a refresh.
                            if (position >= 0 && position < getAdapter().getCount() + headerViewCount) {
                                NearbyPersonInfo item = (NearbyPersonInfo) getAdapter().getItem(
                                        position - headerViewCount);
                                if (item != null && item.getUser() != null) {
                                    // Before the profile opens, the user's statistics are logged
                                    // and the user is cached in UserStore under its id, so only
                                    // the id needs to go in the arguments.
                                    GatherUtil.saveStatisticLog(item.getUser().getStatistics());

                                    // 把这个用户加入到Store里面去
                                    UserStore.getInstance(getActivity()).put(item.getUser().getId(), item.getUser());

                                    Bundle args = new Bundle();
                                    args.putString("me.papa.fragment.ProfileFragment.EXTRA_USER_ID",
                                            item.getUser().getId());

                                    FragmentUtils.showFragment(getFragmentManager(), new ProfileFragment(), args);
                                }
                            }
                        }
                    });

        }
    }

    protected final int getListType() {
        return 11;
    }

    public boolean isRecordme() {
        return recordme;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marks the position as due for sending on the first load.
        this.setRecordme(true);

        // 获取最新的nearbyInvisible信息
        this.nearbyInvisible = Preferences.getInstance(getActivity()).getNearbyInvisible();

        // 获取当前登录用户
        this.currentUser = AuthHelper.getInstance().getCurrentUser();
    }

    public void setRecordme(boolean recordme) {
        this.recordme = recordme;
    }

    /**
     * The user's position was recorded for the others' nearby lists; when that failed, the next
     * load sends it again.
     */
    private static final class RecordMeCallbacks extends AbstractApiCallbacks<String> {
        private final NearbyPeopleFragment fragment;

        RecordMeCallbacks(NearbyPeopleFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onError(ApiResponse<String> response) {
            fragment.setRecordme(true);
        }
    }

}
