/*
 * Records which posts stay bound to a View for 800 ms and uploads their ids in batches. addPostId
 * reposts a per-view Runnable kept in the view's tag, and that runnable adds the id to a shared
 * sorted set, calling sendFootPrint once the set holds more than 20 ids. sendFootPrint drains the
 * set on a background task and posts the ids as one comma-joined string.
 */
package me.papa.utils;

import android.view.View;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.IOException;
import java.util.TreeSet;

import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.cache.PaAsyncTask;

public class FootPrintUtil {

    /**
     * Sorted and free of duplicates, so an id seen twice is sent once; every access that changes
     * it synchronizes on the set itself.
     */
    private TreeSet<String> postIds;

    private static FootPrintUtil instance;

    public FootPrintUtil() {
        postIds = new TreeSet<String>();
    }


    private final int postDelayMs = 800;

    class PostIdTask implements Runnable {

        private String postId;

        @Override
        public void run() {
            synchronized (postIds) {
                postIds.add(postId);
                // Only distinct ids count, so the 21st different post triggers an upload.
                if (postIds.size() > 20) {
                    sendFootPrint();
                }
            }
        }

        public void setPostId(final String postId) {
            this.postId = postId;
        }
    }

    public void addPostId(View view, final String postId) {
        if (view != null) {
            PostIdTask postIdTask = null;
            // The tag must be null or a PostIdTask, because any other tag type fails the cast
            // below.
            if (view.getTag() == null) {
                postIdTask = new PostIdTask();
                view.setTag(postIdTask);
            } else {
                postIdTask = (PostIdTask) view.getTag();
            }
            // Cancelling the pending run means a view rebound quickly, as in scrolling, only
            // records the id it keeps for the full delay.
            view.removeCallbacks(postIdTask);
            postIdTask.setPostId(postId);
            view.postDelayed(postIdTask, postDelayMs);
        }
    }

    public void sendFootPrint() {
        if (postIds.size() < 1) {
            return;
        }
        new PaAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                StringBuilder builder = new StringBuilder();
                try {
                    synchronized (postIds) {
                        for (String postId : postIds) {
                            // Leaves a trailing comma, so ids "a" and "b" become "a,b,".
                            builder.append(postId).append(",");
                        }
                        // Clearing under the same lock keeps ids added during the upload for the
                        // next batch.
                        postIds.clear();
                    }
                    uploadPostIds(builder.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    private void uploadPostIds(String postIds) {
        String url = ApiUrlHelper
                .expandPath("post/footprint", false, true, "/api/v1/");
        RequestParams params = new RequestParams();
        params.put("posts", postIds);
        HttpResponse res = ApiHttpClient.getInstance().post(url, params);
        if (res != null) {
            HttpEntity entity = null;
            try {
                if (NetworkUtil.isResponseError(res)) {
                    EntityUtils.consume(res.getEntity());
                    return;
                }
                entity = res.getEntity();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The response body is not needed; release the connection
                try {
                    EntityUtils.consume(entity);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Lazily creates one shared instance, so all callers feed the same set.
     */
    public static synchronized FootPrintUtil getInstance() {
        if (instance == null) {
            instance = new FootPrintUtil();
        }
        return instance;
    }
}
