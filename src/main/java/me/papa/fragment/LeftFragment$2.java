package me.papa.fragment;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import java.io.File;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.DailySpankRequest;

final class LeftFragment$2 extends DailySpankRequest {
    private File cacheFile;

    final LeftFragment fragment;

    LeftFragment$2(LeftFragment leftFragment, Context context, LoaderManager loaderManager, AbstractApiCallbacks callbacks) {
        super(context, loaderManager, callbacks);

        fragment = leftFragment;
    }

    /**
     * Created once and reused for the life of this request object.
     */
    @Override
    public final File getCacheFile() {
        if (cacheFile == null) {
            // Stored in the app's cache directory, which the system may clear.
            cacheFile = new File(getContext().getCacheDir(), "dailyspanklist_v2.json");
        }

        return cacheFile;
    }

    @Override
    public final boolean isNeedCache() {
        return true;
    }
}
