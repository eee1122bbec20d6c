/*
 * Builds and fills follow-list rows. createView inflates the layout and tags it with a holder, and
 * bindView reads that holder to show a FollowInfo's user with an optional section header, an
 * unread dot and a follow button. bindView also writes the row's followed and blocking flags into
 * the user cached by UserStore, so code reading that store sees the same relation state. When
 * logged in, the follow button routes to the fragment's relationRequest; otherwise it opens the
 * login screen. Tapping the row clears the unread flag and opens the user.
 */
package me.papa.adapter.row;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.papa.R;
import me.papa.activity.LoginRegisterActivity;
import me.papa.analytics.AnalyticsManager;
import me.papa.fragment.BaseFragment;
import me.papa.model.FollowInfo;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.store.UserStore;
import me.papa.utils.StringUtils;
import me.papa.widget.ActionButton;
import me.papa.widget.image.CircleImageView;

public class FollowRowAdapter extends BaseRowAdapter {

    private static class FollowViewHolder {
        public CircleImageView avatar;
        public TextView username;
        public ActionButton followButton;
        public TextView separator;
        public ImageView unreadTip;
    }

    public static View createView(ViewGroup parent) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.row_follow, null);

        FollowViewHolder viewHolder = new FollowViewHolder();
        viewHolder.avatar = (CircleImageView) convertView
                .findViewById(R.id.user_avatar);
        viewHolder.username = (TextView) convertView
                .findViewById(R.id.username);
        viewHolder.followButton = (ActionButton) convertView
                .findViewById(R.id.follow_button);
        viewHolder.separator = (TextView) convertView
                .findViewById(R.id.separator);
        viewHolder.unreadTip = (ImageView) convertView
                .findViewById(R.id.unread_tip);

        convertView.setTag(viewHolder);

        return convertView;
    }

    public static void bindView(final View convertView, final FollowInfo followInfo, final BaseFragment fragment) {
        // The signed-in user's id is read up front so it can be compared with the row user below,
        // which hides the follow button on the viewer's own row.
        String userId = AuthHelper.getInstance().getUserId();
        if (followInfo == null || followInfo.getUser() == null) {
            return;
        }
        FollowViewHolder viewHolder = (FollowViewHolder) convertView.getTag();
        final UserInfo user = followInfo.getUser();
        final String username = user.getName();
        final String avatarUrl = user.avatarSmall();
        final boolean followed = user.getFollowed();
        final boolean blocking = user.getBlocking();
        // Syncs the shared store entry from this row's data, so the row's values win over the
        // stored ones. Nothing is added to the store when the user is not already cached.
        final UserInfo oldUser = UserStore.getInstance().get(followInfo.getUser().getId());
        if (oldUser != null) {
            oldUser.setFollowed(followed);
            oldUser.setBlocking(blocking);
        }
        final boolean followedMe = user.getFollowedMe();
        // A separator row is still a normal user row; it only adds header text above the entry.
        boolean isSeparator = followInfo.isSeperator();
        boolean isUnread = followInfo.isUnread();

        if (isSeparator) {
            viewHolder.separator.setVisibility(View.VISIBLE);
            viewHolder.separator.setText(followInfo.getSeperatorText());
        } else {
            viewHolder.separator.setVisibility(View.GONE);
        }

        viewHolder.unreadTip.setVisibility(isUnread ? View.VISIBLE : View.GONE);

        if (!TextUtils.isEmpty(avatarUrl)) {
            viewHolder.avatar.setUrl(avatarUrl);
        } else {
            viewHolder.avatar.initOriginalDrawable();
        }
        viewHolder.username.setText(username);
        viewHolder.username.setCompoundDrawablesWithIntrinsicBounds(0, 0, user.getVerified() ? R.drawable.verified_papa : 0, 0);

        // The ids are compared ignoring case; a match means the row is the signed-in user, who
        // gets no follow button.
        if (StringUtils.equalsIgnoreCase(user.getId(), userId)) {
            viewHolder.followButton.setVisibility(View.GONE);
        } else {
            viewHolder.followButton.setVisibility(View.VISIBLE);
            // Button state has a fixed priority: blocking shows an unblock label in dark gray;
            // otherwise, not followed shows follow; followed shows mutual or plain followed
            // depending on followedMe. For example, blocking=false, followed=true and
            // followedMe=true give the follow-each icon and text.
            if (blocking) {
                viewHolder.followButton.setText(R.string.unblock, R.color.dark_gray);
            } else {
                if (!followed) {
                    viewHolder.followButton
                            .setImageResource(R.drawable.follow_icon);
                    viewHolder.followButton.setText(R.string.follow);
                } else {
                    viewHolder.followButton
                            .setImageResource(followedMe ? R.drawable.follow_each_other_icon
                                    : R.drawable.followed_icon);
                    viewHolder.followButton.setText(followedMe ? R.string.follow_each : R.string.followed);
                }
            }
        }

        viewHolder.followButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AuthHelper.getInstance().isLogined()) {
                    fragment.relationRequest(user);
                    // The flags are read right after relationRequest is called. A blocked user
                    // logs no event, a followed user logs c_unfollow, and any other user logs
                    // c_follow.
                    if (!user.getBlocking()) {
                        if (user.getFollowed()) {
                            AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_unfollow");
                        } else {
                            AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_follow");
                        }
                    }
                } else {
                    // Starting the login screen needs a live activity, so nothing happens when the
                    // fragment is null or detached.
                    if (fragment != null && fragment.getActivity() != null) {
                        LoginRegisterActivity.showUp(fragment.getActivity());
                    }
                }
            }
        });

        convertView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing unread on the model rather than the view keeps the dot hidden when this
                // row is bound again.
                followInfo.setUnread(false);
                fragment.getUserLinkClickListener().onClick(followInfo.getUser());
                AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_avatar");

            }
        });

    }
}
