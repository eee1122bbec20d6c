/*
 * Fills and builds the rows of an album's post list. createView inflates the row layout once and
 * stores its child views in a holder tag. bindView is called for each post and recycled view; it
 * reads that tag and sets text, image, play state, the offline-download icon and click handlers.
 * Row state depends on the fragment's edit mode, the audio that MediaController reports as active,
 * and the offline record in the local database, so the row only reflects changes to these when it
 * is bound again. Click handlers are replaced on every bind, since a recycled view would otherwise
 * keep the previous post's listeners.
 */
package me.papa.adapter.row;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.activity.BaseFragmentActivity;
import me.papa.controller.MediaController;
import me.papa.database.MySqlLiteDataBase;
import me.papa.album.fragment.AlbumDetailFragment;
import me.papa.model.AudioInfo;
import me.papa.model.AudioOfflineInfo;
import me.papa.model.FeedInfo;
import me.papa.model.PostInfo;
import me.papa.store.FeedStore;
import me.papa.utils.StringUtils;
import me.papa.widget.image.PaImageView;
import me.papa.widget.player.AudioPlayButton;

public class AlbumDetailRowAdapter extends BaseRowAdapter {

	/**
	 * Requires v to come from createView, because its tag is cast to the holder; a null post
	 * leaves the view untouched. position is the post's index in the list, and the click handlers
	 * capture it.
	 */
	public static void bindView(final AlbumDetailFragment fragment, final PostInfo post, final int position, final View v) {
		if (post != null) {
			final AlbumDetailViewHolder tag = (AlbumDetailViewHolder) v.getTag();
			// Only the first row shows the top separator.
			tag.separatorTop.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
			// Edit mode swaps the "more" icon for the edit button, so exactly one of the two is
			// visible.
			if (fragment.isEditMode()) {
				tag.edit.setVisibility(View.VISIBLE);
				tag.more.setVisibility(View.GONE);
			} else {
				tag.edit.setVisibility(View.GONE);
				tag.more.setVisibility(View.VISIBLE);
			}
			// The playing indicator shows only when the active audio and this post's audio have
			// the same id; a null on either side hides it.
			final AudioInfo agrs = MediaController.getInstance().getActiveAudio();
			if (agrs != null && post.getAudio() != null && StringUtils.equals(agrs.getId(), post.getAudio().getId())) {
				tag.indicator.setVisibility(View.VISIBLE);
			} else {
				tag.indicator.setVisibility(View.GONE);
			}
			tag.edit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Records the clicked position on the activity before opening the sidebar for
					// this post within the album.
					if (fragment != null && fragment.getActivity() != null && fragment.getActivity() instanceof BaseFragmentActivity) {
						final BaseFragmentActivity mActivity = (BaseFragmentActivity) fragment.getActivity();
						mActivity.setClickedPosition(position);
						mActivity.showSidebar(post.getId(), fragment.getAlbumId());
					}
				}
			});
			final String imageSmall = post.getImageSmall();
			// Prefers the small image and falls back to the large one when the small URL is empty.
			final String image = TextUtils.isEmpty(imageSmall) ? post.getImageLarge() : imageSmall;
			tag.image.setUrl(image);
			final String username = post.getAuthor().getName();
			// The description falls back from title to caption to the stock no-description string,
			// so an empty title and caption still give visible text.
			String desc = post.getTitle();
			if (TextUtils.isEmpty(desc)) {
				desc = post.getCaption();
			}
			if (TextUtils.isEmpty(desc)) {
				desc = AppContext.getString(R.string.no_desc);
			}
			if (post.isAudioAvailable()) {
				final String audioId = post.getAudio().getId();
				// 检查下载状态
				final MySqlLiteDataBase dataBase = MySqlLiteDataBase.getInstance();
				// The offline record picks the icon: no record hides it, state DONE shows the
				// downloaded icon, and any other state shows the downloading icon.
				final AudioOfflineInfo offlineInfo = dataBase.queryByAudioId(audioId);
				if (offlineInfo == null) {
					tag.downloadIcon.setVisibility(View.GONE);
				} else if (offlineInfo.getState() == AudioOfflineInfo.DownloadState.DONE.getValue()) {
					tag.downloadIcon.setImageResource(R.drawable.album_post_downloaded);
					tag.downloadIcon.setVisibility(View.VISIBLE);
				} else {
					tag.downloadIcon.setImageResource(R.drawable.album_post_downloading);
					tag.downloadIcon.setVisibility(View.VISIBLE);
				}
				MediaController.getInstance().isPlayingPostAndReplace(post);
				tag.audioPlayButton.setVisibility(View.VISIBLE);
				tag.audioPlayButton.update(post.getAudio());
				tag.image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tag.audioPlayButton.updateUI(post.getAudio());
						// Tags the post with the album as referrer and "album" as source and type
						// before handing it to the fragment's audio listener.
						post.setRefer(fragment.getAlbumId());
						post.setFrom("album");
						post.setType("album");
						fragment.getAudioClickListener().onClick(post.getAudio(), post, true);
					}
				});
			} else {
				tag.audioPlayButton.setVisibility(View.GONE);
				tag.downloadIcon.setVisibility(View.GONE);
				// Clearing the listener stops a recycled row from playing the audio of the post it
				// showed before.
				tag.image.setOnClickListener(null);
			}
			tag.username.setText(username);
			tag.desc.setText(desc);
			tag.playCount.setText(AppContext.getString(R.string.album_detail_play_count, post.getPlayedCount()));
			tag.favorCount.setText(AppContext.getString(R.string.album_detail_favor_count, post.getLikesCount()));

			tag.item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// putIfAbsent yields the FeedInfo that the listener receives; the post gets
					// the same album tags as on an image click.
					final FeedInfo feedInfo = FeedStore.getInstance().putIfAbsent(post);
					post.setRefer(fragment.getAlbumId());
					post.setFrom("album");
					post.setType("album");
					fragment.getFeedLinkClickListener().onClick(feedInfo, position, 0, false);
				}
			});
		}
	}

	public static View createView(ViewGroup vg) {
		final Context context = vg.getContext();
		final View v = LayoutInflater.from(context).inflate(R.layout.row_album_detail, null);
		final AlbumDetailViewHolder tag = new AlbumDetailViewHolder();
		tag.separatorTop = v.findViewById(R.id.seperator_top);
		tag.indicator = (ImageView) v.findViewById(R.id.indicator);
		tag.edit = (TextView) v.findViewById(R.id.edit);
		tag.item = (LinearLayout) v.findViewById(R.id.item);
		tag.image = (PaImageView) v.findViewById(R.id.image);
		tag.audioPlayButton = (AudioPlayButton) v.findViewById(R.id.audio_play_button);
		tag.more = (ImageView) v.findViewById(R.id.more);
		tag.username = (TextView) v.findViewById(R.id.username);
		tag.desc = (TextView) v.findViewById(R.id.desc);
		tag.downloadIcon = (ImageView) v.findViewById(R.id.download_icon);
		tag.playCount = (TextView) v.findViewById(R.id.play_count);
		tag.favorCount = (TextView) v.findViewById(R.id.favor_count);
		v.setTag(tag);
		return v;
	}

	/**
	 * Caches the row's child views so that bindView avoids findViewById on every bind.
	 */
	private static class AlbumDetailViewHolder {
		View separatorTop;
		ImageView indicator;
		TextView edit;
		LinearLayout item;
		PaImageView image;
		AudioPlayButton audioPlayButton;
		ImageView more;
		TextView username;
		TextView desc;
		ImageView downloadIcon;
		TextView playCount;
		TextView favorCount;
	}
}
