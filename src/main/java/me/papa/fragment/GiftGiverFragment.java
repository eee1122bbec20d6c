/*
 * Shows the ranked users who gave a gift, for the gift id and type taken from the arguments, under
 * a header with the giver count and a link to the full ranking. It keeps its own cursor and
 * load-more flag through overrides of the base getters and setters. constructAndPerformRequest
 * checks attachment, loading and network state, then reuses one request and one set of callbacks.
 * On the first page the callbacks put the visitor's own rank row first, then append ranked rows
 * and update the header count, cursor and has-more flag. With no gift id, back goes to the home
 * screen; a failed first page with a gift id also goes home.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.GiftGiverAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.PostUserPriceRequest;
import me.papa.home.activity.HomeActivity;
import me.papa.http.ResponseMessage;
import me.papa.model.GiftIndexInfo;
import me.papa.model.response.GiftRankListResponse;
import me.papa.utils.FragmentUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class GiftGiverFragment extends BaseListFragment {

    private String logTag = "GiftGiverHolder";

    private String giftId;
    private int giftType;
    private TextView countView;
    private TextView totalRankView;
    /**
     * Total givers from the latest response; it is 0 until one arrives and is shown in the header.
     */
    private long giverCount = 0;

    private GiftGiverAdapter adapter;

    private PostUserPriceRequest request;
    private GiftRankCallbacks callbacks;

    /**
     * Own paging state: it starts with load-more on and no cursor, and the setters below write
     * here instead of to the base class.
     */
    private boolean needLoadMore = true;
    private String nextCursorId = null;

    private void bindHeaderViews(ViewGroup viewGroup) {
        countView = (TextView) viewGroup.findViewById(R.id.gift_giver_count);
        // Shows the count known at bind time; onResponse rewrites it with each new total.
        countView.setText(AppContext.getString(R.string.gift_giver_count, giverCount));

        totalRankView = (TextView) viewGroup.findViewById(R.id.total_rank);
        totalRankView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full ranking in a new activity without arguments.
                FragmentUtils.navigateToInNewActivity(getActivity(), new GiftRankHolderFragment(), null);
            }
        });
    }

    public static GiftGiverFragment newInstance(Bundle args) {
        GiftGiverFragment fragment = new GiftGiverFragment();
        // Null args leave the fragment without arguments, so giftId stays null and back leads
        // home.
        if (null != args) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    protected void updateEmptyView() {
        // The count includes the visitor's own rank row, so that row alone keeps the empty message
        // hidden.
        if (getGiverAdapter().getCount() == 0) {
            noResultView.setText(getResources().getString(R.string.no_context_result));
            noResultView.setVisibility(View.VISIBLE);
        } else {
            noResultView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void addHeader(LayoutInflater inflater) {
        if (listView != null) {
            // The header is added as non-selectable; bindHeaderViews sets countView, which
            // onResponse writes to later.
            ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.layout_gift_giver_header, null, false);
            listView.addHeaderView(headerView, null, false);
            bindHeaderViews(headerView);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Without a gift id, back opens the home screen, closes this activity and consumes the
        // event.
        if (TextUtils.isEmpty(giftId) && getActivity() != null) {
            HomeActivity.show(getActivity());
            getActivity().finish();
            return true;
        } else
            return super.onBackPressed();
    }

    @Override
    public void constructAndPerformRequest(boolean clearOnAdd, boolean completeRefresh) {
        if (getActivity() == null) {
            Log.d(logTag, "Fragment not attached to Activity");
        } else if (isLoading) {
            Log.d(logTag, "Is loading already set, not performing request");
        } else if (!NetworkUtil.hasConnection()) {
            Toaster.toastLong(R.string.error_network_unknown);
            if (listView != null)
                listView.reset();
        } else {
            if (this.callbacks == null) {
                this.callbacks = new GiftRankCallbacks();
            }

            if (this.request == null) {
                // The gift type is fixed when the request is built; the request is then reused for
                // later pages.
                this.request = new PostUserPriceRequest(this, callbacks, giftType);
            }

            this.request.setClearOnAdd(clearOnAdd);
            this.request.setNeedCache(clearOnAdd);

            this.callbacks.setClearOnAdd(clearOnAdd);
            // The gift id is passed on every perform call rather than at construction.
            this.request.perform(this.giftId);
        }
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getGiverAdapter();
    }

    @Override
    public String getNextCursorId() {
        return nextCursorId;
    }

    @Override
    public boolean isInViewPager() {
        return true;
    }

    @Override
    public boolean isNeedLoadMore() {
        return needLoadMore;
    }

    protected GiftGiverAdapter getGiverAdapter() {
        if (null == adapter) {
            adapter = new GiftGiverAdapter(getActivity(), this);
        }
        return adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            giftId = getArguments().getString("GiftFragment.ARGUMENTS_KEY_EXTRA_ID");
            // A missing type key gives 0, the default of getInt.
            giftType = getArguments().getInt("GiftFragment.ARGUMENTS_KEY_EXTRA_TYPE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_actionbar_list, container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        noResultView = (TextView) view.findViewById(R.id.no_result);
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void setNeedLoadMore(boolean needLoadMore) {
        this.needLoadMore = needLoadMore;
    }

    @Override
    public void setNextCursorId(String nextCursorId) {
        this.nextCursorId = nextCursorId;
    }

    private class GiftRankCallbacks extends AbstractStreamingApiCallbacks<GiftRankListResponse> {

        protected boolean clearOnAdd;

        @Override
        protected void onResponseError(ApiResponse<GiftRankListResponse> result) {
            // A failed reload for a given gift leaves for the home screen; other failures show the
            // message and redraw. The base error handler is not called.
            if (clearOnAdd && !TextUtils.isEmpty(giftId)) {
                HomeActivity.show(getActivity());
                getActivity().finish();
            } else {
                ResponseMessage.show(result);
                getGiverAdapter().notifyDataSetChanged();
            }
        }

        @Override
        protected void onResponse(GiftRankListResponse response) {
            // Saved before the flag is reset, so the visitor row logic still knows this is the
            // first page.
            boolean firstPage = clearOnAdd;
            if (clearOnAdd) {
                getGiverAdapter().clearItem();
                clearOnAdd = false;
            }
            if (response != null) {
                // The header total is replaced on every page, not summed.
                giverCount = response.getGiftGiverCount();
                List<GiftIndexInfo> items = response.getGiftIndices().getList();
                countView.setText(AppContext.getString(R.string.gift_giver_count, giverCount));
                if (items == null)
                    items = new ArrayList<GiftIndexInfo>();
                // The visitor's own rank row goes at index 0, ahead of the page. It is added only
                // with the first page, when that response carries it.
                if (firstPage && response.getRankVisiterInfo() != null)
                    items.add(0, response.getRankVisiterInfo());

                getGiverAdapter().addItem(items);
                // The cursor and has-more flag come from the gift index list, not from the
                // top-level response.
                setNextCursorId(response.getGiftIndices().getNextCursorId());
                setNeedLoadMore(response.getGiftIndices().getHasMore());
            }

            // Uses the adapter count, which already includes the rows just added.
            updateEmptyView();
            getGiverAdapter().notifyDataSetChanged();

            listView.showLoadMoreView(isNeedLoadMore());
        }

        protected void setClearOnAdd(boolean clearOnAdd) {
            this.clearOnAdd = clearOnAdd;
        }

        @Override
        public void onRequestFinished() {
            // onRequestStart and onRequestFinished each call toggleLoading once, so each request
            // flips the loading state twice.
            toggleLoading();
            listView.onRefreshComplete();
        }

        @Override
        public void onRequestStart() {
            toggleLoading();
        }
    }

}
