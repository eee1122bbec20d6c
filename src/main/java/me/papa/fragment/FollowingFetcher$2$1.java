package me.papa.fragment;

final class FollowingFetcher$2$1 implements Runnable
{

    final FollowingFetcher$2 task;
    private final FollowingFetcher$FollowingFetcherListener listener;

    FollowingFetcher$2$1(FollowingFetcher$2 task,
            FollowingFetcher$FollowingFetcherListener listener)
    {
        this.task = task;
        this.listener = listener;
    }

    @Override
    public final void run()
    {
        // Delivers whatever readObject returned from the cache file.
        listener.onResult(task.fetcher.followings);
    }
}
