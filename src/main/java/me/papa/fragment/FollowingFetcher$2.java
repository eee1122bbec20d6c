package me.papa.fragment;

import java.io.File;
import java.util.List;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.utils.CacheObjectUtil;

/**
 * Chooses between reloading from the server and reading the cache file.
 */
final class FollowingFetcher$2 implements Runnable
{

    private final FollowingFetcher$FollowingFetcherListener listener;

    FollowingFetcher$2(FollowingFetcher fetcher,
            FollowingFetcher$FollowingFetcherListener listener)
    {
        this.fetcher = fetcher;
        this.listener = listener;
    }

    @Override
    public final void run()
    {
        long timeStamp = FollowingFetcher.fetchTimestamp();
        // The server list changed since the last fetch: reload it instead of using the cache
        if (timeStamp > 0L && timeStamp > FollowingFetcher.getSavedTimestamp())
        {
            // The timestamp is saved before the reload starts. A later fetch with the same server
            // timestamp then uses the cache.
            Preferences.getInstance(AppContext.getContext()).setFollowingTimeStamp(timeStamp);
            FollowingFetcher.startFetchAll(fetcher, listener);
            return;
        }
        // With no newer timestamp, including a failed timestamp request, the cache is used if it
        // exists. Otherwise the whole list is reloaded.
        File f = FollowingFetcher.getFollowingCacheFile();
        if (f.exists())
        {
            fetcher.followings = (List)CacheObjectUtil.readObject(f);
            if (listener != null)
            {
                fetcher.handler.post(new FollowingFetcher$2$1(this, listener));
            }
            return;
        }
        FollowingFetcher.startFetchAll(fetcher, listener);
    }

    final FollowingFetcher fetcher;
}
