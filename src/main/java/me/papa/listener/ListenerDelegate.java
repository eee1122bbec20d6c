/*
 * Supplies, through one object, the click and link listeners for users, feeds, albums, album info,
 * favors, channels, gifts and feed sharing.
 */
package me.papa.listener;

public interface ListenerDelegate {
	public UserLinkClickListener getUserLinkClickListener();

	public FeedLinkClickListener getFeedLinkClickListener();

	public AlbumLinkClickListener getAlbumLinkClickListener();

	public AlbumInfoLinkListener getAlbumInfoLinkListener();

	public FavorLinkClickListener getFavorLinkClickListener();

	public ChannelLinkClickListener getChannelLinkClickListener();

	public GiftLinkClickListener getGiftLinkClickListener();

	public FeedShareClickListener getFeedShareClickListener();
}
