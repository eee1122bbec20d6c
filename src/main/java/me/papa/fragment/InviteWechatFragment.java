/*
 * Sends a WeChat invitation built from a text template, instead of listing friends. onCreate
 * creates the share helper and loads the "invite.mobile" template. The view's single button calls
 * inviteWechatFriend, which sends the template or shows an install-WeChat toast. Each time the
 * page becomes visible, the host activity's invite button is reset to disabled with a count of
 * zero.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.R;
import me.papa.utils.InviteHelper;
import me.papa.utils.Toaster;
import me.papa.widget.ActionbarButton;
import me.papa.wxapi.WechatShareUtil;

public class InviteWechatFragment extends BaseFragment {

    private TextView inviteButton;
    private WechatShareUtil wechatShare;
    private InviteHelper inviteHelper;
    private String template;
    private ActionbarButton actionbarButton;

    /**
     * When initCreateWechatShare returns false, the user sees the install-WeChat toast and nothing
     * is sent. Otherwise the template loaded in onCreate is sent.
     */
    private void inviteWechatFriend() {
        boolean install = wechatShare.initCreateWechatShare();
        if (!install) {
            Toaster.toastLong(R.string.need_install_weixin_title);
        } else {
            wechatShare.inviteWeixinFriend(template);
        }
    }

    @Override
    public boolean isEnableAnalytics() {
        return true;
    }

    public static InviteWechatFragment newInstance(Bundle bundle) {
        InviteWechatFragment fragment = new InviteWechatFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public boolean isInViewPager() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The template is read once here, so every invite from this fragment uses the same text.
        wechatShare = new WechatShareUtil(null);
        inviteHelper = new InviteHelper();
        template = inviteHelper.getTemplate("invite.mobile");
    }

    /**
     * Each time the page becomes visible, the activity's invite button is looked up, disabled and
     * labelled with "(0)". The reference is dropped again when the page is hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            actionbarButton = (ActionbarButton) getActivity().findViewById(R.id.invite_button);
            actionbarButton.setEnabled(false);
            actionbarButton.setText(getString(R.string.invite) + "(0)");           
        } else {
            actionbarButton = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null parent, so the layout is not attached here; the view is returned
        // for the fragment to attach.
        View view = inflater.inflate(R.layout.fragment_invite_mm, null);
        inviteButton = (TextView) view.findViewById(R.id.invite_mm_btn);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteWechatFriend();
            }
        });
        return view;
    }
}
