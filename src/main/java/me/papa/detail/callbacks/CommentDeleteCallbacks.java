package me.papa.detail.callbacks;

import me.papa.api.AbstractApiCallbacks;
import me.papa.model.CommentInfo;

/**
 * Tells the listener when a comment delete starts and when it succeeded, with the list position
 * and the comment it was asked for.
 */
public class CommentDeleteCallbacks extends AbstractApiCallbacks<String> {
    private final int position;
    private final CommentInfo comment;
    private final CommentDeleteListener listener;

    public CommentDeleteCallbacks(int position, CommentInfo comment, CommentDeleteListener listener) {
        this.position = position;
        this.comment = comment;
        this.listener = listener;
    }

    @Override
    public void onRequestStart() {
        if (listener != null) {
            listener.onDeleteStarted();
        }
    }

    @Override
    protected void onSuccess(String data) {
        if (listener != null && comment != null) {
            listener.onDeleteSuccess(position, comment.getId(), comment);
        }
    }

    public interface CommentDeleteListener {
        void onDeleteStarted();

        void onDeleteSuccess(int position, String id, CommentInfo info);
    }
}
