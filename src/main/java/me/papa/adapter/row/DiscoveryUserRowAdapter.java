/*
 * Renders a discovery row that shows up to three recommended users and a "more" area. createView
 * inflates the layout, gathers the three user slots and the more area into a holder, and stores
 * that holder as the root's tag. bindView casts that tag, so it only works on views made by
 * createView. bindView uses only the first DiscoveryInfo of the row. It hides the whole row when
 * that entry has no users or when the current user id is empty. Otherwise it fills each slot,
 * preferring follow and block state from UserStore, and sends taps back to the fragment.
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

/**
 * 说明：发现热门code类
 */
public class DiscoveryUserRowAdapter extends BaseRowAdapter {

    /**
     * Views of the three user slots, indexed 0 to 2 in the same order as item1 to item3 in the
     * layout, so bindView can fill them in one loop; createView sets every element once.
     */
    private static class DiscoveryUserRowHolder {

        public LinearLayout[] itemLayouts = new LinearLayout[3];
        public CircleImageView[] avatars = new CircleImageView[3];
        public TextView[] titles = new TextView[3];
        public TextView[] subtitles = new TextView[3];
        public ActionButton[] actionButtons = new ActionButton[3];

        public FrameLayout moreLayout;
    }

    /**
     * position is not read. Only the first entry of item's list is shown; any further entries are
     * ignored.
     */
    public static void bindView(int position, final BaseListFragment fragment, View root, RowInfo<DiscoveryInfo> item) {

        // The logged-in user's id is used twice: an empty id hides the whole row, and a matching
        // id hides the action button on that user's own slot.
        String myUserId = AuthHelper.getInstance().getUserId();

        // Every check must pass for the row to show: a non-null item, a non-empty list, a non-null
        // first entry, a non-empty user list on that entry and a non-empty current user id. Any
        // failure makes the root GONE.
        if (item != null && !CollectionUtils.isEmpty(item.getList()) && item.getList().get(0) != null && !CollectionUtils.isEmpty(item.getList().get(0).getUsers()) && !TextUtils.isEmpty(myUserId)) {

            root.setVisibility(View.VISIBLE);

            DiscoveryUserRowHolder holder = (DiscoveryUserRowHolder) root.getTag();

            final GotoPageInfo gotoPage = item.getList().get(0).getGotoPage();

            final ArrayList<UserInfo> userInfoList = item.getList().get(0).getUsers();

            int userCount = userInfoList.size();

            // Always visits all three slots. With two users, slots 0 and 1 are filled and slot 2
            // is hidden; users after the third are never shown.
            for (int i = 0; i < 3; i++) {

                if (i < userCount) {

                    final UserInfo userInfo = userInfoList.get(i);

                    String title = userInfo.getName();

                    String subtitle = getSignature(userInfo);

                    String imageUrl = userInfo.avatarMid();

                    boolean followed = userInfo.getFollowed();

                    boolean blocking = userInfo.getBlocking();

                    // Cached state from UserStore wins over the list item's own flags and is
                    // written back onto it. A follow or block made on another screen therefore
                    // shows here and on later binds.
                    UserInfo cached = UserStore.getInstance().get(userInfo.getId());

                    if (cached != null) {
                        followed = cached.getFollowed();
                        blocking = cached.getBlocking();
                        userInfo.setFollowed(followed);
                        userInfo.setBlocking(blocking);
                    }

                    // followedMe comes only from the list item; the cache does not override it.
                    boolean followedMe = userInfo.getFollowedMe();

                    // An empty avatar URL falls back to the default drawable, so a reused view
                    // does not keep the previous user's picture.
                    if (!TextUtils.isEmpty(imageUrl)) {
                        holder.avatars[i].setUrl(imageUrl);
                    } else {
                        holder.avatars[i].initOriginalDrawable();
                    }

                    // The verified badge is the right-hand compound drawable. An empty name clears
                    // both the text and the badge for the same reuse reason.
                    if (!TextUtils.isEmpty(title)) {
                        holder.titles[i].setText(userInfo.getName());
                        holder.titles[i].setCompoundDrawablesWithIntrinsicBounds(
                                0
                                , 0
                                , userInfo.getVerified() ? R.drawable.verified_papa : 0
                                , 0);
                    } else {
                        holder.titles[i].setText("");
                        holder.titles[i].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }

                    if (!TextUtils.isEmpty(subtitle)) {
                        holder.subtitles[i].setText(subtitle);
                        holder.subtitles[i].setVisibility(View.VISIBLE);
                    } else {
                        holder.subtitles[i].setVisibility(View.GONE);
                    }

                    holder.itemLayouts[i].setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            // Logs the user's statistics before the fragment's user link listener
                            // handles the tap.
                            GatherUtil.saveStatisticLog(userInfo.getStatistics());

                            fragment.getUserLinkClickListener().onClick(userInfo);

                        }
                    });

                    // Set explicitly because an earlier bind with fewer users may have hidden this
                    // slot.
                    holder.itemLayouts[i].setVisibility(View.VISIBLE);

                    // Ids are compared ignoring case. The user's own slot gets no follow button.
                    if (!StringUtils.equalsIgnoreCase(userInfo.getId(), myUserId)) {

                        holder.actionButtons[i].setVisibility(View.VISIBLE);

                        // Blocking takes priority over follow state. A followed user then shows
                        // the mutual label when followedMe is set and the plain followed label
                        // otherwise; anyone else shows follow.
                        if (blocking) {

                            holder.actionButtons[i].setText(R.string.unblock, R.color.dark_gray);

                        } else {

                            if (followed) {
                                if (followedMe) {

                                    holder.actionButtons[i].setImageResource(R.drawable.follow_each_other_icon);
                                    holder.actionButtons[i].setText(R.string.follow_each);

                                } else {
                                    holder.actionButtons[i].setImageResource(R.drawable.followed_icon);
                                    holder.actionButtons[i].setText(R.string.followed);
                                }

                            } else {

                                holder.actionButtons[i].setImageResource(R.drawable.follow_icon);
                                holder.actionButtons[i].setText(R.string.follow);
                            }

                        }
                    } else {
                        holder.actionButtons[i].setVisibility(View.GONE);

                    }
                    // The listener is attached even when the button is hidden. relationRequest
                    // receives the same UserInfo that this slot was bound with.
                    holder.actionButtons[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.relationRequest(userInfo);
                        }
                    });

                } else {
                    holder.itemLayouts[i].setVisibility(View.GONE);
                }

            }

            // A tap does nothing when the entry has no goto page. Otherwise it pushes that page
            // and runs the activity transition animation.
            holder.moreLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (gotoPage != null) {
                        GotoPageUtil.gotoPage(fragment, fragment.getActivity(), GotoPageUtil.createPushInfo(gotoPage, null));
                        FragmentUtils.activityAnimate(fragment.getActivity(), null);
                    }
                }
            });

        } else {
            root.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the holder once per inflated row and stores it as the tag that bindView reads back;
     * the layout is inflated without a parent.
     */
    public static View createView(ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View root = inflater.inflate(R.layout.row_discovery_users, null);

        DiscoveryUserRowHolder holder = new DiscoveryUserRowHolder();

        holder.itemLayouts[0] = (LinearLayout) root.findViewById(R.id.item1);

        holder.itemLayouts[1] = (LinearLayout) root.findViewById(R.id.item2);

        holder.itemLayouts[2] = (LinearLayout) root.findViewById(R.id.item3);

        holder.avatars[0] = (CircleImageView) root.findViewById(R.id.avatar1);

        holder.avatars[1] = (CircleImageView) root.findViewById(R.id.avatar2);

        holder.avatars[2] = (CircleImageView) root.findViewById(R.id.avatar3);

        holder.titles[0] = (TextView) root.findViewById(R.id.title1);

        holder.titles[1] = (TextView) root.findViewById(R.id.title2);

        holder.titles[2] = (TextView) root.findViewById(R.id.title3);

        holder.subtitles[0] = (TextView) root.findViewById(R.id.subtitle1);

        holder.subtitles[1] = (TextView) root.findViewById(R.id.subtitle2);

        holder.subtitles[2] = (TextView) root.findViewById(R.id.subtitle3);

        holder.actionButtons[0] = (ActionButton) root.findViewById(R.id.button1);

        holder.actionButtons[1] = (ActionButton) root.findViewById(R.id.button2);

        holder.actionButtons[2] = (ActionButton) root.findViewById(R.id.button3);

        holder.moreLayout = (FrameLayout) root.findViewById(R.id.more);


        root.setTag(holder);

        return root;
    }
}
