/*
 * An empty marker interface that declares no methods.
 */
package me.papa.listener;

public interface CommentAtLayoutListener {
}
