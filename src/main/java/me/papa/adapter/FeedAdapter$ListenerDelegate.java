package me.papa.adapter;

import me.papa.listener.AudioPlayClickListener;
import me.papa.listener.LikeLinkClickListener;
import me.papa.listener.UserLinkClickListener;

/**
 * Gives access to the audio play, like link and user link click listeners.
 */
public interface FeedAdapter$ListenerDelegate
{
	
	public abstract AudioPlayClickListener getAudioPlayClickListener();

	public abstract LikeLinkClickListener getLikeLinkClickListener();

	public abstract UserLinkClickListener getUserLinkClickListener();
	
}
