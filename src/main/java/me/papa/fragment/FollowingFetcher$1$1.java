package me.papa.fragment;

final class FollowingFetcher$1$1 implements Runnable
{

    final FollowingFetcher$1 task;
    private final FollowingFetcher$FollowingFetcherListener listener;

    FollowingFetcher$1$1(FollowingFetcher$1 task,
            FollowingFetcher$FollowingFetcherListener listener)
    {
        this.task = task;
        this.listener = listener;
    }

    @Override
    public final void run()
    {
        // Runs on the main thread. followings is null if no page had items.
        listener.onResult(task.fetcher.followings);
    }
}
