/*
 * Fills a row_play_list view with the record of an audio played before: createView inflates it and
 * keeps a PlayHistoryRowHolder as its tag, and bindView sets the picture, the author name, the
 * caption and the length from an AudioOfflineInfo. No click handling is set here.
 */
package me.papa.adapter.row;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.model.AudioInfo;
import me.papa.model.AudioOfflineInfo;
import me.papa.utils.Utils;
import me.papa.widget.image.PaImageView;

/**
 * Row of an audio played before: the post's picture, its author, its caption and the audio's
 * length, laid out like a play list row.
 */
public class PlayHistoryRowAdapter extends BaseRowAdapter {

	private static class PlayHistoryRowHolder {
		public PaImageView image;
		public ImageView playStatus;
		public TextView username;
		public TextView desc;
		public TextView duration;
	}

	public static View createView(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_play_list, null);
		PlayHistoryRowHolder holder = new PlayHistoryRowHolder();
		holder.image = (PaImageView) view.findViewById(R.id.image);
		holder.playStatus = (ImageView) view.findViewById(R.id.play_status);
		holder.username = (TextView) view.findViewById(R.id.username);
		holder.desc = (TextView) view.findViewById(R.id.desc);
		holder.duration = (TextView) view.findViewById(R.id.duration_time);
		view.setTag(holder);
		return view;
	}

	/**
	 * A null record leaves the row as it was.
	 */
	public static void bindView(View view, int position, AudioOfflineInfo info) {
		if (info == null) {
			return;
		}
		PlayHistoryRowHolder holder = (PlayHistoryRowHolder) view.getTag();
		if (!TextUtils.isEmpty(info.getPostImage())) {
			holder.image.setUrl(info.getPostImage());
		} else {
			// No post picture: the image view returns to its default drawable, so a reused row
			// shows no earlier picture.
			holder.image.initOriginalDrawable();
		}
		// The play status icon is hidden in every history row.
		holder.playStatus.setVisibility(View.GONE);
		holder.username.setText(info.getName());
		String caption = info.getCaption();
		// An empty caption shows the no_desc string.
		holder.desc.setText(TextUtils.isEmpty(caption) ? AppContext.getString(R.string.no_desc) : caption);
		AudioInfo audio = info.getAudioInfo();
		// Without audio info the length is formatted from 0.
		holder.duration.setText(Utils.getAudioTimeStr(audio != null ? audio.getLength() : 0L, false));
	}
}
