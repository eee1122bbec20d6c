package me.papa.fragment;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import java.io.File;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.RecommendDiscoverRequest;

/**
 * Recommendation request whose cache file is the one the disk loader reads back.
 */
final class RecommendFragment$1 extends RecommendDiscoverRequest {
    private File cacheFile;
    final RecommendFragment fragment;

    RecommendFragment$1(final RecommendFragment fragment, final Context context,
                        final LoaderManager loaderManager, final AbstractApiCallbacks callbacks) {
        super(context, loaderManager, callbacks);
        this.fragment = fragment;
    }

    @Override
    public final File getCacheFile() {
        // Built lazily and reused, under the app cache directory.
        if (cacheFile == null) {
            cacheFile = new File(getContext().getCacheDir(), RecommendFragment.RECOMMEND_DISCOVER_CACHE_FILE_NAME);
        }
        return cacheFile;
    }
}
