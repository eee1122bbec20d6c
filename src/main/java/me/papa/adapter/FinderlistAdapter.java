/*
 * Backs a list of users who can be followed: each row shows an avatar, a name, an optional
 * signature, a follower count and a follow button whose icon reflects the follow relation. getView
 * inflates or recycles a row with a cached view holder, then hands it to FollowRowBinder. The
 * binder fills the views and attaches click handlers for following, blocking and opening the user.
 * Items are FollowInfo objects held in the inherited items list and added one at a time or per
 * page.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.papa.fragment.BaseListFragment;
import me.papa.model.FollowInfo;
import me.papa.widget.FollowButton;
import android.text.TextUtils;
import me.papa.R;
import me.papa.activity.LoginRegisterActivity;
import me.papa.adapter.row.BaseRowAdapter;
import me.papa.fragment.BaseFinderFragment;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.utils.StringUtils;

public class FinderlistAdapter extends AbstractAdapter {

    protected BaseListFragment fragment;

    public FinderlistAdapter(final Context context, final BaseListFragment fragment) {

        this.context = context;
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;

        // A fresh list is created only if the inherited items field is still null.
        if (items == null) {
            items = new ArrayList<FollowInfo>();
        }
    }

    // 加载头像
    protected static void loadAvatar(String url, ImageView imageView, BaseListFragment fragment) {

        // Image loading is delegated to the fragment passed in; the adapter holds no loader of its
        // own.
        fragment.loadImage(url, imageView);
    }

    @Override
    public final Object removeItemAt(final int index) {

        final Object removedObject = items.remove(index);
        return removedObject;
    }

    @Override
    public final void clearItem() {

        items.clear();
    }

    @Override
    public final void addItem(final Object itemObject) {

        final FollowInfo rowObject = (FollowInfo) itemObject;
        items.add(rowObject);
    }

    @Override
    public final void addItem(final List list) {

        // pageSize keeps the size of the latest page added, or 0 when it is empty.
        pageSize = list.isEmpty() ? 0 : list.size();
        items.addAll(list);
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Object getItem(int position) {

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflation and view-holder setup run only for rows with no recycled view; the holder is
        // stored as the row's tag for bindView to read.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_finder_list, null);
            FollowViewHolder holder = new FollowViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(me.papa.R.id.user_avatar);
            holder.name = (TextView) convertView.findViewById(me.papa.R.id.username);
            holder.subtitle = (TextView) convertView.findViewById(me.papa.R.id.sub_title);
            holder.followButton = (FollowButton) convertView.findViewById(me.papa.R.id.follow_button);
            holder.detail = (TextView) convertView.findViewById(me.papa.R.id.detail);
            convertView.setTag(holder);
        }
        FollowRowBinder.bindView(convertView, (FollowInfo) items.get(position), this.fragment);
        return convertView;
    }

    private static class FollowViewHolder {
        public ImageView avatar;
        public TextView name;
        public TextView subtitle;
        public FollowButton followButton;
        public TextView detail;
    }

    /**
     * Fills a row made by getView. A null info or user leaves the row as it was.
     */
    private static class FollowRowBinder {

        /**
         * convertView must carry a FollowViewHolder tag, as set in getView, or the cast below
         * throws.
         */
        public static void bindView(View convertView, final FollowInfo info, final BaseListFragment fragment) {
            if (info == null || info.getUser() == null) {
                return;
            }
            FollowViewHolder holder = (FollowViewHolder) convertView.getTag();
            final UserInfo user = info.getUser();
            String avatarUrl = user.avatarSmall();
            // An empty avatar URL leaves the image view unchanged.
            if (!TextUtils.isEmpty(avatarUrl)) {
                loadAvatar(avatarUrl, holder.avatar, fragment);
            }
            holder.name.setText(user.getName());
            String signature = BaseRowAdapter.getSignature(user);
            if (!TextUtils.isEmpty(signature)) {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(signature);
            } else {
                holder.subtitle.setVisibility(View.GONE);
            }
            holder.detail.setText(String.format(convertView.getContext().getResources().getString(R.string.follower_info),
                    user.getFollowerCount()));

            // The signed-in user's own row has no follow button.
            if (StringUtils.equalsIgnoreCase(user.getId(), AuthHelper.getInstance().getUserId())) {
                holder.followButton.setVisibility(View.GONE);
            } else {
                holder.followButton.setVisibility(View.VISIBLE);
                // Icon choice: followed and followed back shows the mutual icon, followed only
                // shows the followed icon, and not followed shows the follow icon.
                if (user.getFollowed()) {
                    holder.followButton.setImageResource(user.getFollowedMe() ? R.drawable.follow_each_other_icon
                            : R.drawable.followed_icon);
                } else {
                    holder.followButton.setImageResource(R.drawable.follow_icon);
                }
            }
            // Listeners are set on every bind so a recycled row acts on the user it now shows, not
            // the one it was built for.
            holder.followButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A guest is sent to the login screen; a signed-in user blocks if getBlocking
                    // is true and otherwise follows. These calls cast the fragment to
                    // BaseFinderFragment, so another fragment type throws when the button is
                    // clicked.
                    if (!AuthHelper.getInstance().isLogined()) {
                        LoginRegisterActivity.showUp(fragment.getActivity());
                    } else if (user.getBlocking()) {
                        ((BaseFinderFragment) fragment).blockUser(info);
                    } else {
                        ((BaseFinderFragment) fragment).followUser(info);
                    }
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping anywhere else on the row passes the user to the fragment's user-link
                    // listener.
                    fragment.getUserLinkClickListener().onClick(user);
                }
            });
        }
    }
}
