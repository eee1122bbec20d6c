/*
 * Supplies FeedDetailFragment with its posts from the feed's likes list, using postPosition as the
 * index into it. onCreate takes the list from feedInfo and records its size. The post, author,
 * time and image getters read that list and return null or 0 when it is null or empty. The like
 * listener flips the current post's favored state and count, updates its favors, sends a
 * LikeRequest and calls refreshLikes.
 */
package me.papa.fragment;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.papa.Preferences;
import me.papa.R;
import me.papa.api.request.LikeRequest;
import me.papa.listener.LikeLinkClickListener;
import me.papa.model.FavorInfo;
import me.papa.model.FeedInfo;
import me.papa.model.PostInfo;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.utils.CollectionUtils;

/**
 * Detail pager over a feed's liked posts. postPosition selects the shown post in likes.
 */
public class LikeFeedDetailFragment extends FeedDetailFragment {

	/**
	 * Holds PostInfo elements; it is set once in onCreate, and setPost replaces single entries in
	 * it.
	 */
	List likes;

	/**
	 * Fixed at onCreate and left at 0 when the list is missing or empty.
	 */
	private int likeCount = 0;

	@Override
	protected final void setPost(PostInfo post) {
		// Needs likes to be non-null and postPosition to be within its bounds.
		likes.set(postPosition, post);
	}

	@Override
	protected final List getLargeImages() {
		// Returns null rather than an empty list when there are no likes; otherwise it holds one
		// image per post in list order, so each index matches postPosition.
		List images = null;

		int size = CollectionUtils.isEmpty(likes) ? 0 : likes.size();

		if (size > 0) {
			images = new ArrayList(size);

			Iterator iterator = likes.iterator();

			while (iterator.hasNext()) {
				PostInfo postInfo = (PostInfo) iterator.next();

				images.add(postInfo.getImageLarge());
			}
		}

		return images;
	}

	@Override
	protected final List getSmallImages() {
		// Same as getLargeImages, but builds the list from each post's small image.
		List images = null;

		int size = CollectionUtils.isEmpty(likes) ? 0 : likes.size();

		if (size > 0) {
			images = new ArrayList(size);

			Iterator iterator = likes.iterator();

			while (iterator.hasNext()) {
				PostInfo postInfo = (PostInfo) iterator.next();

				images.add(postInfo.getImageSmall());
			}
		}

		return images;
	}

	@Override
	public LikeLinkClickListener getLikeLinkClickListener() {

		return new LikeLinkClickListener() {

			@Override
			public void onClick(FeedInfo feedInfo) {
				if (feedInfo == null)
					return;

				// Both values are read before any change is made, and they come from the same
				// element that the branches below modify.
				boolean isFavored = getPost().isFavored();

				int currentLikeCount = getPost().getLikesCount();

				UserInfo currentUser = AuthHelper.getInstance().getCurrentUser();

				List favors = getPost().getFavors();

				if (isFavored) {
					if (likes != null)
						((PostInfo) likes.get(postPosition)).setFavored(false);

					if (likes != null)
						((PostInfo) likes.get(postPosition)).setLikesCount(currentLikeCount > 0 ? (currentLikeCount - 1) : 0);

					Iterator iterator = favors.iterator();

					while (iterator.hasNext()) {
						FavorInfo favorInfo = (FavorInfo) iterator.next();

						// Only the first favor by the current user is removed; the break ends
						// iteration at once, because changing the list through remove while its
						// iterator is open would make the next iterator call fail.
						if (favorInfo.getUser().getId().equals(currentUser.getId())) {
							favors.remove(favorInfo);

							break;
						}
					}
				} else {
					if (likes != null)
						((PostInfo) likes.get(postPosition)).setFavored(true);

					if (likes != null)
						((PostInfo) likes.get(postPosition)).setLikesCount(currentLikeCount + 1);

					FavorInfo favorInfo = new FavorInfo();
					favorInfo.setUser(currentUser);

					// The new favor is put at the head of the favors list.
					getPost().getFavors().add(0, favorInfo);

					// The first-like dialog appears only when both preferences are true, and the
					// flag is then cleared so it shows once.
					if (Preferences.getInstance(getActivity()).getFristLike() && Preferences.getInstance(getActivity()).getSyncLike()) {
						showFirstLikeDialog();
						Preferences.getInstance(getActivity()).saveFirstLike(false);
					}
				}

				if (likes.get(postPosition) != null) {
					// The request sends the post after its favored flag and count have already
					// changed.
					new LikeRequest(getActivity(), getLoaderManager(), (PostInfo) likes.get(postPosition)).perform();
					refreshLikes();
				}

			}

		};
	}

	@Override
	public final PostInfo getPost() {
		return !CollectionUtils.isEmpty(likes) ? (PostInfo) likes.get(postPosition) : null;
	}

	@Override
	protected final UserInfo getAuthor2() {
		return !CollectionUtils.isEmpty(likes) ? ((PostInfo) likes.get(postPosition)).getAuthor() : null;
	}

	@Override
	protected final long getCreateTime2() {
		// Returns 0 when the likes list is missing or empty.
		return !CollectionUtils.isEmpty(likes) ? ((PostInfo) likes.get(postPosition)).getCreateTime() : 0l;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (feedInfo != null) {
			likes = feedInfo.getLikes();

			if (!CollectionUtils.isEmpty(likes))
				likeCount = likes.size();
		}
	}

	@Override
	protected final String getTitleText() {
		// With postPosition 2 and likeCount 5 the title reads like(3/5); a single like or none
		// gives (1/1).
		return likeCount > 1 ? String.format("%s(%s/%s)", getString(R.string.like), postPosition + 1, likeCount)
				: String.format("%s(%s/%s)", getString(R.string.like), 1, 1);
	}
}
