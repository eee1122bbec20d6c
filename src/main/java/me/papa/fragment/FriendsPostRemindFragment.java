/*
 * Shows a list of profiles built from two server requests that run one after the other: friends
 * first, then watched followings. constructAndPerformRequest starts FriendsRequest. Its
 * FriendsCallbacks marks the first returned item as a section start, appends the items to the
 * shared PostRemindAdapter, shows the list footer and then starts WatchedRequest. WatchedCallbacks
 * appends the second section, updates the empty prompt and hides the footer. Tapping a row opens
 * ProfileFragment for that user, and watchUser sends a watch request whose callback flips that
 * profile's watched flag in place.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.PostRemindAdapter;
import me.papa.api.request.WatchRequest;
import me.papa.model.ProfileInfo;
import me.papa.widget.PullToRefreshListView;
import android.widget.AdapterView;
import me.papa.utils.FragmentUtils;
import java.util.List;
import me.papa.api.AbstractApiCallbacks;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.CollectionUtils;
import android.content.Context;
import android.support.v4.app.LoaderManager;
import me.papa.api.request.FriendsPostRemindRequest;

public class FriendsPostRemindFragment extends BaseListFragment
{
    /**
     * This screen's list, of the older pull-to-refresh widget (the one the base class names
     * listView is of the newer one).
     */
    protected PullToRefreshListView listView;

    
    /**
     * Built lazily by getPostRemindAdapter. The click listener and all callbacks reach it through
     * that getter, so they all share one instance.
     */
    private PostRemindAdapter adapter;
    
    /**
     * Assigned in onCreateView, so updateEmptyView must not run before the view exists.
     */
    private TextView emptyView;

    @Override
    protected final void setupItemClickListener()
    {
        // If this runs before onCreateView has assigned listView, no listener is set. The
        // refreshable view is cast to the internal list type to attach the item click handler.
        if (listView != null)
        {
            ((PullToRefreshListView.InternalListView) listView.getRefreshableView())
                    .setOnItemClickListener(new ProfileClickListener(this));
        }
    }

    @Override
    protected final AbstractAdapter createAdapter()
    {
        // Returns the shared lazily built adapter rather than a fresh one, so calling this again
        // never discards items that were already loaded.
        return getPostRemindAdapter();
    }

    public final void watchUser(final ProfileInfo profileInfo)
    {
        // A null profile sends nothing. The same ProfileInfo goes to WatchCallbacks so that a
        // success can toggle its flag directly.
        if (profileInfo != null)
        {
            final WatchRequest watchRequest = new WatchRequest(getActivity(), getLoaderManager(),
                    new WatchCallbacks(this, profileInfo));
            watchRequest.watch(profileInfo);
        }
    }

    @Override
    protected final void constructAndPerformRequest(final boolean isFirstLoad)
    {
        // isFirstLoad is not read: every load starts the chain with the friends request. The
        // watched request is started only from FriendsCallbacks.onSuccess.
        new FriendsRequest(this, AppContext.getContext(), getLoaderManager(),
                new FriendsCallbacks(this)).perform();
    }

    protected final void updateEmptyView()
    {
        // Zero items means neither section added anything; this is called only once the second
        // request has succeeded.
        if (getPostRemindAdapter().getCount() == 0)
        {
            emptyView.setText(getString(R.string.list_view_empty_prompt));
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
        }
    }

    protected final PostRemindAdapter getPostRemindAdapter()
    {
        if (adapter == null)
        {
            AppContext.getContext();
            adapter = new PostRemindAdapter(this);
        }
        return adapter;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer()
    {
        return new PostRemindActionBar(this, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Builds the adapter before the base class sets up its view.
        createAdapter();
        View headerView = inflater.inflate(R.layout.layout_list, container, false);
        listView = (PullToRefreshListView) headerView.findViewById(R.id.list);
        // Pull-to-refresh is off and the header is hidden, so the list fills only through the
        // request chain.
        listView.setPullToRefreshEnabled(false);
        if (listView.getHeaderLayout() != null)
        {
            listView.getHeaderLayout().hide();
        }
        emptyView = (TextView) headerView.findViewById(R.id.text_view);
        // The base class still sets up here, but the view it returns is not used; this fragment
        // returns its own inflated layout.
        super.onCreateView(inflater, container, savedInstanceState);
        return headerView;
    }

    static final class ProfileClickListener implements AdapterView.OnItemClickListener
    {
        final FriendsPostRemindFragment fragment;

        ProfileClickListener(FriendsPostRemindFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public final void onItemClick(AdapterView parent, View view, int i, long j)
        {
            // Position i counts header rows first. Bounds are checked against headers plus items,
            // then the header count is subtracted to get the adapter index: with 1 header and 5
            // items, i = 3 reads item 2, and i = 6 is ignored.
            int headerViewCount = fragment.getListHeaderViewsCount();
            if (i >= 0 && i < headerViewCount + fragment.getPostRemindAdapter().getCount())
            {
                final ProfileInfo item = (ProfileInfo) fragment.getPostRemindAdapter().getItem(i
                        - headerViewCount);
                final Bundle args = new Bundle();
                // The user id goes under ProfileFragment's extra key, and replaceFragment swaps
                // the profile screen in.
                args.putString("me.papa.fragment.ProfileFragment.EXTRA_USER_ID", item.getUser().getId());
                FragmentUtils.replaceFragment(fragment.getFragmentManager(), new ProfileFragment(), args);
            }
        }
    }

    static final class FriendsCallbacks extends AbstractApiCallbacks
    {
        final FriendsPostRemindFragment fragment;

        FriendsCallbacks(FriendsPostRemindFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void onSuccess(final Object data)
        {
            // A null response or a missing loose list only skips adding items; the refresh, the
            // footer and the follow-up request still run.
            BaseListResponse response = (BaseListResponse) data;
            if (response != null)
            {
                final LooseListResponse looseListResponse = response.getLooseListResponse();
                if (looseListResponse != null)
                {
                    final List<ProfileInfo> list = looseListResponse.getList();
                    if (!CollectionUtils.isEmpty(list))
                    {
                        // Marks the first friend as the start of a section titled with
                        // followme_title_recent_post. An empty list adds no heading.
                        list.get(0).setSeperator(true);
                        list.get(0).setSeperatorText(fragment.getString(R.string.followme_title_recent_post));
                    }
                    fragment.getPostRemindAdapter().addItem(list);
                }
            }
            fragment.getPostRemindAdapter().notifyDataSetChanged();
            // The footer stays visible while the watched request is outstanding; WatchedCallbacks
            // hides it.
            fragment.listView.setFooterVisible(true);
            // Once the friends are loaded, fetch the watched followings
            new WatchedRequest(fragment, AppContext.getContext(),
                    fragment.getLoaderManager(), new WatchedCallbacks(fragment)).perform();
        }
    }

    static final class FriendsRequest extends FriendsPostRemindRequest
    {
        final FriendsPostRemindFragment fragment;

        FriendsRequest(FriendsPostRemindFragment fragment, Context context, LoaderManager loaderManager,
                AbstractApiCallbacks callbacks)
        {
            // Passes 0 as the third argument, while WatchedRequest passes 1.
            super(context, loaderManager, 0, callbacks);
            this.fragment = fragment;
        }

        @Override
        protected final String getRequestPath()
        {
            // Server path for the friends section.
            return "relation/friend";
        }
    }

    static final class WatchedCallbacks extends AbstractApiCallbacks
    {
        final FriendsPostRemindFragment fragment;

        WatchedCallbacks(FriendsPostRemindFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void onSuccess(final Object data)
        {
            BaseListResponse response = (BaseListResponse) data;
            if (response != null)
            {
                final LooseListResponse looseListResponse = response
                        .getLooseListResponse();
                if (looseListResponse != null)
                {
                    final List<ProfileInfo> list = looseListResponse.getList();
                    if (!CollectionUtils.isEmpty(list))
                    {
                        // Starts the second section, titled followme_title_following. Because it
                        // is appended after the friends section, the list always reads friends
                        // first, then watched followings.
                        list.get(0).setSeperator(true);
                        list.get(0).setSeperatorText(
                                fragment.getString(R.string.followme_title_following));
                    }
                    fragment.getPostRemindAdapter().addItem(list);
                }
            }
            fragment.getPostRemindAdapter().notifyDataSetChanged();
            // The empty prompt is decided only here, at the end of the chain, once both sections
            // have had their chance to add items.
            fragment.updateEmptyView();
            fragment.listView.setFooterVisible(false);
        }
    }

    static final class WatchedRequest extends FriendsPostRemindRequest
    {
        final FriendsPostRemindFragment fragment;

        WatchedRequest(FriendsPostRemindFragment fragment, Context context, LoaderManager loaderManager,
                AbstractApiCallbacks callbacks)
        {
            super(context, loaderManager, 1, callbacks);
            this.fragment = fragment;
        }

        @Override
        protected final String getRequestPath()
        {
            return "relation/following/watched";
        }
    }

    static final class WatchCallbacks extends AbstractApiCallbacks
    {
        final FriendsPostRemindFragment fragment;

        private final ProfileInfo info;

        WatchCallbacks(FriendsPostRemindFragment fragment, ProfileInfo info)
        {
            this.fragment = fragment;
            this.info = info;
        }

        @Override
        protected final void onSuccess(final Object data)
        {
            // Toggles rather than sets, so each successful watch call flips the flag; the response
            // data is not read.
            info.setWatched(!info.getWatched());
            fragment.getPostRemindAdapter().notifyDataSetChanged();
        }
    }

    static final class PostRemindActionBar extends BaseFragment.StandardActionBar
    {
        final FriendsPostRemindFragment fragment;

        PostRemindActionBar(FriendsPostRemindFragment fragment, BaseFragment baseFragment)
        {
            // StandardActionBar is an inner class of BaseFragment, so its constructor needs an
            // enclosing BaseFragment instance, supplied through this qualified super call.
            baseFragment.super();
            this.fragment = fragment;
        }

        @Override
        public final boolean isHomeEnabled()
        {
            return true;
        }

        @Override
        public final boolean isOverflowEnabled()
        {
            return false;
        }

        @Override
        public final String getTitle()
        {
            // The title comes from followme_title_post_remind; home is enabled and there is no
            // overflow menu.
            return fragment.getString(R.string.followme_title_post_remind);
        }
    }
}
