/*
 * Maps each named page target to a fixed integer code returned by getValue. Codes run 1 through 43
 * in order, then SpecialTag is 99 and OffLine is 100000. Deprecated constants still keep their
 * codes.
 */
package me.papa.push;

public enum GotoPageName {
	Timeline(1), Hot(2), Nearby(3), TagTimeline(4), InviteFriends(5), UserRecommend(6), UserRank(
			7), Message(8), PrivateMessage(9), Profile(10), Post(11), Setting(
			12), Following(13), Follower(14), @Deprecated ConnectUserRecommend(
			15), EmbedUrl(16), @Deprecated DailySpank(17), @Deprecated ImpDiag(
			18), HotFeed(19), GeneralUserList(20), Album(21), History(22), Playlist(
			23), MyFavorPosts(24), @Deprecated MyFavorAlbums(25), @Deprecated MyAlbums(
			26), @Deprecated RecommendAlbums(27), @Deprecated ContentUserList(
			28), @Deprecated Channel(29), ChargeItems(30), SendGift(31), GiftInbox(
			32), GiftRank(33), GiftTotalReceiveRank(34), GiftTotalSendRank(
			35), @Deprecated RssItem(36), GiftMessage(37), TimelineActivity(
			38), TagSubscribe(39), CoPublisherTemplates(40), CoPublisherUserA(
			41), CoPublisherUserB(42), CoPublisherDiscovery(43), @Deprecated SpecialTag(
			99), OffLine(100000);
	/**
	 * This is the explicit code, not ordinal(): Timeline has ordinal 0 but value 1, and SpecialTag
	 * has value 99.
	 */
	private int value;

	private GotoPageName(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
