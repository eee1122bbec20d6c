/*
 * Fills a user row in search results with an avatar, the name with a verified badge, a signature
 * line, a follower count and a total play count. createView keeps the child views in a holder set
 * as the view's tag, and bindView reads them back. Before drawing, bindView copies the followed
 * and blocking flags from the shared UserStore entry with the same id onto the row's user object,
 * so that object carries the store's relation state.
 */
package me.papa.adapter.row;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.R;
import me.papa.model.FollowInfo;
import me.papa.model.UserInfo;
import me.papa.store.UserStore;
import me.papa.widget.PaIconText;
import me.papa.widget.image.CircleImageView;

public class SearchUserRowAdapter extends BaseRowAdapter {
    public static void bindView(View convertView, FollowInfo userInfo) {

        // Without an item or its user, the method returns and the view keeps its earlier content.
        if (userInfo == null || userInfo.getUser() == null) {
            return;
        }

        SearchUserViewHolder holder = (SearchUserViewHolder) convertView.getTag();

        UserInfo user = userInfo.getUser();
        String username = user.getName();
        String avatarUrl = user.avatarSmall();
        int followerCount = user.getFollowerCount();
        long totalPlayedCount = user.getTotalPlayedCount();
        boolean followed = user.getFollowed();
        boolean isBlocked = user.getBlocking();

        // 这里的用户状态需要取自Store
        UserInfo storeUser = UserStore.getInstance().get(userInfo.getUser().getId());
        if (null != storeUser) {
            boolean changeFollowed = storeUser.getFollowed();
            boolean changeBlocking = storeUser.getBlocking();
            user.setFollowed(changeFollowed);
            user.setBlocking(changeBlocking);
        }

        // 设置头像
        if (!TextUtils.isEmpty(avatarUrl)) {
            holder.avatar.setUrl(avatarUrl);
        } else {
            holder.avatar.initOriginalDrawable();
        }

        // 设置用户名
        if (!TextUtils.isEmpty(username)) {
            holder.username.setText(username);
            // The badge sits in the right drawable slot and shows only for verified users; the
            // empty-name branch clears it so a recycled row drops it.
            holder.username.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, user.getVerified() ? R.drawable.verified_papa : 0, 0);
        } else {
            holder.username.setText("");
            holder.username.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // 设置认证原因
        String verifiedReason = getSignature(user);
        if (!TextUtils.isEmpty(verifiedReason)) {
            holder.verifiedReason.setVisibility(View.VISIBLE);
            holder.verifiedReason.setText(verifiedReason);
        } else {
            // INVISIBLE, not GONE, keeps the signature line's space in the layout.
            holder.verifiedReason.setVisibility(View.INVISIBLE);
        }

        // 设置粉丝数
        if (followerCount > 0) {
            holder.subtitle1.setVisibility(View.VISIBLE);
            holder.subtitle1.setText(String.valueOf(followerCount));
        } else {
            holder.subtitle1.setVisibility(View.GONE);
        }

        // The play count is a long and, unlike the follower count, hides with INVISIBLE so its
        // space stays.
        if (totalPlayedCount > 0) {
            holder.subtitle2.setVisibility(View.VISIBLE);
            holder.subtitle2.setText(String.valueOf(totalPlayedCount));
        } else {
            holder.subtitle2.setVisibility(View.INVISIBLE);
        }


    }

    public static View createView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View convertView = inflater.inflate(R.layout.row_search_user, null);

        SearchUserViewHolder holder = new SearchUserViewHolder();
        holder.avatar = (CircleImageView) convertView.findViewById(R.id.user_avatar);
        holder.username = (TextView) convertView.findViewById(R.id.username);
        holder.verifiedReason = (TextView) convertView.findViewById(R.id.verified_reason);
        holder.subtitle1 = (PaIconText) convertView.findViewById(R.id.subtitle1);
        holder.subtitle2 = (PaIconText) convertView.findViewById(R.id.subtitle2);

        convertView.setTag(holder);
        return convertView;
    }

    private static class SearchUserViewHolder {
        public CircleImageView avatar;
        public TextView username;
        public TextView verifiedReason;
        public PaIconText subtitle1;
        public PaIconText subtitle2;
    }
}
