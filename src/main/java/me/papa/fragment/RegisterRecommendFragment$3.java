package me.papa.fragment;

import me.papa.utils.ThirdPartyShareUtil.OnSyncDialogClickListener;

final class RegisterRecommendFragment$3
    implements OnSyncDialogClickListener {

    final RegisterRecommendFragment fragment;

    @Override
    public final void onSyncConfirmed() {
        // 保持授权状态
        fragment.syncEnabled = true;
    }

    @Override
    public final void onSyncCancelled() {
        // 取消授权
        fragment.syncEnabled = false;
        // Cancelling sync also drops the invite choice and unticks it on userInternalInfo, which
        // must already be set, then redraws the list.
        RegisterRecommendFragment.clearInviteWeiboFriends(fragment);
        fragment.userInternalInfo.setInviteWeiboChecked(false);
        fragment.getAdapter().notifyDataSetChanged();
    }

    RegisterRecommendFragment$3(RegisterRecommendFragment registerrecommendfragment) {
        this.fragment = registerrecommendfragment;
    }
}
