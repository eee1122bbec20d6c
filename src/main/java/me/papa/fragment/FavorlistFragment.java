/*
 * Shows the list of FollowInfo entries for one post's favors, with the post taken from the
 * FeedStore entry whose id arrives in the fragment arguments. onCreate reads the like count, post
 * id and preview index and looks up the feed once; the request, the callbacks and the adapter are
 * each built lazily on first use and then reused. The request URL is built from getTargetPost, so
 * constructAndPerformRequest checks that post before any request runs. If no feed was found,
 * onCreateView closes the activity and opens the home screen in its place.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.FinderStarAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchFollowListRequest;
import me.papa.enumeration.FeedType;
import me.papa.home.activity.HomeActivity;
import me.papa.model.FeedInfo;
import me.papa.model.FollowInfo;
import me.papa.model.PostInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.store.FeedStore;
import me.papa.utils.StringUtils;

public class FavorlistFragment extends FollowFragment{
    public static final String ARGUMENT_EXTRA_LIKE_COUNT = "me.papa.fragment.ARGUMENT_EXTRA_LIKE_COUNT";
    private FinderStarAdapter adapter2;
    private StreamingRequestCallbacks callbacks2;
    private FeedInfo feedInfo;
    int likeCount;
    private String postId;
    private int previewIndex;

    

    private StreamingRequestCallbacks createStreamingCallbacks() {
        return new StreamingRequestCallbacks();
    }

    // For a likes feed the post is picked by the preview index, otherwise it is the feed's own post.
    private PostInfo getTargetPost() {
        // Returns null when onCreate found no feed; for a likes-type feed previewIndex picks the
        // entry in getLikes, otherwise the feed's single post is used.
        return feedInfo == null?null:(StringUtils.equals(feedInfo.getType(), FeedType.Likes.getValue()) ? feedInfo.getLikes().get(previewIndex) : feedInfo.getPost());
    }

    @Override
    protected FetchFollowListRequest createRequest(AbstractStreamingApiCallbacks<BaseListResponse<FollowInfo>> streamingApiCallbacks) {
        // Built once and kept in the inherited request field, so each later call reuses this
        // object with only the clear flag and the cursor changing.
        return new FetchFollowListRequest(this, 0,streamingApiCallbacks) {
          @Override
            protected final String buildRequestUrl() {
                // The pieces join with no separators in this order: path "favor/list", count
                // string, "&post=<id>", then the cursor string, so the post id comes before the
                // cursor.
                return String.format("%s%s%s%s", new Object[] { getRequestPath(), getCountString(), buildPostParam(),
                        getNextCursorIdString() });
            }
            
            private String buildPostParam() {
                // Calls getTargetPost each time the URL is built, which depends on the null check
                // in constructAndPerformRequest having passed.
                return String.format("&%s=%s", new Object[] { "post", getTargetPost().getId() });
            }
            @Override
            protected String getRequestPath() {
                return "favor/list";
            }
        };
    }
    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd, boolean needCache) {
        // A missing post blocks the request just as a detached fragment does, although both cases
        // log the same message.
        if (getActivity() == null || getTargetPost()==null) {
            Log.d(getSimpleName(), "Fragment not attached to Activity");
        } else {
            if (isLoading) {
                Log.d(getSimpleName(), "Is loading already set, not performing request");
                return;
            }
            // The callbacks must exist before the request, because createRequest binds them into
            // the request it builds.
            if (callbacks2 == null) {
                callbacks2 = createStreamingCallbacks();
            }
            if (request == null) {
                request =  createRequest(callbacks2);
            }
            // Both objects get the flag, so the callbacks know whether a result replaces the list
            // or adds to it.
            callbacks2.setClearOnAdd(clearOnAdd);
            request.setClearOnAdd(clearOnAdd);
            request.perform();
        }
    }
    
    
    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new BaseFragment.StandardActionBar() {
            @Override
            public String getTitle() {
                // likeCount comes from the arguments and is 0 when none was passed, so the title
                // then shows a count of 0.
                return  AppContext.getString(R.string.favor_count,String.valueOf(likeCount));
            }

            @Override
            public boolean showBackButton() {
                return true;
            }
        };
    }

    @Override
    protected AbstractAdapter<FollowInfo> getAdapter() {
        if (adapter2 == null) {
            adapter2 = new FinderStarAdapter(getActivity(), this);
        }
        return adapter2;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_normal_list;
    }

    @Override
    public boolean isEnableAnalytics() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            likeCount = bundle.getInt(ARGUMENT_EXTRA_LIKE_COUNT);
            postId = bundle.getString("me.papa.fragment.ARGUMENT_EXTRA_POST_ID");
            previewIndex = bundle.getInt("me.papa.fragment.ARGUMENT_EXTRA_PREVIEW_INDEX");
            // The FeedStore lookup runs only for a non-empty post id; otherwise feedInfo stays
            // null and onCreateView leaves the screen.
            if (!TextUtils.isEmpty(postId)) {
                feedInfo = FeedStore.getInstance().get(postId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = super.onCreateView(inflater, container, savedState);
        // The view is still inflated and returned even when the activity is being finished.
        if (feedInfo == null && getActivity()!=null) {
            getActivity().finish();
            HomeActivity.show(getActivity());
        }
        return view;
    }

}
