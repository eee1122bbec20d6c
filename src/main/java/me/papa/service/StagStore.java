/*
 * Caches tag info objects in a concurrent map keyed by their tag string, reached as a named system
 * service like the other stores.
 */
package me.papa.service;

import java.util.concurrent.ConcurrentHashMap;

import me.papa.AppContext;
import me.papa.model.LooseListResponse;
import me.papa.model.StagInfo;
import me.papa.utils.CollectionUtils;

public class StagStore extends ConcurrentHashMap<String, StagInfo> {

    private static final long serialVersionUID = 2830521850246006148L;

    public static final String STAGSTORE_SERVICE = "me.papa.service.stagstore";

    /**
     * Checks the app context, then its application context, and throws when neither provides the
     * store.
     */
    public static final StagStore getInstance() {
        StagStore stagStore =
                (StagStore) AppContext.getContext().getSystemService(StagStore.STAGSTORE_SERVICE);
        if (stagStore == null) {
            stagStore =
                    (StagStore) AppContext.getContext().getApplicationContext()
                            .getSystemService(StagStore.STAGSTORE_SERVICE);
        }
        if (stagStore == null) {
            throw new IllegalStateException("StagStore not available");
        }
        return stagStore;
    }

    /**
     * A null key returns null instead of letting the map throw.
     */
    public StagInfo get(final String key) {
        return key == null ? null : super.get(key);
    }

    public void put(final StagInfo stagInfo) {
        if (stagInfo != null) {
            put(stagInfo.getTag(), stagInfo);
        }
    }

    /**
     * A null response or an empty list stores nothing. Entries that share a tag overwrite each
     * other, so the last one wins.
     */
    public void putAll(final LooseListResponse<StagInfo> stagListResponse) {
        if (stagListResponse != null && !CollectionUtils.isEmpty(stagListResponse.getList())) {
            for (final StagInfo stagInfo : stagListResponse.getList()) {
                put(stagInfo);
            }
        }
    }

}
