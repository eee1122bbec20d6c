package me.papa.fragment;

import android.content.Context;

import java.io.File;

import me.papa.AppContext;
import me.papa.loader.DiskCacheLoader;
import me.papa.model.DiskCacheResult;
import me.papa.model.response.LooseListResponse;
import me.papa.model.RecommendDiscoverInfoArray;

/**
 * Reads the cached recommendation list from disk into a DiskCacheResult.
 */
final class RecommendFragment$ReadRecommendDiscoverCacheFromDiskLoaderCallbacks$1 extends DiskCacheLoader {
    final RecommendFragment$ReadRecommendDiscoverCacheFromDiskLoaderCallbacks readRecommendDiscoverCacheFromDiskLoaderCallbacks;

    RecommendFragment$ReadRecommendDiscoverCacheFromDiskLoaderCallbacks$1(final RecommendFragment$ReadRecommendDiscoverCacheFromDiskLoaderCallbacks readRecommendDiscoverCacheFromDiskLoaderCallbacks, final Context context) {
        super(context);
        this.readRecommendDiscoverCacheFromDiskLoaderCallbacks = readRecommendDiscoverCacheFromDiskLoaderCallbacks;
    }

    public final DiskCacheResult loadCache() {
        DiskCacheResult diskCacheResult = null;
        final RecommendFragment fragment = readRecommendDiscoverCacheFromDiskLoaderCallbacks.fragment;
        RecommendDiscoverInfoArray fromFile = null;
        // Returns null when the fragment is detached, the file is absent, or parsing yields null.
        // A null result then goes to shouldShowCacheResult.
        if (fragment.getActivity() != null) {
            // This name must match RECOMMEND_DISCOVER_CACHE_FILE_NAME, which the request uses when
            // writing.
            File file = new File(AppContext.getContext().getCacheDir(), "recommend_discover_v2.json");
            if (file.exists()) {
                fromFile = RecommendDiscoverInfoArray.loadSerializedList(file);
            }
        }
        if (fromFile != null) {
            diskCacheResult = new DiskCacheResult();

            // Only the list is filled. No cursor or has-more value comes from this cache.
            final LooseListResponse looseListResponse = new LooseListResponse();
            looseListResponse.setList(fromFile.getRecommends());
            diskCacheResult.setLooseListResponse(looseListResponse);
        }
        return diskCacheResult;
    }

    @Override
    public final Object loadInBackground() {
        return this.loadCache();
    }
}
