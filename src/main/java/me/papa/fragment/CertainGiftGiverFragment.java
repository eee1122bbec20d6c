/*
 * Shows a paged list of GiftIndexInfo rows fetched for one userId and giftId, with the gift name
 * in the title. onCreate reads the ids, name, type and image URL from the arguments.
 * constructAndPerformRequest lazily builds one request and one GiftRankCallbacks and reuses them
 * for every page. The callbacks write the rows into the shared adapter and store the next cursor
 * and hasMore flag that the paging getters return. A clear request marks the callbacks' first
 * page, so the old rows are dropped only when new data arrives.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.CertainGiftGiverAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.PostGiftUserPriceRequest;
import me.papa.model.GiftIndexInfo;
import me.papa.model.response.GiftRankListResponse;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class CertainGiftGiverFragment extends BaseListFragment {
    /**
     * Built on the first request and then reused, so priceRequest keeps the giftType read in
     * onCreate.
     */
    private GiftRankCallbacks callbacks;

    private int giftType;
    private String userId;
    private String giftId;
    private String giftImageUrl;

    /**
     * Starts true so load-more is allowed before any response; each successful response replaces
     * it with its hasMore flag.
     */
    private boolean needLoadMore = true;

    /**
     * Null until a response supplies a cursor; a null response body leaves it unchanged.
     */
    private String nextCursorId = null;

    private CertainGiftGiverAdapter adapter;

    private PostGiftUserPriceRequest priceRequest;

    String giftName;

    /**
     * Returns before building anything when detached, when requestInFlight is set, or when there
     * is no connection. The first two are silent; the last shows a toast.
     */
    @Override
    public void constructAndPerformRequest(boolean clear, boolean ignoreCache) {
        if (getActivity() == null) {
            Log.d("SingleGiftGiverFragment", "Fragment not attached to Activity");
            return;
        }

        if (requestInFlight) {
            Log.d("SingleGiftGiverFragment", "Is loading already set, not performing request");
            return;
        }

        if(!NetworkUtil.hasConnection()) {
            Toaster.toastLong(R.string.error_network_unknown);

            if(null != pullRefreshListView) {
                pullRefreshListView.reset();
            }
            return;
        }

        if (null == callbacks) {
            callbacks = new GiftRankCallbacks();
        }

        if (null == priceRequest){
            priceRequest = new PostGiftUserPriceRequest(this, callbacks, giftType);
        }

        // The same clear flag also turns caching on, so only a from-the-top load is cached, not
        // later pages.
        priceRequest.setClearOnAdd(clear);
        priceRequest.setNeedCache(clear);

        // The adapter is emptied in onSuccess2, not here, so the old rows stay visible while the
        // refresh is loading.
        callbacks.setFirstPage(clear);
        priceRequest.perform(userId, giftId);
    }


    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {
            @Override
            public String getTitle() {
                // giftName is the format argument; it is null if onCreate found no arguments.
                return AppContext.getString(R.string.send_certain_gift, giftName);
            }
        };
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getGiftAdapter();
    }

    public String getGiftImageUrl() {
        return giftImageUrl;
    }

    @Override
    public String getNextCursorId(){
        return nextCursorId;
    }

    @Override
    public boolean isNeedLoadMore(){
        return needLoadMore;
    }

    protected CertainGiftGiverAdapter getGiftAdapter(){
        // Created once and kept, so every page appends to the same row list.
        if(null == adapter){
            this.adapter = new CertainGiftGiverAdapter(getActivity(), this);
        }

        return adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every string stays null and giftType stays 0, and the request is still
        // built with those values.
        if(getArguments() != null) {
            this.userId = getArguments().getString("GiftFragment.ARGUMENTS_KEY_EXTRA_ID");
            this.giftId = getArguments().getString("GiftFragment.ARGUMENTS_KEY_EXTRA_GIFT_ID");
            this.giftName = getArguments().getString("GiftFragment.ARGUMENTS_KEY_EXTRA_GIFT_NAME");
            this.giftType = getArguments().getInt("GiftFragment.ARGUMENTS_KEY_EXTRA_TYPE");
            this.giftImageUrl = getArguments().getString("GiftFragment.ARGUMENTS_KEY_EXTRA_GIFT_IMAGE");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_normal_list, container, false);

        // pullRefreshListView and noResultTextView are set before the base onCreateView runs, so
        // anything it does with them sees this layout's views.
        pullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);
        noResultTextView = (TextView) view.findViewById(R.id.no_result);

        super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }


    @Override
    public void setNeedLoadMore(boolean needLoadMore){
        this.needLoadMore = needLoadMore;
    }

    @Override
    public void setNextCursorId(String nextCursorId){
        this.nextCursorId = nextCursorId;
    }

    private class GiftRankCallbacks extends AbstractStreamingApiCallbacks<GiftRankListResponse> {
        protected boolean firstPage;

        @Override
        public void onRequestStart() {
            // Paired with the toggleLoading call in onRequestFinished, so each request start is
            // matched by one finish.
            toggleLoading();

        }

        @Override
        protected void onSuccess2(GiftRankListResponse giftResponse) {
            // Example: a pull refresh sets firstPage true, and the first success clears the rows
            // and resets it to false. A later load-more (clear false) then appends without
            // clearing.
            if(firstPage) {
                getGiftAdapter().clearItem();

                firstPage = false;
            }
            // On a null body the cursor and hasMore keep their old values, but the list is still
            // redrawn and the footer updated.
            if(null != giftResponse) {
                List<GiftIndexInfo> giftInfoList = giftResponse.getGiftIndices().getList();
                if(!CollectionUtils.isEmpty(giftInfoList)){
                    getGiftAdapter().addItem(giftInfoList);
                }
                setNextCursorId(giftResponse.getGiftIndices().getNextCursorId());
                setNeedLoadMore(giftResponse.getGiftIndices().getHasMore());
            }
            getGiftAdapter().notifyDataSetChanged();
            // The load-more footer shows only while the last response reported more pages.
            pullRefreshListView.showLoadMoreView(isNeedLoadMore());
        }

        @Override
        protected void onResponse(ApiResponse<GiftRankListResponse> response) {
            // Shows could_not_refresh and redraws the unchanged list, then lets the base class
            // handle the response.
            Toaster.toastLong(R.string.could_not_refresh);
            getGiftAdapter().notifyDataSetChanged();
            super.onResponse(response);
        }

        protected void setFirstPage(boolean isFirst){
            firstPage = isFirst;
        }

        @Override
        public void onRequestFinished() {
            toggleLoading();

            pullRefreshListView.onRefreshComplete();
        }
    }
}
