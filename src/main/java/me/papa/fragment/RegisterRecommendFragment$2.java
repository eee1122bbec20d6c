package me.papa.fragment;

import android.view.View;

import me.papa.activity.MainFragmentActivity;
import me.papa.utils.StringUtils;

final class RegisterRecommendFragment$2 implements View.OnClickListener {

    final RegisterRecommendFragment fragment;

    @Override
    public final void onClick(View v) {
        // The activity finishes before the invite post, which runs on its own thread. It is sent
        // only for Weibo sign-ups where sync was kept.
        MainFragmentActivity.restartAndFinishOthers(fragment.getActivity());
        fragment.getActivity().finish();
        if (StringUtils.equals(fragment.registerSource, "weibo") && fragment.syncEnabled)
            RegisterRecommendFragment.postInviteFriends(fragment, fragment.inviteWeiboFriends);
    }

    RegisterRecommendFragment$2(RegisterRecommendFragment registerrecommendfragment) {
        this.fragment = registerrecommendfragment;
    }
}
