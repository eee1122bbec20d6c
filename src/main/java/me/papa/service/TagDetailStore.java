/*
 * Caches tag detail responses in a concurrent map, keyed by the tag of each response's embedded
 * tag info and reached as a named system service.
 */
package me.papa.service;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

import me.papa.AppContext;
import me.papa.model.TagDetailInfoResponse;

public class TagDetailStore extends ConcurrentHashMap<String, TagDetailInfoResponse> {

    public static final String TAGDETAILSTORE_SERVICE = "me.papa.service.TagDetailStore";

    /**
     * Yields null when the response or its embedded tag info is missing; otherwise it yields the
     * tag, which may itself be null or empty.
     */
    public static String getId(final TagDetailInfoResponse tagDetailInfoResponse) {
        return tagDetailInfoResponse != null && tagDetailInfoResponse.getStag() != null ? tagDetailInfoResponse
                .getStag().getTag() : null;
    }

    /**
     * Falls back to the application context and throws when the store is still not found.
     */
    public static final TagDetailStore getInstance() {
        TagDetailStore tagDetailStore =
                (TagDetailStore) AppContext.getContext().getSystemService(
                        TagDetailStore.TAGDETAILSTORE_SERVICE);
        if (tagDetailStore == null) {
            tagDetailStore =
                    (TagDetailStore) AppContext.getContext().getApplicationContext()
                            .getSystemService(TagDetailStore.TAGDETAILSTORE_SERVICE);
        }
        if (tagDetailStore == null) {
            throw new IllegalStateException("TagDetailStore not available");
        }
        return tagDetailStore;
    }

    public TagDetailInfoResponse get(final String key) {
        return key == null ? null : super.get(key);
    }

    /**
     * Responses without a non-empty tag are skipped, so nothing is stored under an empty or null
     * key. A repeated tag replaces the earlier response.
     */
    public void put(final TagDetailInfoResponse tagDetailInfoResponse) {
        if (tagDetailInfoResponse != null && tagDetailInfoResponse.getStag() != null) {
            final String tag = getId(tagDetailInfoResponse);
            if (!TextUtils.isEmpty(tag)) {
                put(tag, tagDetailInfoResponse);
            }
        }
    }

}
