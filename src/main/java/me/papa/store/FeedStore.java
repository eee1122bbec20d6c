/*
 * Caches feeds in a concurrent map obtained as a named system service, storing post feeds under
 * the post id with a fixed prefix and other feeds under their own id. Lookups try the bare id and
 * then the prefixed form, so a post id finds its feed. Posts are wrapped into new feeds by create,
 * and update merges counters into a stored post feed rather than replacing it.
 */
package me.papa.store;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import me.papa.AppContext;
import me.papa.enumeration.FeedType;
import me.papa.model.FeedInfo;
import me.papa.model.PostInfo;
import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;

public class FeedStore extends ConcurrentHashMap<String, FeedInfo> {

	private static final long serialVersionUID = -1373948572986699931L;
	public static final String FEEDSTORE_SERVICE = "me.papa.service.feedstore";
	public static final String POST_FEED_ID_PREFIX = "post_";

	public static FeedStore getInstance() {
		FeedStore feedStore = (FeedStore) AppContext.getContext()
				.getSystemService(FEEDSTORE_SERVICE);
		if (feedStore == null) {
			feedStore = (FeedStore) AppContext.getContext()
					.getApplicationContext()
					.getSystemService(FEEDSTORE_SERVICE);
		}
		if (feedStore == null) {
			throw new IllegalStateException("FeedStore not available");
		}
		return feedStore;
	}

	public static FeedStore getInstance(Context context) {
		return getInstance();
	}

	public FeedInfo create(final PostInfo pa) {
		FeedInfo feed = new FeedInfo();
		feed.setType(FeedType.Post.getValue());
		feed.setAuthor(pa.getAuthor());
		feed.setCreateTime(pa.getCreateTime());
		feed.setId(pa.getId());
		feed.setPost(pa);
		return feed;
	}

	public FeedInfo get(final String id) {
		FeedInfo ret = null;
		if (id != null) {
			try {
				ret = super.get(id);
				if (ret == null) {
					// Example: id "42" misses, then "post_42" is tried, which is where put stores
					// the feed for post 42.
					ret = super.get(POST_FEED_ID_PREFIX + id);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	public FeedInfo get(PostInfo post) {
		// A found feed gets its post swapped for the given one; otherwise a fresh feed is built,
		// and neither case stores anything.
		FeedInfo feed = get(post.getId());
		if (feed == null) {
			feed = create(post);
		} else {
			feed.setPost(post);
		}
		return feed;
	}

	public String getFeedKey(final FeedInfo item) {
		String key;
		if (StringUtils.equalsIgnoreCase(item.getType(),
				FeedType.Post.getValue())) {
			// Post feeds key on the nested post's id, so getPost must be non-null for them.
			key = POST_FEED_ID_PREFIX + item.getPost().getId();
		} else {
			key = item.getId();
		}

		return key;
	}

	public FeedInfo put(final FeedInfo item) {
		if (item != null) {
			put(getFeedKey(item), item);
		}
		return item;
	}

	public FeedInfo put(final PostInfo paPa) {
		return put(create(paPa));
	}

	public FeedInfo getFeed(final String id) {
		return get(id);
	}

	public String getFeedId(final FeedInfo item) {
		return getFeedKey(item);
	}

	public FeedInfo saveFeed(final FeedInfo item) {
		return put(item);
	}

	public void delete(final PostInfo post) {
		// Builds a throwaway feed only to derive the prefixed key, then removes that entry.
		remove(getFeedKey(create(post)));
	}

	public FeedInfo putIfAbsent(final PostInfo paPa) {
		FeedInfo feed = null;
		if (paPa != null) {
			feed = get(paPa.getId());
			if (feed == null) {
				feed = put(paPa);
			}
		}
		return feed;
	}

	public void update(final FeedInfo feed, boolean overWrite) {
		if (feed == null)
			return;
		if (feed.isPostType()) {
			FeedInfo old = get(feed.getPost().getId());
			if (old != null && old.getPost() != null) {
				// Favor state is copied only when the incoming list is non-empty, so an empty list
				// keeps the stored favors.
				if (!CollectionUtils.isEmpty(feed.getPost().getFavors())) {
					old.getPost().setFavored(feed.getPost().isFavored());
					old.getPost().setFavors(feed.getPost().getFavors());
				}
				old.getPost().setLikesCount(feed.getPost().getLikesCount());
				old.getPost().setPlayedCount(feed.getPost().getPlayedCount());
				old.getPost().setViewedCount(feed.getPost().getViewedCount());
			} else if (overWrite) {
				put(getFeedKey(feed), feed);
			}
		} else {
			if (overWrite) {
				put(getFeedKey(feed), feed);
			}
		}
	}

	public void update(PostInfo post, boolean overWrite) {
		if (post == null)
			return;
		FeedInfo old = getInstance().get(post.getId());
		if (old != null) {
			put(post);
		} else {
			if (overWrite) {
				put(post);
			}
		}
	}

}
