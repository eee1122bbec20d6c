package me.papa.fragment;

import android.text.TextUtils;

import java.io.File;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchFollowListRequest;
import me.papa.utils.StringUtils;

final class FollowingFragment$4 extends FetchFollowListRequest
{

    @Override
    public final File getCacheFile()
    {
        // Only the signed-in user's own list has a cache file. Once computed it is kept. While
        // either id is missing it stays null and is checked again on the next call.
        if (cacheFile == null && !TextUtils.isEmpty(fragment.userId) && !TextUtils.isEmpty(fragment.currentUserId) && StringUtils.equals(fragment.userId, fragment.currentUserId))
        {
            cacheFile = new File(getContext().getCacheDir(), fragment.getCacheFileName());
        }
        return cacheFile;
    }

    @Override
    protected final String getRequestKey()
    {
        // The key is the list path, so following and follower requests get different keys.
        return fragment.getListPath();
    }

    @Override
    protected final String getRequestPath()
    {
        // Joins list path, count, cursor and user parameter. For example, "relation/following"
        // plus count and cursor, then "&user=42".
        return String.format("%s%s%s%s", new Object[] {
            fragment.getListPath(), getCountString(), getNextCursorIdString(), fragment.getUserQueryParam()
        });
    }

    final FollowingFragment fragment;
    private File cacheFile;

    FollowingFragment$4(FollowingFragment followingfragment, BaseListFragment baselistfragment, AbstractStreamingApiCallbacks abstractstreamingapicallbacks)
    {
        super(baselistfragment, abstractstreamingapicallbacks);
        fragment = followingfragment;
    }
}
