package me.papa.fragment;

import java.io.File;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FeedRequest;

/**
 * Feed request for the recommendation timeline. Its responses are cached under getCacheKey.
 */
final class RecommendFragment$3 extends FeedRequest {
    private File cacheFile;
    final RecommendFragment fragment;

    RecommendFragment$3(final RecommendFragment fragment, final BaseListFragment baseListFragment,
                        final AbstractStreamingApiCallbacks abstractStreamingApiCallbacks) {
        super(baseListFragment, 2131230725, abstractStreamingApiCallbacks);
        this.fragment = fragment;
    }

    @Override
    public final File getCacheFile() {
        if (cacheFile == null) {
            // The file name comes from getCacheKey, so changing that key also moves the cache
            // file.
            cacheFile = new File(getContext().getCacheDir(), fragment.getCacheKey());
        }
        return cacheFile;
    }

    @Override
    protected final String getApiPath() {
        return "timeline/recommend";
    }
}
