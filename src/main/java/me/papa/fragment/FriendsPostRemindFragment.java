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

/**
 * Lists friends first, then watched followings, each as its own section. The friends callback
 * starts the watched-followings request, so the adapter always receives the two lists in that
 * order.
 */
public class FriendsPostRemindFragment extends BaseListFragment
{
    /**
     * This screen's list, of the older pull-to-refresh widget (the one the base class names
     * listView is of the newer one).
     */
    protected PullToRefreshListView listView;

    
    private PostRemindAdapter adapter;
    
    private TextView emptyView;

    @Override
    protected final void setupItemClickListener()
    {
        if (listView != null)
        {
            ((PullToRefreshListView.InternalListView) listView.getRefreshableView())
                    .setOnItemClickListener(new FriendsPostRemindFragment$1(this));
        }
    }

    @Override
    protected final AbstractAdapter createAdapter()
    {
        return getPostRemindAdapter();
    }

    /**
     * A null profileInfo sends no request. On a result, the callback flips the item's watched flag
     * locally and redraws.
     */
    public final void watchUser(final ProfileInfo profileInfo)
    {
        if (profileInfo != null)
        {
            final WatchRequest watchRequest = new WatchRequest(getActivity(), getLoaderManager(),
                    new FriendsPostRemindFragment$6(this, profileInfo));
            watchRequest.watch(profileInfo);
        }
    }

    /**
     * Every call issues the friends request, whatever isFirstLoad is. The watched-followings
     * request follows from its callback.
     */
    @Override
    protected final void constructAndPerformRequest(final boolean isFirstLoad)
    {
        new FriendsPostRemindFragment$3(this, AppContext.getContext(), getLoaderManager(),
                new FriendsPostRemindFragment$2(this)).perform();
    }

    /**
     * Called only after the second request has finished, so the empty prompt never appears between
     * the two loads.
     */
    protected final void updateEmptyView()
    {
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

    /**
     * Created lazily, once. The row click handler and both callbacks all read this same instance.
     */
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
        return new FriendsPostRemindFragment$7(this, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        createAdapter();
        View headerView = inflater.inflate(R.layout.layout_list, container, false);
        listView = (PullToRefreshListView) headerView.findViewById(R.id.list);
        listView.setPullToRefreshEnabled(Boolean.FALSE);
        if (listView.getHeaderLayout() != null)
        {
            listView.getHeaderLayout().hide();
        }
        emptyView = (TextView) headerView.findViewById(R.id.text_view);
        super.onCreateView(inflater, container, savedInstanceState);
        return headerView;
    }
}
