/*
 * Inflates the ranking row once, caching rank, avatar, name, medal and points views in a holder
 * set as the view's tag. bindView casts the tag back, so it needs a view from createView. Each
 * bind sets text, color, visibility and the click listener anew, which keeps recycled rows from
 * showing the previous user's data. The click hands the user to the fragment's user link listener.
 */
package me.papa.adapter.row;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.fragment.BaseListFragment;
import me.papa.model.ChannelScoreInfo;
import me.papa.model.UserInfo;
import me.papa.widget.image.CircleImageView;

/**
 * Row of the channel points ranking: rank, avatar, name, medal and points. The first three ranks
 * are red. A tap opens the user.
 */
public class ChannelRankRowAdapter extends BaseRowAdapter {

	private static class ChannelRankRowHolder {
		public TextView rank;
		public CircleImageView avatar;
		public TextView username;
		public TextView medal;
		public TextView score;
	}

	public static View createView(ViewGroup parent) {
		View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_finder_top, null);
		ChannelRankRowHolder holder = new ChannelRankRowHolder();
		holder.rank = (TextView) root.findViewById(R.id.played_rank);
		holder.avatar = (CircleImageView) root.findViewById(R.id.user_avatar);
		holder.username = (TextView) root.findViewById(R.id.username);
		holder.medal = (TextView) root.findViewById(R.id.description);
		holder.score = (TextView) root.findViewById(R.id.played_count);
		root.setTag(holder);
		return root;
	}

	/**
	 * A null info or user leaves the row as it was.
	 */
	public static void bindView(final BaseListFragment fragment, View root, ChannelScoreInfo info, int position) {
		if (info == null || info.getUser() == null) {
			return;
		}
		ChannelRankRowHolder holder = (ChannelRankRowHolder) root.getTag();
		final UserInfo user = info.getUser();
		holder.rank.setText(String.valueOf(info.getRank()));
		// The color comes from the rank value: rank 3 is red, rank 4 dark gray. Any value up to 3,
		// 0 or below included, is red.
		holder.rank.setTextColor(AppContext.getColor(info.getRank() <= 3 ? R.color.red : R.color.dark_gray));
		// With no small avatar the default drawable is restored instead of loading a URL.
		if (!TextUtils.isEmpty(user.avatarSmall())) {
			holder.avatar.setUrl(user.avatarSmall());
		} else {
			holder.avatar.initOriginalDrawable();
		}
		holder.username.setText(user.getName());
		holder.username.setCompoundDrawablesWithIntrinsicBounds(0, 0, user.getVerified() ? R.drawable.verified_papa : 0, 0);
		// The medal view is GONE when there is no medal or its name is empty.
		if (info.getMedal() != null && !TextUtils.isEmpty(info.getMedal().getName())) {
			holder.medal.setVisibility(View.VISIBLE);
			holder.medal.setText(info.getMedal().getName());
		} else {
			holder.medal.setVisibility(View.GONE);
		}
		// Points are turned into a string and placed into the score_total resource text.
		holder.score.setText(AppContext.getString(R.string.score_total, String.valueOf(info.getScore())));
		root.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fragment.getUserLinkClickListener().onClick(user);
			}
		});
	}
}
