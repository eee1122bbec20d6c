/*
 * Builds and fills the rows of the play queue screen. createView inflates a row and caches its
 * child views in a holder stored as the view tag. bindView must run on a view from createView,
 * since it reads that tag. It fills the texts and cover image, marks the row whose audio is active
 * in MediaController, and sets a click handler that ends the activity with the chosen position as
 * its result.
 */
package me.papa.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.adapter.row.BaseRowAdapter;
import me.papa.controller.MediaController;
import me.papa.controller.PlayListController;
import me.papa.fragment.BaseListFragment;
import me.papa.model.AudioInfo;
import me.papa.model.PostInfo;
import me.papa.utils.StringUtils;
import me.papa.utils.Utils;
import me.papa.widget.image.PaImageView;

public class PlaylistRowAdapter extends BaseRowAdapter {

	public static View createView(final ViewGroup viewGroup) {

		// Inflated without a parent, and the holder set as the tag lets bindView skip repeated
		// view lookups on recycled rows.
		final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_play_list, null);
		final PlaylistRowHolder holder = new PlaylistRowHolder();

		holder.item = (LinearLayout) view.findViewById(R.id.item);
		holder.image = (PaImageView) view.findViewById(R.id.image);
		holder.playStatus = (ImageView) view.findViewById(R.id.play_status);
		holder.username = (TextView) view.findViewById(R.id.username);
		holder.desc = (TextView) view.findViewById(R.id.desc);
		holder.duration = (TextView) view.findViewById(R.id.duration_time);
		view.setTag(holder);
		return view;
	}

	public static void bindView(final BaseListFragment fragment, final PostInfo postInfo, final int position, final View view) {
		if (postInfo == null) {
			return;
		}

		final PlaylistRowHolder holder = (PlaylistRowHolder) view.getTag();

		// Prefers the small image and falls back to the large one when the small URL is empty.
		String imageUrl = postInfo.getImageSmall();
		if (TextUtils.isEmpty(imageUrl)) {
			imageUrl = postInfo.getImageLarge();
		}
		holder.image.setUrl(imageUrl);

		final AudioInfo audio = postInfo.getAudio();
		// A row counts as playable only with audio of positive length; otherwise the duration
		// shows the time string for zero.
		boolean enable = audio != null && audio.getLength() > 0;
		final String nameText = postInfo.getAuthor().getName();
		String descText = postInfo.getCaption();
		if (TextUtils.isEmpty(descText)) {
			descText = AppContext.getString(R.string.no_desc);
		}
		String durationText = enable ? Utils.getAudioTimeStr(postInfo.getAudio().getLength(), false) : Utils.getAudioTimeStr(0L, false);
		holder.username.setText(nameText);
		holder.desc.setText(descText);
		holder.duration.setText(durationText);

		// Hidden first because the view may be recycled from a row that was playing; it is shown
		// again only for the active audio.
		holder.playStatus.setVisibility(View.GONE);
		AudioInfo playingAudio = MediaController.getInstance().getActiveAudio();
		// The row is matched to the active audio by id. A playing state shows the animated
		// spectrum and a paused state shows its first still frame.
		if (playingAudio != null && audio != null && StringUtils.equals(playingAudio.getId(), audio.getId())) {
			// state 2: playing, state 3: paused
			if (playingAudio.getState() == AudioInfo.PLAYING) {
				AnimationDrawable drawableAnim = (AnimationDrawable) AppContext.getDrawable(R.anim.spectrum_anim_small);
				holder.playStatus.setImageDrawable(drawableAnim);
				holder.playStatus.setVisibility(View.VISIBLE);
				drawableAnim.start();
			} else if (playingAudio.getState() == AudioInfo.PAUSED) {
				holder.playStatus.setImageResource(R.drawable.spectrum_small_1);
				holder.playStatus.setVisibility(View.VISIBLE);
			} else {
				holder.playStatus.setVisibility(View.GONE);
			}
		}

		holder.item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Choosing a different audio resets the play mode and clears the random order
				// before handing back the position. Re-choosing the current audio keeps both.
				if (audio != null && !MediaController.getInstance().isSameAsCurrentAudio(audio)) {
					MediaController.getInstance().resetPlayMode();

					PlayListController.getInstance().clearRandomIndices();
				}

				final Activity activity = fragment.getActivity();
				if (activity != null) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// The caller reads the chosen position from this extra key once the activity
					// finishes with RESULT_OK.
					bundle.putInt("me.papa.fragment.ARGUMENT_EXTRA_PREVIEW_INDEX", position);
					intent.putExtras(bundle);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
			}
		});
	}

	/**
	 * Child views of one row, cached in the row's tag by createView.
	 */
	private static class PlaylistRowHolder {
		public LinearLayout item;
		public PaImageView image;
		public ImageView playStatus;
		private TextView username;
		public TextView desc;
		public TextView duration;
	}
}
