package me.papa.fragment;

import android.os.Bundle;

import me.papa.utils.FragmentUtils;
import me.papa.utils.LoadingDialog;

final class RegisterSinaFragment$1$1 implements Runnable {

    final RegisterSinaFragment$1 task;

    RegisterSinaFragment$1$1(RegisterSinaFragment$1 uploadTask) {
        task = uploadTask;
    }

    @Override
    public final void run() {
        LoadingDialog.dismissLoading();
        Bundle bundle = new Bundle();
        // The source "weibo" and the token in registerValueOne make RegisterRecommendFragment run
        // the Weibo registration and allow the later invite post.
        bundle.putString("register_source", "weibo");
        bundle.putString("sina_access_token", task.fragment.registerValueOne);
        FragmentUtils.navigateToInNewActivity(task.fragment.getActivity(), new RegisterRecommendFragment(), bundle);
        task.fragment.getActivity().finish();
    }
}
