package me.papa.detail.callbacks;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.model.PostDetailInfo;

/**
 * Hands the details of a post to the listener, or the status of a failed fetch (the server's, or
 * the HTTP one).
 */
public class PostInfoCallbacks extends AbstractStreamingApiCallbacks<PostDetailInfo> {
    private final PostFetchListener listener;

    public PostInfoCallbacks(String postId, boolean fromOffline, PostFetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSuccess(PostDetailInfo info) {
        if (listener != null) {
            listener.onFetchSuccess(info);
        }
    }

    @Override
    protected void onRequestFail(ApiResponse<PostDetailInfo> response) {
        if (listener != null) {
            listener.onFetchFailed(response != null ? response.getStatus() : 0);
        }
    }

    public interface PostFetchListener {
        void onFetchSuccess(PostDetailInfo info);

        void onFetchFailed(int statusCode);
    }
}
