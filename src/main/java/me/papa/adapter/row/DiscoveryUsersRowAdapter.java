/*
 * Fills a discovery row showing up to three suggested users, each with avatar, name, signature and
 * a relation button, plus a "more" link. createView inflates the layout and stores a
 * DiscoveryUsersHolder as the view's tag. bindView reads that tag back and indexes its three-slot
 * arrays, so it must receive a view made by createView. Only the first DiscoveryInfo in the row is
 * used. Follow and block flags come from UserStore when it holds the user and are written back
 * onto the list item, so the row shows relation changes made elsewhere.
 */
package me.papa.adapter.row;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import me.papa.AppContext;
import me.papa.R;
import me.papa.fragment.BaseListFragment;
import me.papa.model.DiscoveryInfo;
import me.papa.model.GotoPageInfo;
import me.papa.model.RowInfo;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.store.UserStore;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.GotoPageUtil;
import me.papa.utils.StringUtils;
import me.papa.widget.ActionButton;
import me.papa.widget.image.CircleImageView;

public class DiscoveryUsersRowAdapter extends BaseRowAdapter {

    /**
     * Hides the whole row and returns when there is no row, no first entry, no users or no
     * logged-in user id. Otherwise each of the three slots is either filled or hidden, so a
     * recycled view never keeps an old user. Example: with 2 users, slots 0 and 1 are bound and
     * slot 2 is set GONE.
     */
    public static void bindView(final int position, final BaseListFragment fragment, View view, RowInfo<DiscoveryInfo> rowInfo) {
        String myId = AuthHelper.getInstance().getUserId();
        if (rowInfo == null || CollectionUtils.isEmpty(rowInfo.getList()) || rowInfo.getList().get(0) == null || CollectionUtils.isEmpty(rowInfo.getList().get(0).getUsers()) || TextUtils.isEmpty(myId)) {
            view.setVisibility(View.GONE);
            return;
        }

        view.setVisibility(View.VISIBLE);

        DiscoveryUsersHolder holder = (DiscoveryUsersHolder) view.getTag();

        final GotoPageInfo gotoPage = rowInfo.getList().get(0).getGotoPage();
        final ArrayList<UserInfo> users = rowInfo.getList().get(0).getUsers();
        final int size = users.size();

        // The bound of 3 matches the holder's array size; users after the third are not shown.
        for (int i = 0; i < 3; i++) {
            if (i < size) {
                final UserInfo user = users.get(i);
                String name = user.getName();
                String bio = getSignature(user);
                String url = user.avatarMid();
                boolean followed = user.getFollowed();
                boolean blocking = user.getBlocking();
                // A cached store entry overrides the list's flags. Copying it back onto the list
                // item keeps the item, and the relationRequest click below, in step with the
                // button.
                UserInfo userInfo = UserStore.getInstance(AppContext.getContext()).get(user.getId());
                if (userInfo != null) {
                    followed = userInfo.getFollowed();
                    blocking = userInfo.getBlocking();
                    user.setFollowed(followed);
                    user.setBlocking(blocking);
                }
                boolean followedMe = user.getFollowedMe();

                // initOriginalDrawable resets a recycled avatar when there is no URL.
                if (!TextUtils.isEmpty(url)) {
                    holder.avatars[i].setUrl(url);
                } else {
                    holder.avatars[i].initOriginalDrawable();
                }
                if (!TextUtils.isEmpty(name)) {
                    holder.titles[i].setText(user.getName());
                    // Verified users get the badge as a right-hand compound drawable; 0 removes
                    // it.
                    holder.titles[i].setCompoundDrawablesWithIntrinsicBounds(0, 0, user.getVerified() ? R.drawable.verified_papa : 0, 0);
                } else {
                    holder.titles[i].setText(null);
                    holder.titles[i].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                if (!TextUtils.isEmpty(bio)) {
                    holder.subtitles[i].setText(bio);
                    holder.subtitles[i].setVisibility(View.VISIBLE);
                } else {
                    holder.subtitles[i].setVisibility(View.GONE);
                }

                // The item click logs the user's statistics before passing the user to the
                // fragment's link listener.
                holder.items[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GatherUtil.saveStatisticLog(user.getStatistics());
                        fragment.getUserLinkClickListener().onClick(user);
                    }
                });

                holder.items[i].setVisibility(View.VISIBLE);

                // A case-insensitive id compare hides the button on the viewer's own entry.
                if (!StringUtils.equalsIgnoreCase(user.getId(), myId)) {
                    holder.buttons[i].setVisibility(View.VISIBLE);

                    // Blocking takes priority over follow state: a blocked user shows unblock in
                    // dark gray. Otherwise an unfollowed user shows follow, and a followed one
                    // shows mutual-follow or followed depending on followedMe.
                    if (blocking) {
                        holder.buttons[i].setText(R.string.unblock, R.color.dark_gray);
                    } else if (!followed) {
                        holder.buttons[i].setImageResource(R.drawable.follow_icon);
                        holder.buttons[i].setText(R.string.follow);
                    } else {
                        holder.buttons[i].setImageResource(followedMe ? R.drawable.follow_each_other_icon : R.drawable.followed_icon);
                        holder.buttons[i].setText(followedMe ? R.string.follow_each : R.string.followed);
                    }
                } else {
                    holder.buttons[i].setVisibility(View.GONE);
                }


                // The listener is set on every filled slot, including the viewer's own where the
                // button is hidden; the fragment chooses the request from the user's current
                // flags.
                holder.buttons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.relationRequest(user);
                    }
                });
            } else {
                holder.items[i].setVisibility(View.GONE);
            }
        }

        // The more link does nothing when the row has no goto-page target; otherwise it opens the
        // target and applies the activity transition.
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gotoPage != null) {
                    GotoPageUtil.gotoPage(fragment, fragment.getActivity(), GotoPageUtil.createPushInfo(gotoPage, null));
                    FragmentUtils.activityAnimate(fragment.getActivity(), null);
                }
            }
        });
    }

    /**
     * Inflates with a null parent, so the root's XML layout params are not applied. Each numbered
     * child id (1 to 3) goes into the matching holder slot (0 to 2).
     */
    public static View createView(ViewGroup parent) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View view = mInflater.inflate(R.layout.row_discovery_users, null);

        DiscoveryUsersHolder holder = new DiscoveryUsersHolder();

        holder.items[0] = (LinearLayout) view.findViewById(R.id.item1);
        holder.items[1] = (LinearLayout) view.findViewById(R.id.item2);
        holder.items[2] = (LinearLayout) view.findViewById(R.id.item3);

        holder.avatars[0] = (CircleImageView) view.findViewById(R.id.avatar1);
        holder.avatars[1] = (CircleImageView) view.findViewById(R.id.avatar2);
        holder.avatars[2] = (CircleImageView) view.findViewById(R.id.avatar3);

        holder.titles[0] = (TextView) view.findViewById(R.id.title1);
        holder.titles[1] = (TextView) view.findViewById(R.id.title2);
        holder.titles[2] = (TextView) view.findViewById(R.id.title3);

        holder.subtitles[0] = (TextView) view.findViewById(R.id.subtitle1);
        holder.subtitles[1] = (TextView) view.findViewById(R.id.subtitle2);
        holder.subtitles[2] = (TextView) view.findViewById(R.id.subtitle3);

        holder.buttons[0] = (ActionButton) view.findViewById(R.id.button1);
        holder.buttons[1] = (ActionButton) view.findViewById(R.id.button2);
        holder.buttons[2] = (ActionButton) view.findViewById(R.id.button3);

        holder.more = (FrameLayout) view.findViewById(R.id.more);
        view.setTag(holder);
        return view;
    }

    /**
     * Parallel arrays indexed by slot 0 to 2; index i in every array belongs to the same user
     * card.
     */
    private static class DiscoveryUsersHolder {
        public LinearLayout[] items;
        public CircleImageView[] avatars;
        public TextView[] titles, subtitles;
        public ActionButton[] buttons;
        public FrameLayout more;

        public DiscoveryUsersHolder() {
            items = new LinearLayout[3];
            avatars = new CircleImageView[3];
            titles = new TextView[3];
            subtitles = new TextView[3];
            buttons = new ActionButton[3];
        }
    }
}
