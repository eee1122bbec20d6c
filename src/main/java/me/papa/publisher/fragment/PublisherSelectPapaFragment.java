/*
 * Shows the current user's followed accounts as selectable mention rows, with the activity's
 * recently mentioned users prepended under their own header. Rows load page by page through a
 * following-list request that is reused, and each response is converted to AtInfo rows that are
 * marked selected when their id is already chosen. Tapping a row adds or removes it in the shared
 * selected map, updates every row with that id, and asks the holder fragment to refresh its
 * done-button count.
 */
package me.papa.publisher.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.papa.AppContext;
import me.papa.R;
import me.papa.activity.PublisherSelectActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.FriendSelectedAdapter;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.FetchFollowListRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.AtInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.FollowInfo;
import me.papa.model.response.LooseListResponse;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.utils.CollectionUtils;
import me.papa.utils.LoaderUtil;
import me.papa.utils.Log;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class PublisherSelectPapaFragment extends BaseSelectFragment {

    /**
     * Shared with the activity (taken from it in onCreate), so changes here are what the done
     * button later returns.
     */
    public Map<String, AtInfo> selectedMap;
    private StreamingRequestCallbacks callbacks;
    protected FetchFollowListRequest followListRequest;
    private String userId;
    private FriendSelectedAdapter adapter;
    /**
     * True until the recent mentions have been inserted, which keeps a recreated view from adding
     * them a second time.
     */
    private boolean recentlyAtAdded = true;
    private List<AtInfo> recentlyAts;
	private TextView noResultView;
	/**
	 * Starts true so the first loadIfEmpty always fetches, even if recent mentions already fill
	 * the adapter.
	 */
	private boolean needsReload = true;

    private ArrayList<AtInfo> toAtInfos(List<FollowInfo> list) {
        ArrayList<AtInfo> ats = new ArrayList<AtInfo>();
        for (int i = 0; i < list.size(); i++) {
            ats.add(toAtInfo(list.get(i)));
        }
        return ats;
    }

    /**
     * Every converted row is typed as UserTypeHelios and uses the user's name both as display name
     * and as value.
     */
    private AtInfo toAtInfo(FollowInfo followInfo) {

        return new AtInfo(followInfo.getUser().getId(), followInfo.getUser().getName(),
                UserInfo.UserType.UserTypeHelios.getValue(), followInfo.getUser().avatarSmall(),
                followInfo.getUser().getName());
    }

    public static PublisherSelectPapaFragment newInstance() {
        final PublisherSelectPapaFragment fragment = new PublisherSelectPapaFragment();
        return fragment;
    }

    /**
     * Gives "&user=42" for user id "42", and an empty string when no id is known, so the request
     * then omits the user parameter.
     */
    private String buildUserQuery() {
        String query = "";
        if (!TextUtils.isEmpty(userId)) {
            query += String.format("&%s=%s", "user", userId);
        }
        return query;
    }

    private StreamingRequestCallbacks createCallbacks() {
        return new StreamingRequestCallbacks();
    }

    @Override
    protected int getLoaderId() {
        return LoaderUtil.getUniqueId();
    }

	@Override
	protected void updateEmptyView() {
		// Counts recent-mention rows too, so the empty message shows only when neither recent
		// users nor friends are present.
		if(getAdapter().getCount() == 0) {
			noResultView.setText(R.string.no_search_result);
			noResultView.setVisibility(View.VISIBLE);
		}
		else {
			noResultView.setVisibility(View.GONE);
		}	
	}

	protected FetchFollowListRequest createRequest(AbstractStreamingApiCallbacks<BaseListResponse<FollowInfo>> callbacks) {
        return new FetchFollowListRequest(this, 0, callbacks) {

            @Override
            protected String getBasePath() {
                return "relation/following";
            }

            @Override
            protected final String getPath() {
                // The path is the base path followed by count, cursor and user parameters; the
                // cursor part changes between pages through setNextCursorId.
                String query = String.format("%s%s%s%s", getBasePath(), getCountString(), getNextCursorIdString(),
                        buildUserQuery());

                return query;
            }
        };
    }

    
    @Override
    protected void loadIfEmpty() {
    	// After the first load, this reloads only when the adapter has no rows.
    	if(needsReload || getAdapter().getCount() <= 0) { 
    		 loadData();
    		 needsReload = false;
    	}
    }
    @Override
    protected void constructAndPerformRequest(boolean clear) {
        // Prevents overlapping page requests while one is in flight.
        if (isLoading) {
            Log.d(getSimpleName(), "Is loading already set, not performing request");
            return;
        }
        if (callbacks == null) {
            callbacks = createCallbacks();
        }

        // The callbacks and request are built once and reused, so paging state lives on this
        // single request object.
        if (followListRequest == null) {
            followListRequest = createRequest(callbacks);
        }
        // Both the request and the callbacks receive the clear flag before perform so they agree
        // on whether results replace the list.
        followListRequest.setClearOnAdd(clear);
        callbacks.setClearOnAdd(clear);
        followListRequest.perform();
    }

    @Override
    protected AbstractAdapter<AtInfo> getAdapter() {
        if (adapter == null) {
            adapter = new FriendSelectedAdapter(getActivity(), this, selectedMap);
        }
        return adapter;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.layout_page_list;
    }

    @Override
    public void onAtClick(AtInfo clickedAtInfo) {

        if (clickedAtInfo != null) {
            String id = clickedAtInfo.getId();
            String name = clickedAtInfo.getName();
            String type = UserInfo.UserType.UserTypeHelios.getValue();
            String avartar = clickedAtInfo.getAvatar();
            String value = clickedAtInfo.getName();

            // A missing entry means select; a present one means deselect. Selection is refused
            // once the activity reports its limit is reached.
            if (selectedMap.get(clickedAtInfo.getId()) == null) {
                if (((PublisherSelectActivity) getActivity()).isSelectionOutOfBounds()) {
                    return;
                }
                selectedMap.put(clickedAtInfo.getId(), new AtInfo(id, name, type, avartar, value));
                clickedAtInfo.setSelected(true);

                // 设置选中状态
                for (int i = 0; i < getAdapter().getCount(); i++) {
                    if (((AtInfo) getAdapter().getItem(i)).getId().equals(id)) {
                        ((AtInfo) (getAdapter().getItem(i))).setSelected(true);
                    }
                }
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_at_people");
            } else {
                selectedMap.remove(clickedAtInfo.getId());

                clickedAtInfo.setSelected(false);

                // 设置选中状态取消
                for (int i = 0; i < getAdapter().getCount(); i++) {
                    if (((AtInfo) getAdapter().getItem(i)).getId().equals(id)) {
                        ((AtInfo) (getAdapter().getItem(i))).setSelected(false);

                    }
                }

                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_at_cancelpeople");
            }
            // Redraws the rows, then pushes the new map to the holder fragment so the done label
            // shows the new count.
            getAdapter().notifyDataSetChanged();
            ((PublisherSelectActivity) getActivity()).getPublisherSelectFragment().onAtSelectChanged(selectedMap);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        selectedMap = ((PublisherSelectActivity) getActivity()).getSelectedMap();
        userId = AuthHelper.getInstance().getUserId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        hideKeyboard();

        // The list view and empty-result view are bound before the base class's onCreateView runs.
        View returnView = inflater.inflate(getLayoutResource(), container, false);
        listView = (PullToRefreshListView) returnView.findViewById(R.id.list);
        // Pull-to-refresh is disabled and its header hidden; paging relies on load-more only.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        if (listView.getHeaderLayout() != null) {
            listView.getHeaderLayout().hideAllViews();
        }
        noResultView = (TextView) returnView.findViewById(R.id.no_result);
        super.onCreateView(inflater, container, savedInstanceState);
        recentlyAts = ((PublisherSelectActivity) getActivity()).getRecentlyAts_PaPa();

        if (recentlyAts.size() > 0 && recentlyAtAdded) {
            getAdapter().addItem(recentlyAts);
            // The first recent row carries the "recently at" section header.
            AtInfo info = (AtInfo) getAdapter().getItem(0);
            info.setSeparator(true);
            info.setSeparatorText(getResources().getString(R.string.publisher_recently_at));
            getAdapter().notifyDataSetChanged();
            recentlyAtAdded = false;
        }

        return returnView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs every row's selected flag with the activity's static selection, which search
        // results may have replaced while this screen was paused.
        if (!getAdapter().isEmpty()) {
            for (int i = 0; i < getAdapter().getCount(); i++) {

                AtInfo info = (AtInfo) getAdapter().getItem(i);
                if (PublisherSelectActivity.mSelectedMap.keySet().contains(info.getId())) {
                    info.setSelected(true);
                } else {
                    info.setSelected(false);
                }

            }
            getAdapter().notifyDataSetChanged();
        }
    }

    protected class StreamingRequestCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<FollowInfo>> {
        private boolean clearOnAdd;

        private void setClearOnAdd(boolean val) {
            clearOnAdd = val;
        }

        @Override
        protected void onSuccess(BaseListResponse<FollowInfo> response) {
            // Each response turns the clear flag back off.
            clearOnAdd = false;
            LooseListResponse<FollowInfo> looseList = response.getLooseListResponse();
    
            if (looseList != null) {
                List<AtInfo> atInfos = toAtInfos(looseList.getList());
                // look for is Selected
                for (int i = 0; i < atInfos.size(); i++) {
                    // Rows already chosen, for example via search or as recent mentions, arrive
                    // pre-checked.
                    if (PublisherSelectActivity.mSelectedMap.keySet().contains(atInfos.get(i)
                            .getId())) {
                        atInfos.get(i).setSelected(true);
                    }
                }

                getAdapter().addItem(atInfos);
                
                
				// The first friend row sits right after the recent rows, e.g. three recent users
				// put the "friends" header at index 3, or at index 0 when there are none.
				if (!CollectionUtils.isEmpty(atInfos)) {
					// the first friend follows the recently mentioned entries
					AtInfo info = (AtInfo) getAdapter().getItem(
							(recentlyAts.size() > 0) ? recentlyAts.size() : 0);
					info.setSeparator(true);
					info.setSeparatorText(getResources().getString(R.string.friends));
				}
                // These paging values feed the next request's cursor and decide whether the
                // load-more footer is shown.
                setNeedLoadMore(looseList.getHasMore());
                setNextCursorId(looseList.getNextCursorId());
            }
            getAdapter().notifyDataSetChanged();
            updateEmptyView();
            listView.showLoadMoreView(isNeedLoadMore());
        }

        @Override
        protected void onResponse(ApiResponse<BaseListResponse<FollowInfo>> response) {
            // Displays the server or error message for the response and redraws the list.
            ResponseMessage.show(AppContext.getContext(), response);
            getAdapter().notifyDataSetChanged();
        }

        @Override
        public void onRequestStart() {
            // Called at start and again at finish, so the two calls pair up around each request.
            toggleLoading();
        }

        @Override
        public void onRequestFinished() {
            toggleLoading();
            // Ends any refresh or load-more indicator once the request completes, whatever the
            // outcome.
            listView.onRefreshComplete();
        }
    }
}
