/*
 * Renders one user in a finder list: an optional separator header, avatar, name with verified
 * badge, signature subtitle and follow button. createView inflates the row and stores a holder as
 * the tag, and bindView casts that tag back. Follow and block state prefer the UserStore cache,
 * which is written back onto the item's user. Tapping the row opens the user through the
 * fragment's link listener. Tapping the button sends relationRequest when the user is logged in
 * and otherwise opens the login screen.
 */
package me.papa.adapter.row;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.R;
import me.papa.activity.LoginRegisterActivity;
import me.papa.fragment.BaseFragment;
import me.papa.model.FollowInfo;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.store.UserStore;
import me.papa.utils.StringUtils;
import me.papa.widget.ActionButton;
import me.papa.widget.image.PaImageView;

public class FinderStarRowAdapter extends BaseRowAdapter {

    private static class FinderStarRowHolder {

        public PaImageView avatar;

        public TextView username;

        public TextView subtitle;

        public ActionButton followButton;

        public TextView separator;
    }

    /**
     * A null item, or an item without a user, leaves the view unchanged. Unlike the discovery row,
     * an empty current user id does not hide the row here.
     */
    public static void bindView(View root, final FollowInfo item, final BaseFragment fragment) {

        String userId = AuthHelper.getInstance().getUserId();

        if (item != null && item.getUser() != null) {

            FinderStarRowHolder holder = (FinderStarRowHolder) root.getTag();

            final UserInfo userInfo = item.getUser();

            String title = userInfo.getName();

            String imageUrl = userInfo.avatarSmall();

            boolean followed = userInfo.getFollowed();

            boolean blocking = userInfo.getBlocking();

            // followedMe is read from the item only; the cache lookup below does not replace it.
            boolean followedMe = userInfo.getFollowedMe();

            // Cached flags override the item's own flags and are copied back onto the item's user,
            // so a follow or block made elsewhere shows here.
            UserInfo cached = UserStore.getInstance().get(item.getUser().getId());

            if (cached != null) {
                followed = cached.getFollowed();
                blocking = cached.getBlocking();
                item.getUser().setFollowed(followed);
                item.getUser().setBlocking(blocking);
            }

            // The separator header shows its text above this row only when the item is marked as a
            // separator.
            if (item.isSeperator()) {
                holder.separator.setVisibility(View.VISIBLE);
                holder.separator.setText(item.getSeperatorText());

            } else {
                holder.separator.setVisibility(View.GONE);

            }

            // An empty avatar URL falls back to the default drawable, so a reused row does not
            // keep a stale image.
            if (!TextUtils.isEmpty(imageUrl)) {
                holder.avatar.setUrl(imageUrl);
            } else {
                holder.avatar.initOriginalDrawable();
            }

            // An empty name clears both the text and the verified badge.
            if (!TextUtils.isEmpty(title)) {
                holder.username.setText(title);
                holder.username.setCompoundDrawablesWithIntrinsicBounds(
                        0
                        , 0
                        , userInfo.getVerified() ? R.drawable.verified_papa : 0
                        , 0);
            } else {
                holder.username.setText("");
                holder.username.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // Ids are compared ignoring case. The user's own row has no follow button.
            if (StringUtils.equalsIgnoreCase(userInfo.getId(), userId)) {
                holder.followButton.setVisibility(View.GONE);
            } else {
                holder.followButton.setVisibility(View.VISIBLE);

                // Blocking wins and shows unblock in dark gray. Otherwise, followed plus
                // followedMe shows the mutual label, followed alone shows followed, and anything
                // else shows follow.
                if (blocking) {

                    holder.followButton.setText(R.string.unblock, R.color.dark_gray);

                } else {

                    if (followed) {

                        if (followedMe) {
                            holder.followButton.setImageResource(R.drawable.follow_each_other_icon);
                            holder.followButton.setText(R.string.follow_each);

                        } else {
                            holder.followButton.setImageResource(R.drawable.followed_icon);
                            holder.followButton.setText(R.string.followed);
                        }

                    } else {
                        holder.followButton.setImageResource(R.drawable.follow_icon);
                        holder.followButton.setText(R.string.follow);
                    }
                }
            }

            holder.followButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Login is checked at tap time, not at bind time. The null check on fragment
                    // guards only the login branch.
                    if (AuthHelper.getInstance().isLogined()) {
                        fragment.relationRequest(item.getUser());
                    } else if (fragment != null && fragment.getActivity() != null) {
                        LoginRegisterActivity.showUp(fragment.getActivity());
                    }

                }
            });

            // A subtitle is shown only when getSignature returns non-empty text; otherwise it is
            // hidden.
            String subtitle = getSignature(userInfo);

            if (!TextUtils.isEmpty(subtitle)) {

                holder.subtitle.setVisibility(View.VISIBLE);

                holder.subtitle.setText(subtitle);
            } else {
                holder.subtitle.setVisibility(View.GONE);
            }


            root.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fragment.getUserLinkClickListener().onClick(userInfo);
                }
            });

        }
    }

    public static View createView(ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View root = inflater.inflate(R.layout.row_finder, null);

        FinderStarRowHolder holder = new FinderStarRowHolder();

        holder.avatar = (PaImageView) root.findViewById(R.id.user_avatar);

        holder.username = (TextView) root.findViewById(R.id.username);

        holder.subtitle = (TextView) root.findViewById(R.id.sub_title);

        holder.followButton = (ActionButton) root.findViewById(R.id.follow_button);

        holder.separator = (TextView) root.findViewById(R.id.separator);

        root.setTag(holder);

        return root;
    }

}
