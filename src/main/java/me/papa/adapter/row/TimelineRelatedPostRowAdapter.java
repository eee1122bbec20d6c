/*
 * Binds a subscribed channel as a timeline row: the channel's tag as the title above up to three
 * square post thumbnails. Tapping a thumbnail stores that post in FeedStore and opens
 * ChannelDetailFragment with the post id as the top feed. Tapping elsewhere on the row calls the
 * fragment's channel link listener for the tag. Both clicks first set
 * PendingPostService.sRelatedPosts to null and then log an analytics event. createView sizes the
 * three image views and stores them in a holder tag, which bindView reads back.
 */
package me.papa.adapter.row;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.analytics.AnalyticsManager;
import me.papa.fragment.BaseFragment;
import me.papa.channel.fragment.ChannelDetailFragment;
import me.papa.model.PostInfo;
import me.papa.model.SubscribedChannelInfo;
import me.papa.model.TagInfo;
import me.papa.store.FeedStore;
import me.papa.service.PendingPostService;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.ViewUtils;
import me.papa.widget.image.PaImageView;

public class TimelineRelatedPostRowAdapter extends BaseRowAdapter {
	/**
	 * Sets the holder's array length and the bindView loop bound, but createView fills exactly
	 * three image ids, so changing this also needs matching layout views.
	 */
	public static final int NUM_DATA_PER_ROW = 3;

	public TimelineRelatedPostRowAdapter() {
		super();

	}

	private static class TimelineRelatedPostViewHolder {
		public PaImageView images[] = new PaImageView[NUM_DATA_PER_ROW];

		public TextView title;
	}

	public static void bindView(final int position, final View view,
			final SubscribedChannelInfo subscribedChannelInfo,
			final BaseFragment fragment) {
		bindView(position, view, subscribedChannelInfo, fragment, false);
	}

	public static void bindView(final int position, final View view,
			final SubscribedChannelInfo subscribedChannelInfo,
			final BaseFragment fragment, final boolean forceNew) {
		if (subscribedChannelInfo != null) {
			final TimelineRelatedPostViewHolder holder = (TimelineRelatedPostViewHolder) view
					.getTag();

			final String tagName = subscribedChannelInfo.getTag();
			
			List<PostInfo> posts = subscribedChannelInfo.getPosts();
			
			// Only the first three posts are used; with fewer, the remaining slots are made
			// INVISIBLE, not GONE, so the row keeps its three-column spacing.
			if (!CollectionUtils.isEmpty(posts)) {
					for (int i = 0; i < NUM_DATA_PER_ROW; i++) {
					
						if (i < posts.size()) {
							
							final PostInfo post = posts.get(i);
							
							// A null post or empty mid image URL skips both setUrl and the
							// listener, and the slot is left invisible.
							holder.images[i].setVisibility(View.INVISIBLE);
							if (post != null) {
								String url = post.getImageMid();
								if (!TextUtils.isEmpty(url)){
									holder.images[i].setUrl(url);
									holder.images[i].setVisibility(View.VISIBLE);
									// The listener captures this slot's post plus the row's tag
									// and forceNew flag, so every thumbnail opens the same channel
									// with a different top feed.
									holder.images[i].setOnClickListener(new View.OnClickListener() {
	
										@Override
										public void onClick(View arg0) {
											PendingPostService.sRelatedPosts = null;
											// The post is put into FeedStore before navigating so
											// that the detail screen can find it by the id passed
											// in the bundle.
											FeedStore.getInstance().put(post);
											final Bundle bundle = new Bundle();
											bundle.putString(
													"me.papa.fragment.ARGUMENTS_KEY_EXTRA_TAG",
													tagName);
											bundle.putString(
													"me.papa.fragment.ARGUMENTS_KEY_EXTRA_TOP_FEED",
													post.getId());
											bundle.putBoolean(
													"me.papa.fragment.ARGUMENTS_KEY_EXTRA_FORCE_NEW",
													forceNew);
											FragmentUtils.navigateToInNewActivity(
													fragment.getActivity(),
													new ChannelDetailFragment(), bundle);
											AnalyticsManager
													.getAnalyticsLogger()
													.logOnClick(fragment,
															"c_timeline_related_post");
										}
									});

								}
							}
						} else {
							holder.images[i].setVisibility(View.INVISIBLE);
						}
					}
			} else {
				// An empty or null post list hides all three slots but still binds the title and
				// the row click.
				for (int i = 0; i < NUM_DATA_PER_ROW; i++) {
					holder.images[i].setVisibility(View.INVISIBLE);
				}
			}

			// An empty tag name leaves the title text as it was.
			if (!TextUtils.isEmpty(tagName))
				holder.title.setText(tagName);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					PendingPostService.sRelatedPosts = null;
					// The -1 passed with the tag takes the place of a list position.
					fragment.getChannelLinkClickListener().onClick(new TagInfo(tagName), -1);
					AnalyticsManager.getAnalyticsLogger().logOnClick(fragment,
							"c_channel_timeline");
				}
			});

		}
	}

	public static View createView(ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(parent
				.getContext());
		final View view = inflater.inflate(R.layout.row_timeline_three_tag,
				null);
		final TimelineRelatedPostViewHolder holder = new TimelineRelatedPostViewHolder();
		holder.images[0] = (PaImageView) view.findViewById(R.id.image1);
		holder.images[1] = (PaImageView) view.findViewById(R.id.image2);
		holder.images[2] = (PaImageView) view.findViewById(R.id.image3);
		holder.title = (TextView) view.findViewById(R.id.title);
		
		// Each thumbnail takes a third of the screen width minus one margin at each side. For
		// example, a 1080 px screen with 12 px margins gives (1080 - 24) / 3 = 352 px. Integer
		// division drops any remainder.
		final int MARGIN_PX = ViewUtils.getDimenPx(R.dimen.normal_tiny_margin);
		final int item_width = (PapaApplication.getScreenWidth() - (MARGIN_PX * 2))/3;
		
		// Height is set equal to width so each thumbnail is square, whatever size the layout
		// declares.
		holder.images[0].getLayoutParams().height = item_width;		
		holder.images[0].getLayoutParams().width = item_width;
		
		holder.images[1].getLayoutParams().height = item_width;		
		holder.images[1].getLayoutParams().width = item_width;
		
		holder.images[2].getLayoutParams().height = item_width;		
		holder.images[2].getLayoutParams().width = item_width;
		// A new layout pass is requested because the layout params were changed directly after
		// inflation.
		view.requestLayout();
		view.setTag(holder);
		return view;
	}

}
