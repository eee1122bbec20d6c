package me.papa.fragment;

import me.papa.utils.FragmentUtils;
import me.papa.utils.LoadingDialog;

final class RegisterMobileFragment$2$1 implements Runnable {

    final RegisterMobileFragment$2 task;

    RegisterMobileFragment$2$1(RegisterMobileFragment$2 uploadTask) {
        task = uploadTask;
    }

    @Override
    public final void run() {
        // Posted to the fragment's handler. It opens RegisterRecommendFragment with no extras and
        // then finishes the current activity.
        LoadingDialog.dismissLoading();
        FragmentUtils.navigateToInNewActivity(task.fragment.getActivity(), new RegisterRecommendFragment(), null);
        task.fragment.getActivity().finish();
    }
}
