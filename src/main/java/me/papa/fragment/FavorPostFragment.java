/*
 * Shows the current user's favourited posts, read from the "timeline/profile/fav" endpoint,
 * through the FeedActivityFragment list machinery. The request caches to "favor_post.json", and a
 * cache load always starts a fresh first-page request while it shows any valid cached page. Paging
 * appends "&cursor=" only for non-replacing requests, and the callbacks clear the list and the
 * activity timeline count on a replacing one. onResume reloads when the shared favour-cancelled
 * flag is set.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchFeedActivityRequest;
import me.papa.model.DiskCache;
import me.papa.model.FeedActivityInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.service.AuthHelper;
import me.papa.utils.CollectionUtils;
import me.papa.utils.ViewUtils;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.extras.SoundPullEventListener;

public class FavorPostFragment extends FeedActivityFragment {

    private ViewGroup contentLayout;
    @Override
    protected void setupPullSound(){
        if(pullToRefreshListView != null) {
            SoundPullEventListener soundListener = new SoundPullEventListener();
            soundListener.addSoundEvent(PullToRefreshBase.State.PULL_TO_REFRESH, R.raw.pull);
            soundListener.addSoundEvent(PullToRefreshBase.State.RESET, R.raw.release);
            pullToRefreshListView.setOnPullEventListener(soundListener);
        }
    }

    @Override
    protected FetchFeedActivityRequest createFetchRequest(final AbstractStreamingApiCallbacks<BaseListResponse<FeedActivityInfo>> callbacks) {
        // The request keeps its cache File after the first call.
        return new FetchFeedActivityRequest(this, R.id.request_id_profile_favor, callbacks, true) {

            File cacheFile = null;
            @Override
            public File cacheResponseFile() {
                if(cacheFile == null) {
                    cacheFile = new File(getContext().getCacheDir(), FavorPostFragment.this.getCacheFilename());
                }
                return cacheFile;
            }

            @Override
            protected final String buildQueryString() {
                // With user id "42" the param becomes "&user=42"; an empty id adds nothing. The
                // query is path, then count, then cursor, then user.
                String userId = AuthHelper.getInstance().getCurrentUser().getId();
                String param = TextUtils.isEmpty(userId) ? "" : String.format("&%s=%s", "user", userId);

                return String.format("%s%s%s%s", getRequestPath(), getCountString(), getNextCursorIdString(), param);
            }

            @Override
            public String getNextCursorIdString() {
                String ret = "";
                // A replacing request (first page or refresh) sends no cursor so paging restarts.
                if (getClearOnAdd()){
                    return ret;
                }
                String nextCursorId = FavorPostFragment.this.getNextCursorId();
                try {
                    // The cursor is URL-encoded as UTF-8, so "a b" becomes "&cursor=a+b".
                    ret = TextUtils.isEmpty(nextCursorId) ? "" : String.format("&%s=%s", "cursor", URLEncoder.encode(nextCursorId, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    ret = null;
                }
                return ret;
            }

            protected String getRequestPath() {
                return "timeline/profile/fav";
            }
        };
    }

    @Override
    protected void onCacheLoaded(DiskCache diskCache){
        // The network refresh starts before the cache is shown, so the cached page is only a
        // placeholder that the first-page response replaces.
        this.constructAndPerformRequest(true, false);
        if (isCacheValid(diskCache)) {
            List feedActivityInfoList = diskCache.getResponse().getLooseListResponse().getList();
            getFeedAdapter().addItem(feedActivityInfoList);
            setNextCursorId(diskCache.getResponse().getLooseListResponse().getNextCursorId());
            setNeedLoadMore(diskCache.getResponse().getLooseListResponse().getHasMore());
            getFeedAdapter().notifyDataSetChanged();
            if(pullToRefreshListView != null)
                pullToRefreshListView.showLoadMoreView(isNeedLoadMore());

        } else {
            // When the cache is not valid, the subclass hook onCacheMissing handles it.
            onCacheMissing();
        }
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return (new StandardActionBar() {
            @Override
            public String getTitle() {
                return AppContext.getContext().getString(R.string.self_like);
            }
        });
    }

    @Override
    public String getCacheFilename() {
        return "favor_post.json";
    }


    @Override
    public boolean isEnableAnalytics(){
        return true;
    }

    @Override
    protected boolean isActionBarHidden() {
        return false;
    }
    @Override
    public void onResume() {
        super.onResume();
        // A reload happens only when the user comes back to an existing screen after a favour was
        // cancelled elsewhere. The flag is cleared on every resume, so one cancellation causes one
        // reload.
        if(!isFirstCreated() && Variables.isFavorCancelled()){
            reloadData();
        }
        Variables.setFavorCancelled(false);
    }

    /**
     * Subclassed here to also reset the activity timeline count whenever a replacing response
     * clears the list.
     */
    protected class StreamingRequestCallbacks extends FeedActivityFragment.StreamingRequestCallbacks{
        @Override
        protected void onSuccess2(BaseListResponse<FeedActivityInfo> listResponse ){
            if(shouldClearOnAdd()){
                getFeedAdapter().clearItem();
                if (messageCountListener != null) {
                    messageCountListener.clearActivityTimelineCount();
                }
            }
            // A null or empty page clears the cursor and turns load-more off.
            if(listResponse != null && listResponse.getLooseListResponse() != null && !CollectionUtils.isEmpty(listResponse.getLooseListResponse().getList())){
                getFeedAdapter().addItem(listResponse.getLooseListResponse().getList());
                setNextCursorId(listResponse.getLooseListResponse().getNextCursorId());
                setNeedLoadMore(listResponse.getLooseListResponse().getHasMore());

            }else{
                setNextCursorId(null);
                setNeedLoadMore(false);
            }
            getFeedAdapter().notifyDataSetChanged();
            // The flag is reset after the page is applied, so later load-more pages append rather
            // than clear.
            setClearOnAdd(false);
            notifyFetchComplete();
            pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
            updateEmptyView();
        }
    }

    @Override
    protected FeedActivityFragment.StreamingRequestCallbacks createCallbacks() {
        return new StreamingRequestCallbacks();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        contentLayout = (ViewGroup) view.findViewById(R.id.layout);
        // The content layout's top padding is set to the action bar height, so the list starts
        // below the action bar.
        contentLayout.setPadding(0, ViewUtils.getActionbarHeight(), 0, 0);
    }

}
