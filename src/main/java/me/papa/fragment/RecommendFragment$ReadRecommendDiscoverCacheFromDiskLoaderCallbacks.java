package me.papa.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import me.papa.loader.DiskCacheLoader;
import me.papa.model.DiskCacheResult;

/**
 * Loader callbacks for the recommendation disk cache, shared by initLoader and restartLoader under
 * one id.
 */
public class RecommendFragment$ReadRecommendDiscoverCacheFromDiskLoaderCallbacks implements LoaderManager.LoaderCallbacks {
    final RecommendFragment fragment;

    public RecommendFragment$ReadRecommendDiscoverCacheFromDiskLoaderCallbacks(final RecommendFragment recommendFragment) {
        this.fragment = recommendFragment;
    }

    @Override
    public Loader onCreateLoader(final int id, final Bundle args) {
        final DiskCacheLoader diskCacheLoader = new RecommendFragment$ReadRecommendDiscoverCacheFromDiskLoaderCallbacks$1(this, fragment.getActivity());
        // A null bundle, as from initLoader, leaves deliverOnly at the loader's default.
        if (args != null && !args.getBoolean("deliverOnly")) {
            diskCacheLoader.setDeliverOnly(false);
        }
        return diskCacheLoader;
    }

    @Override
    public void onLoadFinished(final Loader loader, final Object o) {
        DiskCacheResult cacheResult = (DiskCacheResult) o;
        // Results that arrive after the fragment detaches are dropped.
        if (fragment.getActivity() != null) {
            // Destroyed after delivery, so the next initLoader or restartLoader with this id reads
            // the disk again.
            fragment.getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
            if (!fragment.isValidCache(cacheResult)) {
                // If the cache can't be shown, the list is fetched from the network with caching
                // on.
                fragment.requestRecommendList(Boolean.TRUE);
            } else {
                fragment.recommendList = cacheResult.getLooseListResponse().getList();
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader loader) {
    }
}
