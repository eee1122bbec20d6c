/*
 * Callback for a channel play click, carrying the URL to use.
 */
package me.papa.listener;

public interface ChannelPlayListener {
	public void onClick(final String url);
}
