package me.papa.fragment;

import android.text.TextUtils;

import java.io.File;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchFollowListRequest;

/**
 * Page request for the finder list. The URL joins base, count, cursor and user parameters in that
 * order, e.g. "recommend/helios" followed by those strings and "&user=42".
 */
final class FinderStarfragment$2 extends FetchFollowListRequest {
    private File cacheFile;
    final FinderStarfragment starfragment;

    FinderStarfragment$2(final FinderStarfragment starfragment, final BaseListFragment fragment,
            final AbstractStreamingApiCallbacks callbacks) {
        super(fragment, callbacks);
        this.starfragment = starfragment;
    }

    @Override
    public final File getFile() {
        // Resolved on first use and then reused. It uses the same file name that getCachedResult
        // reads.
        if (cacheFile == null) {
            cacheFile = new File(getContext().getCacheDir(), starfragment.getCacheFileName());
        }
        return cacheFile;
    }

    @Override
    protected final String buildRequestUrl() {
        return String.format("%s%s%s%s", this.getBaseUrl(), this.getCountString(), this.getNextCursorIdString(), FinderStarfragment.getUserParam(starfragment));
    }

    @Override
    protected final boolean isCustomUrl() {
        // A non-empty uri marks the URL as custom and replaces the recommend path.
        return !TextUtils.isEmpty(starfragment.uri);
    }

    @Override
    protected final String getBaseUrl() {
        return !TextUtils.isEmpty(starfragment.uri) ? starfragment.uri : FinderStarfragment.getRecommendPath();
    }
}
