package me.papa.fragment;

import java.io.File;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FeedRequest;

final class MainFeedFragment$7 extends FeedRequest {
    private File cacheFile;
    final MainFeedFragment fragment;
    final boolean needCache;

    MainFeedFragment$7(MainFeedFragment fragment, BaseListFragment baselistfragment,
            AbstractStreamingApiCallbacks abstractstreamingapicallbacks, boolean needCache) {
        super(baselistfragment, 0x7f070069, abstractstreamingapicallbacks);
        this.fragment = fragment;
        this.needCache = needCache;
    }

    @Override
    public final File getCacheFile() {
        if (cacheFile == null)
            cacheFile = new File(getContext().getCacheDir(), fragment.getCacheFileName());
        return cacheFile;
    }

    @Override
    protected final String getStreamName() {
        return "timeline";
    }

    @Override
    public final boolean isNeedCache() {
        return needCache;
    }
}
