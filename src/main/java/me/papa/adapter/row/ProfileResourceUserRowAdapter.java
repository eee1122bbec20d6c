/*
 * Binds one feed post into a profile list row with a thumbnail, a title of audio length plus
 * caption, creation time, and play, like and comment counts. createView inflates the row and
 * caches its child views in a holder stored as the view tag. bindView reads that tag, so every
 * view passed to it must have come from createView. Each bind also registers the post's download
 * progress view with OfflineIconController when the post has audio. It then checks
 * MediaController's active audio to decide whether a spectrum icon marks this row as playing or
 * paused.
 */
package me.papa.adapter.row;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.controller.MediaController;
import me.papa.audio.controller.OfflineIconController;
import me.papa.fragment.BaseListFragment;
import me.papa.model.AudioInfo;
import me.papa.model.FeedInfo;
import me.papa.model.PostInfo;
import me.papa.utils.StringUtils;
import me.papa.utils.Utils;
import me.papa.widget.CircleProgressView;
import me.papa.widget.HeaderTextView;
import me.papa.widget.PaIconText;
import me.papa.widget.image.PaImageView;

public class ProfileResourceUserRowAdapter {
	/**
	 * Caches the row's child views so bindView can reach them without a findViewById lookup on
	 * every bind.
	 */
	private static class ProfileResourceUserRowViewHolder {
		public HeaderTextView title;
		public PaIconText timeText;
		public PaIconText playCountText;
		public PaIconText likesCountText;
		public PaIconText commentCountText;
		public PaImageView image;
		public CircleProgressView downloadProgress;
		public ImageView playStatusIcon;
	}

	public static void bindView(final View view, final Context context,
			final BaseListFragment fragment, final int position,
			final FeedInfo feedInfo) {
		// A null feedInfo leaves the row exactly as it was last bound.
		if (feedInfo != null) {
			final ProfileResourceUserRowViewHolder holder = (ProfileResourceUserRowViewHolder) view
					.getTag();
			final PostInfo postInfo = feedInfo.getPost();
			holder.image.setUrl(postInfo.getImageMini());
			// Audio counts as present only with a positive length, so an audio object of length 0
			// is treated like no audio at all.
			boolean hasAudio = postInfo.getAudio() != null
					&& postInfo.getAudio().getLength() > 0L;

			// Without audio the header still shows a formatted zero duration, so the title layout
			// keeps the same header part for every row.
			final String time_str = hasAudio ? Utils.getAudioTimeStr(postInfo
					.getAudio().getLength(), false) : Utils.getAudioTimeStr(0L,
					false);
			int playCount = postInfo.getPlayedCount();
			int likeCount = postInfo.getLikesCount();
			int commentCount = postInfo.getCommentCount();
			if (hasAudio) {
				holder.downloadProgress.setVisibility(View.VISIBLE);
				// The progress view is passed twice, with the post, so the controller can draw
				// this post's offline download state in it.
				OfflineIconController.getInstance()
						.add(fragment.getActivity(),
								1,
								holder.downloadProgress,
								holder.downloadProgress, null, postInfo);
			} else {
				holder.downloadProgress.setVisibility(View.INVISIBLE);
			}

			// An empty or null caption falls back to the author's name, so the title body is not
			// blank.
			String caption = TextUtils.isEmpty(postInfo.getCaption()) ? postInfo
					.getAuthor().getName() : postInfo.getCaption();
			holder.title.setHeaderAndBodyText(time_str, caption);
			holder.timeText.setText(Utils.formatTime(postInfo.getCreateTime()));
			// Posts without audio hide the play count even when the stored count is positive.
			if (hasAudio && playCount > 0) {
				holder.playCountText.setVisibility(View.VISIBLE);
				holder.playCountText.setText(String.valueOf(playCount));
			} else {
				holder.playCountText.setVisibility(View.GONE);
			}

			if (likeCount > 0) {
				holder.likesCountText.setVisibility(View.VISIBLE);
				holder.likesCountText.setText(String.valueOf(likeCount));
			} else {
				holder.likesCountText.setVisibility(View.GONE);
			}

			if (commentCount > 0) {
				holder.commentCountText.setVisibility(View.VISIBLE);
				holder.commentCountText.setText(String.valueOf(commentCount));
			} else {
				holder.commentCountText.setVisibility(View.GONE);
			}

			AudioInfo activeAudio = MediaController.getInstance()
					.getActiveAudio();

			// The spectrum icon belongs only to the row whose audio id matches the audio currently
			// held by MediaController; every other row hides it.
			if (activeAudio == null || postInfo.getAudio() == null
					|| !StringUtils.equals(activeAudio.getId(), postInfo
							.getAudio().getId())) {
				holder.playStatusIcon.setVisibility(View.GONE);
			} else {
				holder.playStatusIcon.setVisibility(View.VISIBLE);

				// 2: playing, 3: paused
				if (activeAudio.getPlayState() == AudioInfo.PLAYING) {
					// A playing track gets a frame animation loaded from resources and started
					// here, so the icon moves while the row is on screen.
					final AnimationDrawable frameAnim = (AnimationDrawable) AppContext
							.getContext()
							.getResources()
							.getDrawable(R.anim.spectrum_anim_small);
					holder.playStatusIcon.setImageDrawable(frameAnim);
					frameAnim.start();
				} else if (activeAudio.getPlayState() == AudioInfo.PAUSED) {
					holder.playStatusIcon.setImageResource(R.drawable.spectrum_small_1);
				} else {
					holder.playStatusIcon.setVisibility(View.GONE);
				}
			}

			// The click goes to the fragment's feed link listener with the row's feed and list
			// position.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					fragment.getFeedLinkClickListener().onClick(feedInfo,
							position, 0,
							false);
				}
			});
		}
	}

	public static View createView(ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(parent
				.getContext());
		final View view = inflater.inflate(R.layout.row_profile_post_item,
				null);
		final ProfileResourceUserRowViewHolder holder = new ProfileResourceUserRowViewHolder();
		holder.image = (PaImageView) view.findViewById(R.id.image);
		holder.title = (HeaderTextView) view.findViewById(R.id.title);
		holder.downloadProgress = (CircleProgressView) view
				.findViewById(R.id.download_image);
		holder.timeText = (PaIconText) view.findViewById(R.id.subtitle1);
		holder.playCountText = (PaIconText) view.findViewById(R.id.subtitle2);
		holder.likesCountText = (PaIconText) view.findViewById(R.id.subtitle3);
		holder.commentCountText = (PaIconText) view.findViewById(R.id.subtitle4);
		holder.playStatusIcon = (ImageView) view.findViewById(R.id.play_status);
		// End ellipsis on the title is set only when Utils.hasIceCreamSandwich passes; otherwise
		// the layout's own setting stays.
		if (Utils.hasIceCreamSandwich())
			holder.title.setEllipsize(TextUtils.TruncateAt.END);
		view.setTag(holder);
		return view;
	}

}
