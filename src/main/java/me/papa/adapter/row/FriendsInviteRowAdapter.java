/*
 * Builds and fills invite-list rows, which come in two kinds: entries that carry a UserInfo and
 * entries that do not. For user rows, bindView shows a follow-style button wired to the fragment's
 * relationRequest and opens the profile on tap. For the other rows it shows an invite toggle whose
 * selected state comes from the fragment's operation map, and passes taps to initSelect. Before
 * drawing a user row, its follow and block flags are reconciled with the UserStore cache.
 * createView must have tagged the view with its holder first.
 */
package me.papa.adapter.row;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import me.papa.R;
import me.papa.fragment.InviteListFragment;
import me.papa.model.InviteInfo;
import me.papa.model.UserInfo;
import me.papa.store.UserStore;
import me.papa.utils.StringUtils;
import me.papa.widget.ActionButton;
import me.papa.widget.image.CircleImageView;

public class FriendsInviteRowAdapter extends BaseRowAdapter {

    private static class FriendsInviteViewHolder {
        public CircleImageView avatar;
        public TextView title;
        public TextView subTitle;
        public ActionButton operationButton;
        public TextView separator;
        public ImageView unreadTip;
        public LinearLayout item;
    }

    public static View createView(ViewGroup parent) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.row_invite, null);

        FriendsInviteViewHolder viewHolder = new FriendsInviteViewHolder();
        viewHolder.avatar = (CircleImageView) convertView
                .findViewById(R.id.user_avatar);
        viewHolder.title = (TextView) convertView
                .findViewById(R.id.title);

        viewHolder.subTitle = (TextView) convertView
                .findViewById(R.id.sub_title);
        viewHolder.operationButton = (ActionButton) convertView
                .findViewById(R.id.operation_button);
        viewHolder.unreadTip = (ImageView) convertView
                .findViewById(R.id.unread_tip);

        viewHolder.separator = (TextView) convertView
                .findViewById(R.id.separator);

        viewHolder.item = (LinearLayout) convertView
                .findViewById(R.id.item);
        convertView.setTag(viewHolder);

        return convertView;
    }

    /**
     * type chooses the title source and the icon beside the subtitle. Only "sina_weibo" and
     * "qq_weibo" get icons; any other value gets none.
     */
    public static void bindView(final InviteListFragment fragment, View convertView, final InviteInfo inviteInfo, String type) {
        if (inviteInfo == null) {
            return;
        }
        FriendsInviteViewHolder viewHolder = (FriendsInviteViewHolder) convertView.getTag();
        String title = inviteInfo.getName();
        String subTitle = inviteInfo.getNickname();
        String avatarUrl = inviteInfo.getAvatar();
        final UserInfo user = inviteInfo.getUser();
        final boolean unRead = inviteInfo.getUnread();
        boolean followed = false;
        boolean blocking = false;
        boolean followedMe = false;

        if (!TextUtils.isEmpty(avatarUrl)) {
            viewHolder.avatar.setUrl(avatarUrl);
        } else {
            viewHolder.avatar.initOriginalDrawable();
        }
        // For "qq_weibo" entries with no user, the nickname is shown as the title instead of the
        // name; every other case shows the name.
        if (StringUtils.equals(type, "qq_weibo")) {
            if (user == null) {
                viewHolder.title.setText(subTitle);
            } else {
                viewHolder.title.setText(title);
            }
        } else {
            viewHolder.title.setText(title);
        }

        final boolean isSeperator = inviteInfo.isSeperator();
        inviteInfo.isSelected();
        String seperatorText = inviteInfo.getSeperatorText();
        viewHolder.unreadTip.setVisibility(unRead ? View.VISIBLE : View.GONE);
        if (user != null) {
            followed = user.getFollowed();
            blocking = user.getBlocking();
            // Here the store wins. When the cached followed flag differs, both followed and
            // blocking are copied from the cache onto this row's user; when they match, only
            // blocking is copied. Example: the row says followed=true and the cache says false, so
            // the row shows the follow button and user.getFollowed() becomes false. Without a
            // cached entry, the row's own flags stand.
            UserInfo oldUser = UserStore.getInstance().get(user.getId());
            if (oldUser != null) {
                if (followed != oldUser.getFollowed()) {
                    if (followed) {
                        followed = oldUser.getFollowed();
                        blocking = oldUser.getBlocking();
                        user.setFollowed(followed);
                        user.setBlocking(blocking);
                    } else {
                        followed = oldUser.getFollowed();
                        blocking = oldUser.getBlocking();
                        user.setFollowed(followed);
                        user.setBlocking(blocking);
                    }
                } else {
                    blocking = oldUser.getBlocking();
                    user.setBlocking(blocking);
                }
            }
            // followedMe is not reconciled; it always comes from the row's own user.
            followedMe = user.getFollowedMe();

            viewHolder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, user.getVerified() ? R.drawable.verified_papa : 0, 0);
            // The subtitle is shown only for user rows and collapsed for the rest, so a recycled
            // row of the other kind does not leak its subtitle.
            viewHolder.subTitle.setVisibility(View.VISIBLE);
            viewHolder.subTitle.setText(subTitle);
            if (StringUtils.equals(type, "sina_weibo")) {
                viewHolder.subTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.setting_bind_sina, 0, 0, 0);
            } else if (StringUtils.equals(type, "qq_weibo")) {
                viewHolder.subTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.setting_bind_qq, 0, 0, 0);
            } else {
                viewHolder.subTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

        } else {
            viewHolder.subTitle.setVisibility(View.GONE);
            viewHolder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        if (isSeperator) {
            viewHolder.separator.setVisibility(View.VISIBLE);
            viewHolder.separator.setText(seperatorText);
        } else {
            viewHolder.separator.setVisibility(View.GONE);
        }

        if (user != null) {
            // User rows enable the button's loading state and other rows disable it, because the
            // same view can alternate between kinds when recycled.
            viewHolder.operationButton.setNeedLoading(true);
            // Uses the same priority as the follow list: blocking first, then not followed, then
            // mutual versus plain followed.
            if (blocking) {
                viewHolder.operationButton.setText(
                        R.string.unblock, R.color.dark_gray);
            } else {
                if (!followed) {
                    viewHolder.operationButton
                            .setImageResource(R.drawable.follow_icon);
                    viewHolder.operationButton.setText(R.string.follow);
                } else {
                    viewHolder.operationButton
                            .setImageResource(followedMe ? R.drawable.follow_each_other_icon
                                    : R.drawable.followed_icon);
                    viewHolder.operationButton.setText(followedMe ? R.string.follow_each : R.string.followed);
                }
            }
            viewHolder.operationButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The user is read from inviteInfo at tap time rather than from the captured
                    // local.
                    fragment.relationRequest(inviteInfo.getUser());
                }
            });
            viewHolder.item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    inviteInfo.setUnread(false);
                    fragment.getUserLinkClickListener().onClick(inviteInfo.getUser());
                }
            });
        } else {
            viewHolder.operationButton.setNeedLoading(false);
            // selection state comes only from the fragment's operation map
            boolean selected = false;
            // getOperationMap must return a non-null map, since containsKey is called on it
            // directly.
            HashMap<String, InviteInfo> originInviteInfoMap = fragment.getOperationMap();
            // An id missing from the map means unselected. The result is written back to
            // inviteInfo so the model matches what the row draws; for example, a map entry for
            // this id with isSelected true shows icon_invite_selected.
            if (originInviteInfoMap.containsKey(inviteInfo.getId())) {
                selected = originInviteInfoMap.get(inviteInfo.getId()).isSelected();
            }
            inviteInfo.setSelected(selected);
            viewHolder.operationButton
                    .setImageResource(selected ? R.drawable.icon_invite_selected
                            : R.drawable.icon_invite_normal);
            viewHolder.operationButton.setText(R.string.invite);
            viewHolder.operationButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.initSelect(inviteInfo);
                }
            });
            // Tapping anywhere on the item toggles selection just like the button, so these rows
            // never open a profile.
            viewHolder.item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.initSelect(inviteInfo);
                }
            });
        }
    }
}
