/*
 * Shows the user's block list by reusing FollowFragment's list machinery with its own adapter,
 * empty-state text and request. constructAndPerformRequest lazily builds one callbacks object and
 * one request, then reuses both for every later load. The request is an anonymous
 * FetchFollowListRequest whose URL starts with the list type "blacklist".
 */
package me.papa.setting.fragment;

import android.util.Log;
import android.view.View;

import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.BlackListAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchFollowListRequest;
import me.papa.fragment.FollowFragment;
import me.papa.model.FollowInfo;
import me.papa.model.response.BaseListResponse;

public class BlackListFragment extends FollowFragment
{
    private BlackListAdapter adapter;
    private StreamingRequestCallbacks blackListCallbacks;

    private StreamingRequestCallbacks createCallbacks()
    {
        return new StreamingRequestCallbacks();
    }

    @Override
    protected void updateEmptyView()
    {
        // The empty label appears only when the adapter holds no rows; any row hides it.
        if (getAdapter().getCount() == 0)
        {
            emptyView.setText(R.string.no_black_list);
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected FetchFollowListRequest createRequest(AbstractStreamingApiCallbacks<BaseListResponse<FollowInfo>> c)
    {
        return new FetchFollowListRequest(this, 0, c)
        {
            @Override
            protected final String buildListUrl()
            {
                // The three parts are joined with no separators, so any separators must already be
                // inside the count and cursor strings.
                return String.format("%s%s%s", getListType(), getCountString(), getNextCursorIdString());
            }

            @Override
            protected String getListType()
            {
                return "blacklist";
            }
        };
    }

    @Override
    protected void constructAndPerformRequest(boolean replaceData, boolean forceUpdate)
    {
        // Returning early when detached avoids building a request for a fragment that has no
        // activity.
        if (getActivity() == null)
        {
            Log.d("BlackListFragment", "Fragment not attached to Activity");
            return;
        }

        // A load already in progress blocks a second one, so requests never overlap.
        if (isLoading)
        {
            Log.d("BlackListFragment", "Is loading already set, not performing request");
            return;
        }

        if (blackListCallbacks == null)
        {
            blackListCallbacks = createCallbacks();
        }

        // Created once with the shared callbacks, so the same request object and its state serve
        // every later load.
        if (request == null)
        {
            request = createRequest(blackListCallbacks);
        }

        // replaceData is passed to both the request and its callbacks on every call, since both
        // are reused across loads and would otherwise keep the previous call's value.
        request.setClearOnAdd(replaceData);
        blackListCallbacks.setClearOnAdd(replaceData);
        request.perform();
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer()
    {
        return new StandardActionBar()
        {
            @Override
            public String getTitle()
            {
                return BlackListFragment.this.getActivity().getString(R.string.setting_black_list);
            }

            @Override
            public boolean showBackButton()
            {
                return Boolean.TRUE;
            }

        };
    }

    @Override
    protected AbstractAdapter<FollowInfo> getAdapter()
    {
        // Lazy creation keeps one adapter for the fragment's life, so updateEmptyView and the list
        // read the same rows.
        if (adapter == null)
        {
            adapter = new BlackListAdapter(getActivity(), this);
        }
        return adapter;
    }

    @Override
    protected int getLayoutResource()
    {
        return R.layout.fragment_normal_list;
    }

}
