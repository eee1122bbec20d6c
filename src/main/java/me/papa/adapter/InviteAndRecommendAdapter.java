/*
 * Backs a list of users, each row showing an avatar, a name, a subtitle, the names the user has in
 * the phone's contacts and a follow button. getView inflates or recycles a row with a cached view
 * holder and passes it to InviteRowBinder. The binder fills every view and wires the follow and
 * row click handlers to the hosting fragment. Items are InviteAndRecommendInfo objects in the
 * inherited items list, added one at a time or per page.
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
import me.papa.model.InviteAndRecommendInfo;
import me.papa.widget.FollowButton;
import android.text.TextUtils;
import me.papa.R;
import me.papa.activity.LoginRegisterActivity;
import me.papa.adapter.row.BaseRowAdapter;
import me.papa.fragment.FinderFragment;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;

public class InviteAndRecommendAdapter extends AbstractAdapter {

    protected BaseListFragment fragment;

    public InviteAndRecommendAdapter(final Context context, final BaseListFragment fragment) {

        this.context = context;
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;

        // The list is created only when the inherited items field is still null.
        if (items == null) {
            items = new ArrayList<InviteAndRecommendInfo>();
        }
    }

    // 加载头像
    protected static void loadAvatar(String url, ImageView imageView, BaseListFragment fragment) {

        // Image loading is delegated to the fragment passed in.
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

        final InviteAndRecommendInfo rowObject = (InviteAndRecommendInfo) itemObject;
        items.add(rowObject);
    }

    @Override
    public final void addItem(final List list) {

        // pageSize records the size of the latest page, or 0 when it is empty; a null list throws.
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

        // Only a missing convertView triggers inflation and holder setup; recycled rows reuse the
        // holder in their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_finder_list, null);
            InviteViewHolder holder = new InviteViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(me.papa.R.id.user_avatar);
            holder.name = (TextView) convertView.findViewById(me.papa.R.id.username);
            holder.subtitle = (TextView) convertView.findViewById(me.papa.R.id.sub_title);
            holder.followButton = (FollowButton) convertView.findViewById(me.papa.R.id.follow_button);
            holder.detail = (TextView) convertView.findViewById(me.papa.R.id.detail);
            convertView.setTag(holder);
        }
        InviteRowBinder.bindView(convertView, (InviteAndRecommendInfo) items.get(position), fragment);
        return convertView;
    }

    private static class InviteViewHolder {
        public ImageView avatar;
        public TextView name;
        public TextView subtitle;
        public FollowButton followButton;
        public TextView detail;
    }

    /**
     * Fills a row made by getView. The detail line lists the names the user has in the phone's
     * contacts; a separator entry also shows its text as the subtitle.
     */
    private static class InviteRowBinder {

        /**
         * convertView must carry an InviteViewHolder tag from getView; a null info or user returns
         * before anything is changed.
         */
        public static void bindView(View convertView, final InviteAndRecommendInfo info, final BaseListFragment fragment) {
            if (info == null || info.getUser() == null) {
                return;
            }
            InviteViewHolder holder = (InviteViewHolder) convertView.getTag();
            final UserInfo user = info.getUser();
            String avatarUrl = user.avatarSmall();
            if (!TextUtils.isEmpty(avatarUrl)) {
                loadAvatar(avatarUrl, holder.avatar, fragment);
            } else {
                // Clearing the image keeps a recycled row from showing the previous user's avatar
                // when this user has none.
                holder.avatar.setImageDrawable(null);
            }
            holder.name.setText(user.getName());
            // A separator entry's subtitle is its separator text; any other entry uses the user's
            // signature, and an empty result hides the subtitle.
            String subtitle = info.isSeperator() ? info.getSeperatorText() : BaseRowAdapter.getSignature(user);
            if (!TextUtils.isEmpty(subtitle)) {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(subtitle);
            } else {
                holder.subtitle.setVisibility(View.GONE);
            }
            List<String> names = info.getPhoneNames();
            if (!CollectionUtils.isEmpty(names)) {
                StringBuilder detail = new StringBuilder();
                for (String name : names) {
                    // The contacts_format separator goes only between names: ["Ann", "Bo", "Cy"]
                    // gives Ann, separator, Bo, separator, Cy, with none before the first name.
                    if (detail.length() > 0) {
                        detail.append(convertView.getContext().getResources().getString(R.string.contacts_format));
                    }
                    detail.append(name);
                }
                holder.detail.setVisibility(View.VISIBLE);
                holder.detail.setText(detail.toString());
            } else {
                holder.detail.setVisibility(View.GONE);
            }

            // The follow button is hidden on the signed-in user's own row; otherwise its icon
            // shows a mutual follow, a one-way follow or no follow.
            if (StringUtils.equalsIgnoreCase(user.getId(), AuthHelper.getInstance().getUserId())) {
                holder.followButton.setVisibility(View.GONE);
            } else {
                holder.followButton.setVisibility(View.VISIBLE);
                if (user.getFollowed()) {
                    holder.followButton.setImageResource(user.getFollowedMe() ? R.drawable.follow_each_other_icon
                            : R.drawable.followed_icon);
                } else {
                    holder.followButton.setImageResource(R.drawable.follow_icon);
                }
            }
            // The listener is set on each bind so a recycled row acts on its current info. A guest
            // goes to login; otherwise a blocking user is blocked and anyone else is followed,
            // through the fragment cast to FinderFragment, which throws for any other fragment
            // type.
            holder.followButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!AuthHelper.getInstance().isLogined()) {
                        LoginRegisterActivity.showUp(fragment.getActivity());
                    } else if (user.getBlocking()) {
                        ((FinderFragment) fragment).blockUser(info);
                    } else {
                        ((FinderFragment) fragment).followUser(info);
                    }
                }
            });
            // A tap on the row opens the user through the fragment's user-link listener.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fragment.getUserLinkClickListener().onClick(user);
                }
            });
        }
    }
}
