/*
 * Lists the people the signed-in user follows so they can be picked for an @mention, with recently
 * mentioned people shown above them. onCreate takes the activity's selection map and the user id.
 * onCreateView adds the recent mentions under a header row. loadIfEmpty then starts the follow
 * request, and its callbacks append each page of follows below the recents. Taps toggle entries in
 * the shared map and tell the activity's publisher fragment. Row checkmarks are re-synced from
 * PublishSelectActivity.mSelectedMap on each resume.
 */
package me.papa.publish.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.papa.R;
import me.papa.activity.PublishSelectActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.FriendSelectedAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchFollowListRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.AtInfo;
import me.papa.model.FollowInfo;
import me.papa.model.UserInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.service.AuthHelper;
import me.papa.utils.CollectionUtils;
import me.papa.utils.LoaderUtil;
import me.papa.utils.Log;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class PublishSelectPapaFragment extends PublishBaseSelectFragment {


    /**
     * Starts true so the first loadIfEmpty loads follows even though the adapter already holds
     * recent-mention rows; relying on the row count alone would skip that load.
     */
    private boolean needsReload = true;

    /**
     * Built once on first use and then reused; only its clear-on-add flag changes per call.
     */
    protected FetchFollowListRequest followListRequest;

    /**
     * The adapter outlives the view, so this keeps a recreated view from adding the recent
     * mentions a second time.
     */
    private boolean needsRecentHeader = true;

    private PublishSelectPapaFragment.StreamingRequestCallbacks callbacks;

    protected class StreamingRequestCallbacks extends
            AbstractStreamingApiCallbacks<BaseListResponse<FollowInfo>> {

        @Override
        protected void onResponse(final ApiResponse<BaseListResponse<FollowInfo>> response) {
            ResponseMessage.show(response);
            getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onSuccess2(final BaseListResponse<FollowInfo> response) {

            LooseListResponse<FollowInfo> looseListResponse = response.getLooseListResponse();


            if (looseListResponse != null) {

                // Each follow becomes an AtInfo typed as UserTypeHelios, so follow rows and recent
                // rows share one adapter type.
                List<AtInfo> places = convertFollows(looseListResponse.getList());


                // Rows already chosen on any tab are marked before they are added, so the first
                // draw shows their checkmarks.
                for (int i = 0; i < places.size(); i++) {
                    if (PublishSelectActivity.mSelectedMap.keySet()
                            .contains(places.get(i).getId()))
                        places.get(i).setSelected(true);
                }

                getAdapter().addItem(places);

                if (!CollectionUtils.isEmpty(places)) {
                    // the friends section starts right after the recently mentioned entries
                    int topPos = 0;
                    // The friends header goes on the first row after the recents; with 3 recent
                    // mentions, rows 0 to 2 are recents and row 3 gets the "friends" label.
                    if (recentlyAts.size() > 0)
                        topPos = recentlyAts.size();
                    AtInfo atInfo = (AtInfo) getAdapter().getItem(topPos);
                    atInfo.setSeparator(true);
                    atInfo.setSeparatorText(getResources().getString(R.string.friends));

                }

                // The has-more flag and cursor are kept so the next page request continues where
                // this one ended.
                setNeedLoadMore(looseListResponse.getHasMore());
                setNextCursorId(looseListResponse.getNextCursorId());

            }
            // This runs even when the response has no list, so the empty view and load-more footer
            // still match the adapter.
            getAdapter().notifyDataSetChanged();
            updateEmptyView();
            listView.showLoadMoreView(isNeedLoadMore());

        }

        @Override
        public void onRequestStart() {
            // Start and finish each flip the loading flag, so they must come in pairs;
            // constructAndPerformRequest refuses to run while the flag is set.
            toggleLoading();
        }

        @Override
        public void onRequestFinished() {
            toggleLoading();
            listView.onRefreshComplete();
        }
    }

    private List<AtInfo> recentlyAts;
    private String userId;

    private ArrayList<AtInfo> convertFollows(final List<FollowInfo> followInfo) {
        ArrayList<AtInfo> places = new ArrayList<AtInfo>();

        for (int i = 0; i < followInfo.size(); i++) {
            places.add(toAtInfo(followInfo.get(i)));
        }

        return places;
    }

    private AtInfo toAtInfo(final FollowInfo followInfo) {

        // The user's name fills both the nickname and the name slots.
        return new AtInfo(followInfo.getUser().getId(), followInfo.getUser().getName(),
                UserInfo.UserType.UserTypeHelios.getValue(), followInfo.getUser().avatarSmall(), followInfo.getUser().getName());
    }

    private FriendSelectedAdapter adapter;

    public Map<String, AtInfo> selectedAts;

    public static PublishSelectPapaFragment newInstance() {
        return new PublishSelectPapaFragment();
    }

    @Override
    protected int getLoaderId() {
        // Gives a fresh id on each call rather than a fixed one.
        return LoaderUtil.getUniqueId();
    }

    @Override
    protected void updateEmptyView() {
        // Recent mentions count as rows, so the no-result text appears only when there are neither
        // recents nor follows.
        if (getAdapter().getCount() == 0) {
            noResultView.setText(R.string.no_search_result);
            noResultView.setVisibility(View.VISIBLE);
        } else {
            noResultView.setVisibility(View.GONE);
        }
    }

    private String buildUserQuery() {
        // Yields "&user=" plus the id when a user id is known (for id 42, "&user=42"), or an empty
        // suffix otherwise.
        return (TextUtils.isEmpty(userId)) ? "" : String.format("&%s=%s", "user", userId);
    }

    protected FetchFollowListRequest createFollowRequest(AbstractStreamingApiCallbacks<BaseListResponse<FollowInfo>> followStreamingCallbacks) {
        return new FetchFollowListRequest(this, 0, followStreamingCallbacks) {

            @Override
            protected final String getPath() {
                // Joins the following path, the count, the cursor and the user parameter in that
                // order to form the request path.
                return String.format("%s%s%s%s", getRelationPath(), getCountString(), getNextCursorIdString(),
                        buildUserQuery());
            }

            protected String getRelationPath() {

                return "relation/following";
            }

        };

    }


    private TextView noResultView;


    private PublishSelectPapaFragment.StreamingRequestCallbacks createCallbacks() {
        return new PublishSelectPapaFragment.StreamingRequestCallbacks();
    }

    @Override
    protected void constructAndPerformRequest(final boolean clearOnAdd,
                                              final boolean incrementPageNum) {

        // A second request while one is in flight is dropped, not queued.
        if (isLoading) {
            Log.d(getSimpleName(), "Is loading already set, not performing request");
            return;
        }

        if (callbacks == null) {
            callbacks = createCallbacks();
        }

        if (followListRequest == null) {
            followListRequest = createFollowRequest(callbacks);
        }
        followListRequest.setClearOnAdd(clearOnAdd);
        followListRequest.perform();
    }

    @Override
    protected void loadIfEmpty() {
        // After the first load, a reload happens only when the adapter has no rows at all.
        if (needsReload || getAdapter().getCount() <= 0) {
            loadInitial();
            needsReload = false;
        }
    }


    @Override
    protected AbstractAdapter<AtInfo> getAdapter() {
        // Created lazily and bound to selectedAts, so it must not be built before onCreate has
        // read the map from the activity.
        if (adapter == null)
            adapter = new FriendSelectedAdapter(getActivity(), this, selectedAts);
        return adapter;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_no_actionbar_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The map belongs to the activity, so picks made here are seen by the other selection
        // pages.
        selectedAts = ((PublishSelectActivity) getActivity()).getSelectedMap();
        userId = AuthHelper.getInstance().getUserId();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        hideKeyboard();
        View view = inflater.inflate(getLayoutResource(), container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        // Pull-to-refresh is turned off and its header hidden; loading is driven by loadIfEmpty
        // and load-more instead.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);

        if (listView.getHeaderLayout() != null)
            listView.getHeaderLayout().hideAllViews();

        noResultView = (TextView) view.findViewById(R.id.no_result);

        super.onCreateView(inflater, container, savedInstanceState);
        recentlyAts = ((PublishSelectActivity) getActivity()).getRecentlyAts_PaPa();

        // The first recent row gets the "recently mentioned" header, and the flag is cleared so
        // this runs once per fragment.
        if (recentlyAts.size() > 0 && needsRecentHeader == true) {
            getAdapter().addItem(recentlyAts);
            AtInfo atInfo = (AtInfo) getAdapter().getItem(0);
            atInfo.setSeparator(true);
            atInfo.setSeparatorText(getResources().getString(R.string.publish_recently_at));
            getAdapter().notifyDataSetChanged();
            needsRecentHeader = false;
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each row's checkmark is reset from the static selection map, since other pages may have
        // added or removed people while this one was away.
        if (!getAdapter().isEmpty()) {
            for (int i = 0; i < getAdapter().getCount(); i++) {
                AtInfo data = (AtInfo) getAdapter().getItem(i);
                if (PublishSelectActivity.mSelectedMap.keySet().contains(data.getId())) {
                    data.setSelected(true);
                } else {
                    data.setSelected(false);
                }
            }

            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onAtClick(AtInfo atInfo) {

        if (atInfo != null) {

            String id = atInfo.getId();
            String nickname = atInfo.getName();
            String userType = UserInfo.UserType.UserTypeHelios.getValue();
            String avatar = atInfo.getAvatar();
            String name = atInfo.getName();
            // An absent id means select; a new selection is refused when the activity reports the
            // limit is reached, and removals are never refused.
            if (selectedAts.get(atInfo.getId()) == null) {

                if (((PublishSelectActivity) getActivity()).isSelectionOutOfBounds()) return;

                selectedAts.put(atInfo.getId(), new AtInfo(id, nickname, userType, avatar, name));
                atInfo.setSelected(true);
                // Every row with the same id is updated, because one person can appear both among
                // the recents and among the follows.
                for (int i = 0; i < getAdapter().getCount(); i++) {
                    if (((AtInfo) getAdapter().getItem(i)).getId().equals(id))
                        ((AtInfo) getAdapter().getItem(i)).setSelected(true);
                }

            } else {
                selectedAts.remove(atInfo.getId());
                atInfo.setSelected(false);

                for (int i = 0; i < getAdapter().getCount(); i++) {
                    if (((AtInfo) getAdapter().getItem(i)).getId().equals(id))
                        ((AtInfo) getAdapter().getItem(i)).setSelected(false);
                }
            }
            // The list is refreshed first, then the activity's publisher fragment gets the updated
            // map.
            getAdapter().notifyDataSetChanged();

            ((PublishSelectActivity) getActivity()).getPublisherSelectFragment().onAtSelectChanged(selectedAts);

        }

    }


    @Override
    public boolean isInViewPager() {
        return true;
    }


}
