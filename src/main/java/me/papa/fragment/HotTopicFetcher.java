/*
 * Gathers the hot tag list for the signed-in user on a background thread, following the server's
 * paging cursor, then hands the tags and a tag-to-info map back on the main thread. fetch starts
 * the thread, which calls fetchPage once per page and merges each page into the shared list and
 * map. Neither collection is ever cleared, so a second fetch on the same instance adds to the
 * earlier results.
 */
package me.papa.fragment;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.papa.AppContext;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.model.DailySpankInfo;
import me.papa.model.TagListResponse;
import me.papa.service.AuthHelper;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Utils;

public class HotTopicFetcher {
    /**
     * Set by fetch from the current user before the thread starts. fetchPage reads it for the
     * "user" parameter.
     */
    private String userId;
    List tags;
    /**
     * Keyed by DailySpankInfo.getTag(), so a later page with the same tag replaces the earlier
     * entry.
     */
    HashMap tagInfoMap;
    /**
     * Bound to the main looper, so the listener runs on the UI thread even though it is posted
     * from the worker thread.
     */
    Handler mainHandler;

    public HotTopicFetcher() {
            tags = new ArrayList();
            tagInfoMap = new HashMap();
            mainHandler = new Handler(Looper.getMainLooper());
        }

    /**
     * Returns null when there is no response or the server flags an error, consuming the entity
     * first. Otherwise it returns the parsed response, which may be partly filled because
     * exceptions are only printed.
     */
    private TagListResponse fetchPage(String cursor) {
            RequestParams params = new RequestParams();
            params.put("count", "3000");
            params.put("user", userId);
            // The first page has no cursor. Later pages pass the previous page's next cursor id.
            if (!TextUtils.isEmpty(cursor))
                params.put("cursor", cursor);
            HttpResponse response = ApiHttpClient.getInstance(AppContext.getContext()).get(ApiUrlHelper.expandPath("tag/hot", false, true, "/api/v2/"), params);
            if (response != null) {
                TagListResponse result = null;
                InputStream input = null;
                try {
                    if (Utils.isErrorResponse(response)) {
                        EntityUtils.consume(response.getEntity());
                        return null;
                    }
                    input = response.getEntity().getContent();
                    JsonParser parser = (new JsonFactory()).createJsonParser(input);
                    // Kept even if parsing fails part way, so a partly filled response is returned
                    result = new TagListResponse() {
                    };
                    result.parseResponse(parser);
                } catch(JsonMappingException e) {
					e.printStackTrace();
                } catch(IOException e) {
					e.printStackTrace();
                } catch(Exception e) {
					e.printStackTrace();
                } finally {
                    // The stream is closed here whether parsing succeeded or threw.
                    if (input != null)
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                }
                return result;
            }
            return null;

    }

    public final void fetch(final HotTopicFetcherListener listener)
    {
        // With no signed-in user or no network, no thread starts and the listener is never called.
        if(AuthHelper.getInstance().getCurrentUser() != null) {
            userId = AuthHelper.getInstance().getCurrentUser().getId();
            ApiHttpClient.getInstance(AppContext.getContext());
            if(ApiHttpClient.isNetworkAvailable())
        (new Thread( new Runnable() {

            @Override
            public final void run() {
                boolean hasMore = false;
                String cursor = null;
                TagListResponse tagListResponse = null;
                // Page through the hot tags until the server reports no more pages
                do {
                    tagListResponse = fetchPage(cursor);
                    // This is reset on each pass, so a page lacking tags or stags ends the loop
                    // even if an earlier page reported more.
                    hasMore = false;
                    if (tagListResponse != null && tagListResponse.getTags() != null) {
                        // A page counts only when it has both tags and stags. Otherwise paging
                        // stops here.
                        if (tagListResponse.getStags() != null) {
                            cursor = tagListResponse.getTags().getNextCursorId();
                            hasMore = tagListResponse.getTags().getHasMore();
                            if (!CollectionUtils.isEmpty(tagListResponse.getTags().getList()))
                                tags.addAll(tagListResponse.getTags().getList());
                            if (!CollectionUtils.isEmpty(tagListResponse.getStags().getList())) {
                                for (DailySpankInfo dailySpankInfo : (List<DailySpankInfo>) tagListResponse.getStags().getList()) {
                                    tagInfoMap.put(dailySpankInfo.getTag(), dailySpankInfo);
                                }
                            }
                        }
                    }
                } while(tagListResponse != null && hasMore);

                // The listener is posted even when paging failed. For example, if the first
                // fetchPage returns null, the loop exits at once and the listener gets an empty
                // list and map.
                if(listener != null)
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            listener.onTagsLoaded(tags, tagInfoMap);
                        }
                    });
            }
        })).start();
        }
    }

    /**
     * The callback receives the fetcher's own list and map rather than copies.
     */
    public interface HotTopicFetcherListener {
        public abstract void onTagsLoaded(List tags, HashMap tagInfoMap);
    }
}
