/*
 * Inflates the row layout once and keeps its avatar, name and subtitle views in a holder set as
 * the view's tag. bindView reads that holder back, so it only works on views made by createView.
 * Each bind rewrites every view and replaces the click listener, which hands the user to the
 * fragment's user link listener.
 */
package me.papa.adapter.row;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.R;
import me.papa.fragment.BaseListFragment;
import me.papa.model.ChannelOnlineInfo;
import me.papa.model.PostInfo;
import me.papa.model.UserInfo;
import me.papa.widget.image.PaImageView;

/**
 * Row of a user who is in the channel now: avatar, name, and the caption of the post the user is
 * on. A tap opens the user.
 */
public class ChannelOnlineRowAdapter extends BaseRowAdapter {

	private static class ChannelOnlineRowHolder {
		public PaImageView avatar;
		public TextView username;
		public TextView subtitle;
	}

	public static View createView(ViewGroup parent) {
		View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_category, null);
		ChannelOnlineRowHolder holder = new ChannelOnlineRowHolder();
		holder.avatar = (PaImageView) root.findViewById(R.id.user_avatar);
		holder.username = (TextView) root.findViewById(R.id.username);
		holder.subtitle = (TextView) root.findViewById(R.id.sub_title);
		root.setTag(holder);
		return root;
	}

	/**
	 * A null info or user leaves the row as it was.
	 */
	public static void bindView(final BaseListFragment fragment, View root, ChannelOnlineInfo info, int position) {
		if (info == null || info.getUser() == null) {
			return;
		}
		ChannelOnlineRowHolder holder = (ChannelOnlineRowHolder) root.getTag();
		final UserInfo user = info.getUser();
		// An empty avatar URL resets the image to its default drawable, so a recycled row does not
		// keep the last user's picture.
		if (!TextUtils.isEmpty(user.avatarSmall())) {
			holder.avatar.setUrl(user.avatarSmall());
		} else {
			holder.avatar.initOriginalDrawable();
		}
		holder.username.setText(user.getName());
		// Resource 0 clears the right drawable, so an unverified user's row loses the badge a
		// recycled view might carry.
		holder.username.setCompoundDrawablesWithIntrinsicBounds(0, 0, user.getVerified() ? R.drawable.verified_papa : 0, 0);
		PostInfo post = info.getPost();
		String caption = post == null ? null : post.getCaption();
		// The subtitle is GONE when there is no post or its caption is empty.
		if (!TextUtils.isEmpty(caption)) {
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.subtitle.setText(caption);
		} else {
			holder.subtitle.setVisibility(View.GONE);
		}
		// The listener is replaced on each bind and captures the user bound here.
		root.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fragment.getUserLinkClickListener().onClick(user);
			}
		});
	}
}
