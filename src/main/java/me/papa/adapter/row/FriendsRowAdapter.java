/*
 * Builds and fills rows of a friends or follow list. createView inflates the row and keeps a
 * FriendViewHolder as its tag. bindView refreshes the user's follow and block flags from UserStore
 * and copies them onto the row's UserInfo. It then sets the name, avatar, unread marker and
 * verification badges, and the follow or unblock button. The button's click handler casts the
 * fragment to FollowingFragment, so the fragment passed in must be one.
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
import me.papa.fragment.BaseFragment;
import me.papa.fragment.FollowingFragment;
import me.papa.model.FollowInfo;
import me.papa.model.QQInfo;
import me.papa.model.UserInfo;
import me.papa.model.WeiboInfo;
import me.papa.service.AuthHelper;
import me.papa.store.UserStore;
import me.papa.utils.StringUtils;
import me.papa.widget.ActionButton;
import me.papa.widget.image.PaImageView;

public class FriendsRowAdapter extends BaseRowAdapter {

	public static View createView(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listrow_friend, null);
		FriendViewHolder holder = new FriendViewHolder();
		holder.avatar = (PaImageView) view.findViewById(R.id.avatar);
		holder.nameView = (TextView) view.findViewById(R.id.nickname_view);
		holder.unreadIcon = (ImageView) view.findViewById(R.id.icon_unread);
		holder.weiboVerifiedView = (ImageView) view.findViewById(R.id.weibo_verification);
		holder.qzoneVerifiedView = (ImageView) view.findViewById(R.id.qzone_verification);
		holder.separatorView = (TextView) view.findViewById(R.id.separator_view);
		holder.actionButton = (ActionButton) view.findViewById(R.id.btn_add);
		holder.verifiedIcon = (ImageView) view.findViewById(R.id.icon_verified);
		view.setTag(holder);
		return view;
	}

	public static void bindView(View view, final FollowInfo info, final BaseFragment fragment) {
		UserInfo currentUser = AuthHelper.getInstance().getCurrentUser();
		// Nothing is bound unless info, its user and a logged-in current user all exist, so a
		// recycled view otherwise keeps its old content.
		if (info != null && info.getUser() != null && currentUser != null) {

			FriendViewHolder holder = (FriendViewHolder) view.getTag();
			UserInfo user = info.getUser();

			holder.verifiedIcon.setVisibility(user.getVerified() ? View.VISIBLE : View.GONE);

			String name = user.getName();
			String avatarUrl = user.avatarSmall();
			WeiboInfo weiboInfo = getSinaWeiboInfo(user);
			QQInfo qzoneInfo = getQzoneInfo(user);

			String ownerUserId = currentUser.getId();
			boolean isFollowed = user.getFollowed();
			boolean isBlock = user.getBlocking();
			// A stored UserInfo overrides the row's follow and block flags, and those flags are
			// written back into info's user so later reads match the store.
			UserInfo userInfo = UserStore.getInstance(AppContext.getContext()).get(info.getUser().getId());
			if (userInfo != null) {
				isFollowed = userInfo.getFollowed();
				isBlock = userInfo.getBlocking();
				info.getUser().setFollowed(isFollowed);
				info.getUser().setBlocking(isBlock);
			}
			// This is read after the store copy, so it holds the refreshed blocking value. It is
			// final so the click listener can capture it.
			final boolean isBlockUser = user.getBlocking();
			boolean isFollowedMe = user.getFollowedMe();
			boolean isUnread = info.isUnread();
			boolean isSeperator = info.isSeperator();

			if (isSeperator) {
				holder.separatorView.setVisibility(View.VISIBLE);
				holder.separatorView.setText(info.getSeperatorText());
			} else {
				holder.separatorView.setVisibility(View.GONE);
			}

			// The avatar is set only for a non-empty URL, so a recycled row with no URL keeps the
			// previous image.
			if (!TextUtils.isEmpty(avatarUrl))
				holder.avatar.setUrl(avatarUrl);
			holder.nameView.setText(name);
			// INVISIBLE rather than GONE keeps the marker's space, so names stay aligned between
			// read and unread rows.
			holder.unreadIcon.setVisibility(isUnread ? View.VISIBLE : View.INVISIBLE);

			if (weiboInfo != null && weiboInfo.getVerified())
				holder.weiboVerifiedView.setVisibility(View.VISIBLE);
			else
				holder.weiboVerifiedView.setVisibility(View.GONE);

			if (qzoneInfo != null && qzoneInfo.getVerified())
				holder.qzoneVerifiedView.setVisibility(View.VISIBLE);
			else
				holder.qzoneVerifiedView.setVisibility(View.GONE);

			// The button is hidden on the current user's own row, but the listener below is still
			// attached.
			if (!StringUtils.equals(user.getId(), ownerUserId)) {
				holder.actionButton.setVisibility(View.VISIBLE);
				// 如果被屏蔽目标用户
				if (isBlock) {
					holder.actionButton.setTextResource(R.string.btn_unblock_up, R.color.btn_text);
				} else {
					if (!isFollowed) {
						holder.actionButton.setImageResource(R.drawable.btn_add);
					} else {
						// A followed user gets btn_white when they also follow back and btn_bu
						// otherwise.
						holder.actionButton.setImageResource(isFollowedMe ? R.drawable.btn_white : R.drawable.btn_bu);
					}
				}
			} else {
				holder.actionButton.setVisibility(View.GONE);
			}

			// A tap calls blacklist when the user was blocked at bind time and follow otherwise,
			// each with the row's FollowInfo.
			holder.actionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isBlockUser) {
						((FollowingFragment) fragment).blacklist(info);
					} else {
						((FollowingFragment) fragment).follow(info);
					}
				}
			});
		}
	}

	private static class FriendViewHolder {
		public PaImageView avatar;
		public TextView nameView;
		public ImageView unreadIcon;
		public ImageView weiboVerifiedView;
		public ImageView qzoneVerifiedView;
		public TextView separatorView;
		public ActionButton actionButton;
		public ImageView verifiedIcon;
	}
}
