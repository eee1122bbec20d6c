package me.papa.listener;

import me.papa.detail.callbacks.CommentPublisherCallbacks;

/**
 * The listener of a comment publish, as the detail page names it.
 */
public interface CommentPublishListener extends CommentPublisherCallbacks.CommentPublisherListener {
}
