package me.papa.fragment;

import java.util.ArrayList;

import me.papa.model.FollowInfo;
import me.papa.utils.CacheObjectUtil;
import me.papa.utils.CollectionUtils;

/**
 * Worker that pages through the whole following list, appends it to followings and writes it to
 * the cache file.
 */
final class FollowingFetcher$1 implements Runnable
{

    private final FollowingFetcher$FollowingFetcherListener listener;

    FollowingFetcher$1(FollowingFetcher fetcher,
            FollowingFetcher$FollowingFetcherListener listener)
    {
        this.fetcher = fetcher;
        this.listener = listener;
    }

    @Override
    public final void run()
    {
        ArrayList list = null;
        // Keep requesting pages while a full page of 50 items comes back
        do
        {
            // The first request has no cursor. Each later one uses the id of the last item of the
            // previous page.
            list = FollowingFetcher.loadPage(fetcher, list == null ? null : ((FollowInfo)list.get(list.size() - 1)).getId());
            if (!CollectionUtils.isEmpty(list))
            {
                if (fetcher.followings == null)
                {
                	fetcher.followings = new ArrayList();
                }
                fetcher.followings.addAll(list);
            }
        } while (list != null && list.size() == 50);
        // The cache is written even when followings is still null.
        CacheObjectUtil.saveObject(FollowingFetcher.getFollowingCacheFile(), fetcher.followings);
        if (listener != null)
        {
        	fetcher.handler.post(new FollowingFetcher$1$1(this, listener));
        }
    }

    final FollowingFetcher fetcher;
}
