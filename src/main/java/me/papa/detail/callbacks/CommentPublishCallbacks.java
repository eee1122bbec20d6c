package me.papa.detail.callbacks;

import me.papa.listener.CommentPublishListener;

/**
 * The callbacks of a comment publish under the name the detail page uses; they relay to a
 * CommentPublishListener as CommentPublisherCallbacks does.
 */
public class CommentPublishCallbacks extends CommentPublisherCallbacks {

    public CommentPublishCallbacks(CommentPublishListener listener) {
        super(listener);
    }

    public CommentPublishCallbacks(String tag, CommentPublishListener listener) {
        super(tag, listener);
    }
}
