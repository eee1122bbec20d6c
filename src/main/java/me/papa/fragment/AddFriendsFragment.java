/*
 * Shows the "add more friends" screen, with entries for importing contacts, inviting Sina Weibo
 * and QQ Weibo friends, and inviting another kind of friend tagged "mm". onCreateView inflates the
 * layout, looks up the four entries and registers this fragment as the click listener of each.
 * onClick then routes on the clicked view's id. Three entries open their fragment in the current
 * activity, and the fourth opens a fragment in a new activity.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.R;
import me.papa.utils.FragmentUtils;

/**
 *
 * 添加更多朋友，包括找人、从通讯录、新浪、QQ中导入好友信息
 *
 */
public class AddFriendsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * 新浪邀请按钮
     */
    private TextView sinaWeiboView;

    /**
     * QQ邀请按钮
     */
    private TextView qqWeiboView;

    /**
     * 通讯录导入按钮
     */
    private TextView contactsView;

    /**
     * 全民MM好友邀请按钮
     */
    private TextView inviteMakeView;

    /**
     * Uses the standard bar with a back button, no right button and the add-more-friends title;
     * getTitle needs an attached activity to read the string.
     */
    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar(this) {
            @Override
            public final boolean isShowBackButton() {
                return true;
            }

            @Override
            public final boolean isShowRightButton() {
                return false;
            }

            @Override
            public final String getTitle() {
                return getActivity().getString(R.string.add_more_friends);
            }
        };
    }

    @Override
    public void onClick(View view) {
        // Ids that match no case fall through to default and do nothing.
        switch (view.getId()) {
            case R.id.contacts: {
                // Contacts, Sina and QQ are shown through the activity's support fragment manager
                // with no arguments.
                FragmentUtils.showFragment(getActivity().getSupportFragmentManager(), new FinderContactsFragment(), null);
                break;
            }
            case R.id.invite_sina_weibo: {
                //邀请新浪微博好友
                FragmentUtils.showFragment(getActivity().getSupportFragmentManager(), new InviteSinaWeiboFragment(), null);
                break;
            }
            case R.id.invite_qq_weibo: {
                //邀请QQ微博好友
                FragmentUtils.showFragment(getActivity().getSupportFragmentManager(), new InviteQQweiboFragment(), null);
                break;
            }
            case R.id.add_mm_friend_layout:
            {
                // The invite fragment reads the invitee type from this fully qualified key, so key
                // and value must match what InviteMakeFragment looks up.
                Bundle extras = new Bundle();
                extras.putString("me.papa.fragment.InviteMakeFragment.ARGUMENTS_KEY_EXTRA_INVATEE_TYPE", "mm");
                // Unlike the other entries, this one starts a new activity to host the fragment.
                FragmentUtils.navigateToInNewActivity(getActivity(), new InviteMakeFragment(), extras);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The lookups below cast each entry to TextView, so these four ids must exist in the
        // layout as TextViews or the casts fail.
        View view = inflater.inflate(R.layout.dis_add_friends_layout, container, false);
        sinaWeiboView = (TextView) view.findViewById(R.id.invite_sina_weibo);
        qqWeiboView = (TextView) view.findViewById(R.id.invite_qq_weibo);
        contactsView = (TextView) view.findViewById(R.id.contacts);
        inviteMakeView = (TextView) view.findViewById(R.id.add_mm_friend_layout);
        contactsView.setOnClickListener(this);
        sinaWeiboView.setOnClickListener(this);
        qqWeiboView.setOnClickListener(this);
        inviteMakeView.setOnClickListener(this);
        // The base class's onCreateView runs only after the listeners are set, and its return
        // value is ignored in favour of this fragment's own view.
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    /**
     * Has no list to reload, so refresh requests are ignored.
     */
    @Override
    public final void onRefresh() {
        // Does nothing
    }
}
